/*
 * Shows the currently selected VPN server on a card, with a connect button and a server list that
 * expands under the card. While the fragment is resumed it registers callbacks on the shared VPN
 * status, the optimal-server observable and the server list, and removes them on pause. A status
 * change repaints the label, spinner and tints through setConnected. A server or list change
 * re-picks the server in updateUIOnNetworking and then refills the adapter in updateList. Taps on
 * the describer area open or close the list only for verified users whose status is None or
 * Disconnected; other users get a dialog instead.
 */
package vpn.privateme.fragments

import android.graphics.Point
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.databinding.Observable
import androidx.databinding.ObservableList

import com.bumptech.glide.Glide
import com.pawegio.kandroid.runOnUiThread

import libs.mjn.prettydialog.PrettyDialog
import libs.mjn.prettydialog.PrettyDialogCallback

import vpn.privateme.R
import vpn.privateme.Utils.ApiConstants
import vpn.privateme.Utils.L
import vpn.privateme.Utils.ServersRepository
import vpn.privateme.Utils.TutorialManager
import vpn.privateme.Utils.UserRepository
import vpn.privateme.activities.TabBarActivity
import vpn.privateme.activities.VPNStatus
import vpn.privateme.adapter.ServersAdapter
import vpn.privateme.models.Server
import vpn.privateme.models.User
import vpn.privateme.views.AnimatorHelper
import vpn.privateme.views.ColorsButtons
import vpn.privateme.views.TutorialViewer

/**
 * Receives chevronClicked from ServersAdapter so that a row's chevron can collapse the list.
 */
class OptimalVpnFragment: BaseFragment(), ServersAdapter.ChevronClickerListener {

    /**
     * Assigned in onCreateView. updateList returns early while no view exists, so the adapter is
     * only read after it has been created.
     */
    lateinit private var adapter: ServersAdapter
    /**
     * Selected server. It stays null until an optimal server is available, and updateServerLabel
     * and setupFlag dereference it with !!, so they must only run once it is set.
     */
    var server: Server? = null
    /**
     * Snapshot refreshed in updateList; describerAction and updateUIOnNetworking read
     * UserRepository.user directly instead.
     */
    private var user: User = UserRepository.user
    /**
     * Starts empty, so on the first updateUIOnNetworking the contains check fails and the optimal
     * server is chosen. It also supplies the row count that animateList uses to size the list.
     */
    private var servers: ArrayList<Server> = ArrayList<Server>()

    /**
     * Toggled by describerAction. While it is true the connect button does nothing, and a tap on
     * the root view collapses the list.
     */
    private var isListOpen = false
    /**
     * Kept so that the previous instance can be hidden before a new dialog replaces it.
     */
    private var signActionDialog: PrettyDialog? = null
    private var verifyActionDialog: PrettyDialog? = null
    var disconnectDialog: PrettyDialog? = null

    override fun setupLocalization() {
    }

    override fun setupColors() {
        view?.findViewById<CardView>(R.id.card)?.setBackgroundResource(ColorsButtons.cardBg())
    }


    /**
     * Returns before anything else when the view is gone (the button lookup yields null).
     * Connecting starts the shared rotate animation on the ring. Connected and Disconnected clear
     * it. None only resets the label and colours, and it leaves any running animation in place.
     */
    override fun updateUIOnVpn() {
        view?.findViewById<Button>(R.id.vpnButton) ?: return
        when (this.status) {
            VPNStatus.None -> {
                setConnected(false, "")
            }
            VPNStatus.Disconnected -> {
                view?.findViewById<ImageView>(R.id.round)?.clearAnimation()
                setConnected(false, "Disconnected")
            }
            VPNStatus.Connecting -> {
                setConnected(false, "Connecting")
                view?.findViewById<ImageView>(R.id.round)?.startAnimation(rotate)
            }
            VPNStatus.Connected -> {
                view?.findViewById<ImageView>(R.id.round)?.clearAnimation()
                setConnected(true, "Connected")
            }
            else -> {
            }
        }
    }

    companion object {

        /**
         * Lives in the companion object, so it is shared by all instances. While it is true, the
         * next updateUIOnNetworking replaces the selection with the optimal server and resets it
         * to false. Its initial true value forces that replacement on the first update.
         */
        var needToForceChangeServer = true

        fun newInstance(): OptimalVpnFragment {
            return OptimalVpnFragment()
        }

        /**
         * Uses the system display density and truncates toward zero. For example, at density 2.75,
         * 50 dp gives 137.5, which becomes 137 px.
         */
        fun dpToPx(dp: Int): Int {
            return (dp * Resources.getSystem().displayMetrics.density).toInt()
        }
    }


    /**
     * Order matters. First the server is chosen, then the labels are painted, and only then does
     * updateList store the new list. The contains check therefore runs against the list stored by
     * the previous updateList call.
     */
    override fun updateUIOnNetworking() {
        view?.findViewById<Button>(R.id.vpnButton) ?: return

        view?.findViewById<TextView>(R.id.connectionLabel)?.text = ""

        // Falls back to the optimal server when the selection is no longer in the stored list, or
        // when the shared force flag is set.
        if (!servers.contains(server) || needToForceChangeServer) {
            needToForceChangeServer = false
            server = ServersRepository.optimalServer.get()
        }

        // Unverified users are always kept on the optimal server, whatever they picked before.
        if (!UserRepository.user.isVerifiedUser()) {
            server = ServersRepository.optimalServer.get()
        }

        // With no server yet, the title reads Loading and the connect button is disabled until a
        // later update supplies one.
        if (server == null) {
            view?.findViewById<TextView>(R.id.optimalTitle)?.setText(L.localize("Loading"))
            view?.findViewById<Button>(R.id.vpnButton)?.isEnabled = false
        } else {
            updateServerLabel()
        }
        updateList()
    }

    /**
     * Requires a non-null server; it is reached only through updateServerLabel. The marker shows
     * only when the selection equals the optimal server. A null server counts as usable for the
     * button background.
     */
    private fun setupFlag() {
        Glide.with(this).load(Uri.parse(ApiConstants.imageUrl(this.server!!))).into(view?.findViewById<ImageView>(R.id.countryImage)!!)
        view?.findViewById<ImageView>(R.id.marker)?.visibility = if (this.server == ServersRepository.optimalServer.get()) View.VISIBLE else View.GONE
        view?.findViewById<Button>(R.id.vpnButton)?.setBackgroundResource(ColorsButtons.vpnMainButton(this.status === VPNStatus.Connected, this.server?.canBeUsed()?.not() ?: false))
    }

    /**
     * The adapter is refilled only for verified users. For other users the list keeps its previous
     * contents, and describerAction never opens it for them.
     */
    fun updateList() {
        view?.findViewById<Button>(R.id.vpnButton) ?: return
        servers = ServersRepository.serverList
        this.user = UserRepository.user
        if (this.user.isVerifiedUser()) {
            this.adapter.setList(servers)
            this.adapter.selected = this.server
            this.adapter.notifyDataSetChanged()
            Log.d("TAG", "update")
        }
    }

    /**
     * Callers must set server first. The marker and chevron tints follow whether the status is
     * Connected, not the connected argument of setConnected.
     */
    private fun updateServerLabel() {
        view?.findViewById<TextView>(R.id.optimalTitle)?.text = L.localize(this.server!!.name)
        view?.findViewById<Button>(R.id.vpnButton)?.isEnabled = true
        view?.findViewById<ImageView>(R.id.ping)?.setImageResource(ColorsButtons.getPing(this.server!!.pingDescription()))
        view?.findViewById<ImageView>(R.id.marker)?.setImageTintList(resources.getColorStateList(ColorsButtons.mainPanelTints(isConnected = this.status === VPNStatus.Connected)))
        view?.findViewById<ImageView>(R.id.chevron)?.setImageTintList(resources.getColorStateList(ColorsButtons.mainPanelTints(isConnected = this.status === VPNStatus.Connected)))
        setupFlag()
    }

    /**
     * The label colour is chosen from this.status rather than from the connected argument. The two
     * agree because only the Connected branch passes true. The ping icon is updated only when a
     * server exists.
     */
    private fun setConnected(connected: Boolean, labelString: String) {
        view?.findViewById<Button>(R.id.vpnButton) ?: return
        view?.findViewById<TextView>(R.id.connectionLabel)?.text = L.localize(labelString)
        view?.findViewById<Button>(R.id.vpnButton)?.setBackgroundResource(ColorsButtons.vpnMainButton(connected, this.server?.canBeUsed()?.not() ?: false))
        view?.findViewById<RelativeLayout>(R.id.describer)?.setBackgroundResource(ColorsButtons.actionButtonImage(connected))
        view?.findViewById<ImageView>(R.id.marker)?.setImageTintList(resources.getColorStateList(ColorsButtons.mainPanelTints(connected)))
        view?.findViewById<TextView>(R.id.connectionLabel)?.setTextColor(ContextCompat.getColor(tabBarActivity(), ColorsButtons.connectingLabelColor(this.status !== VPNStatus.Connected)))
        view?.findViewById<TextView>(R.id.optimalTitle)?.setTextColor(ContextCompat.getColor(tabBarActivity(), ColorsButtons.textColor(connected)))
        view?.findViewById<ImageView>(R.id.chevron)?.setImageTintList(resources.getColorStateList(ColorsButtons.mainPanelTints(connected)))
        if(this.server!=null) {
            view?.findViewById<ImageView>(R.id.ping)?.setImageResource(ColorsButtons.getPing(this.server!!.pingDescription(), connected))
        }
    }

    /**
     * The adapter is built before it is attached to the list, so that the lateinit field is ready
     * before any callback can reach updateList.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_optimal_vpn, container, false)

        this.adapter = ServersAdapter(tabBarActivity(), this)
        val serversList = view.findViewById<ListView>(R.id.list)
        serversList.adapter = this.adapter

        serversList.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                val item = adapter.getItem(position)
                // Header rows carry no server and are ignored.
                if (!item.isHeader) {
                    server = item.server
                    adapter.selected = server
                    // For a verified user who is not connected, this toggles the list, so picking
                    // a row collapses it. The label, adapter highlight and tutorial then follow
                    // the new selection.
                    describerAction()
                    updateServerLabel()
                    adapter.notifyDataSetChanged()

                    if (server?.canBeUsed() == true) {
                        showStartButtonTutorial()
                    } else {
                        showPurchaseTutorial()
                    }
                }
            }
        }

        // A tap anywhere on the root view while the list is open collapses it.
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isListOpen) describerAction()
            }
        })

        view.findViewById<Button>(R.id.vpnButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isListOpen) return
                // A null server makes this comparison false, so a tap with no selection opens the
                // purchase screen rather than connecting.
                if (server?.canBeUsed() == true) {
                    connectToVpn(server)
                } else {
                    tabBarActivity().openPurchase()
                }
            }
        });

        view.findViewById<RelativeLayout>(R.id.describer).setOnClickListener (object : View.OnClickListener {
            override fun onClick(v: View?) {
                describerAction()
            }
        })

        return view
    }

    override fun onResume() {
        super.onResume();
        // Every registration here has a matching removal in onPause. If they are not kept in
        // pairs, callbacks would pile up across resumes and would update a fragment that is no
        // longer resumed.
        TabBarActivity.status.addOnPropertyChangedCallback(this.vpnCallback)
        ServersRepository.optimalServer.addOnPropertyChangedCallback(this.netWorkingCallback)
        ServersRepository.serverList.addOnListChangedCallback(netWorkingListCallback)
    }

    override fun onPause() {
        super.onPause();
        TabBarActivity.status.removeOnPropertyChangedCallback(this.vpnCallback)
        ServersRepository.optimalServer.removeOnPropertyChangedCallback(this.netWorkingCallback)
        ServersRepository.serverList.removeOnListChangedCallback(netWorkingListCallback)
    }

    /**
     * Any status other than None or Disconnected (Connecting, Connected or others) blocks the list
     * and shows the disconnect dialog. Otherwise, verified users toggle the list, registered but
     * unverified users get the verify dialog, and everyone else gets the sign-in dialog.
     */
    private fun describerAction() {
        if (this.status !== VPNStatus.None && this.status !== VPNStatus.Disconnected) {
            showDisconnectTutorial()
        } else if (UserRepository.user.isVerifiedUser()) {
            isListOpen = !isListOpen
            animateList(this.isListOpen)
        } else if (UserRepository.user.isUser() && !UserRepository.user.isVerifiedUser()) {
            showNotVerifiedUserDialog()
        } else {
            showNotRegisteredUserDialog()
        }
    }

    /**
     * For example, with a 2000 px tall screen at density 2, 250 dp is 500 px and 50 dp is 100 px,
     * so maxMargin = (2000 − 500) / 100 = 15. With 8 servers the target height is 8 × 100 − 4 =
     * 796 px. With 30 servers it is capped at 15 × 100 − 4 = 1496 px. Collapsing always targets 0.
     */
    private fun animateList(show: Boolean) {
        val display = activity!!.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        // number of 50dp rows that fit on screen below the 250dp header area
        val maxMargin = (size.y - dpToPx(250)) / dpToPx(50)

        val listHeight: Int
        if (show) {
            val elementsToShow = if (servers.count() <= maxMargin) {
                servers.count()
            } else {
                maxMargin
            }
            listHeight = elementsToShow * dpToPx(50) - dpToPx(2)
        } else {
            listHeight = 0
        }

        if (show) {
            AnimatorHelper.expand(view!!.findViewById<CardView>(R.id.card), 5, listHeight)
            view?.findViewById<ListView>(R.id.list)?.isVerticalScrollBarEnabled = true
        } else {
            AnimatorHelper.collapse(view!!.findViewById<CardView>(R.id.card), 5, listHeight)
        }
    }

    /**
     * Shown once only: the TutorialManager flag is set after the first display. The 200 ms delay
     * means the view is looked up again with !! when the runnable fires.
     */
    private fun showServerTutorial() {
        view?.findViewById<Button>(R.id.vpnButton) ?: return
        if (!TutorialManager.shared.isListShown) {
            Handler().postDelayed({
                runOnUiThread {
                    TutorialViewer.show(requireActivity(), view!!.findViewById<RelativeLayout>(R.id.describer), L.localize("Choose vpn server"))
                    TutorialManager.shared.setList()
                }
            }, 200)
        }
    }

    /**
     * Any earlier sign-in dialog is hidden before a new one is built. Because the dialog is not
     * cancelable, only its two buttons dismiss it, and the first of them also opens the sign
     * chooser.
     */
    private fun showNotRegisteredUserDialog() {
        this.signActionDialog?.hide()
        this.signActionDialog = PrettyDialog(activity)
            .setIcon(R.drawable.pdlg_icon_info)
            .setIconTint(R.color.pdlg_color_red)
            .setAnimationEnabled(true)
            .setMessage(L.localize("Please sign in or sign up"))

        this.signActionDialog!!.addButton(
            L.localize("Lets do it(sign)"),
            R.color.pdlg_color_white,
            R.color.rega
        ) {
            this.signActionDialog!!.hide()
            tabBarActivity().openSignChooser()
        }
        this.signActionDialog!!.addButton(
            L.localize("done"),
            R.color.pdlg_color_white,
            R.color.pdlg_color_red
        ) { this.signActionDialog!!.hide() }
        setupDialogColor(this.signActionDialog!!)
        this.signActionDialog!!.setCancelable(false)
        this.signActionDialog!!.show()
    }

    /**
     * Same pattern as the sign-in dialog, but the first button opens the verifier.
     */
    private fun showNotVerifiedUserDialog() {
        this.verifyActionDialog?.hide()
        this.verifyActionDialog = PrettyDialog(activity)
            .setIcon(R.drawable.pdlg_icon_info)
            .setIconTint(R.color.pdlg_color_red)
            .setAnimationEnabled(true)
            .setMessage(L.localize("Please verify your account"))

        this.verifyActionDialog!!.addButton(
            L.localize("Lets do it(verify)"),
            R.color.pdlg_color_white,
            R.color.rega
        ) {
            this.verifyActionDialog!!.hide()
            tabBarActivity().openVerifier()
        }
        this.verifyActionDialog!!.addButton(
            L.localize("done"),
            R.color.pdlg_color_white,
            R.color.pdlg_color_red
        ) { this.verifyActionDialog!!.hide() }
        setupDialogColor(this.verifyActionDialog!!)
        this.verifyActionDialog!!.setCancelable(false)
        this.verifyActionDialog!!.show()
    }

    /**
     * Shown once, 200 ms after a non-usable server is picked, and anchored on the connect button.
     */
    private fun showPurchaseTutorial() {
        view?.findViewById<Button>(R.id.vpnButton) ?: return
        if (!TutorialManager.shared.isPurchaseShown) {
            Handler().postDelayed({
                runOnUiThread {
                    TutorialViewer.show(tabBarActivity(), view!!.findViewById<Button>(R.id.vpnButton), L.localize("This is not free server"))
                    TutorialManager.shared.setPurchase()
                }
            }, 200)
        }
    }

    /**
     * Shown once, 200 ms after a usable server is picked, and anchored on the connect button.
     */
    private fun showStartButtonTutorial() {
        view?.findViewById<Button>(R.id.vpnButton) ?: return
        if (!TutorialManager.shared.isListShownButtonShow) {
            Handler().postDelayed({
                runOnUiThread {
                    TutorialViewer.show(tabBarActivity(), view!!.findViewById<Button>(R.id.vpnButton), L.localize("Press to start using vpn"))
                    TutorialManager.shared.setListShownButtonShow()
                }
            }, 200)
        }
    }

    /**
     * Shown whenever the list is tapped while the status is neither None nor Disconnected. It has
     * a single OK button that only hides it.
     */
    private fun showDisconnectTutorial() {
        this.disconnectDialog?.hide()
        this.disconnectDialog = PrettyDialog(activity)
            .setIcon(R.drawable.pdlg_icon_info)
            .setIconTint(R.color.pdlg_color_red)
            .setAnimationEnabled(true)
            .setMessage(L.localize("Please disconnect from vpn server"))

        this.disconnectDialog!!.addButton(
            L.localize("OK"),
            R.color.pdlg_color_white,
            R.color.rega
        ) {
            this.disconnectDialog!!.hide()
        }
        setupDialogColor(this.disconnectDialog!!)
        this.disconnectDialog!!.setCancelable(false)
        this.disconnectDialog!!.show()
    }

    /**
     * The optimal-server hint is shown at once, and only if the fragment is still attached to an
     * activity. showServerTutorial is then always called and applies its own once-only flag, so on
     * a first run both hints can appear, the second after 200 ms.
     */
    fun showTutorial() {
        if (!TutorialManager.shared.isOptimalShown) {
            runOnUiThread {
                if (activity != null) {
                    TutorialViewer.show(tabBarActivity(), view!!.findViewById<Button>(R.id.vpnButton), L.localize("Press to use optimal VPN"))
                    TutorialManager.shared.setOptimal()
                }
            }
        }
        showServerTutorial()
    }

    /**
     * Always collapses the list and clears isListOpen, whatever state it was in before.
     */
    override fun chevronClicked() {
        this.isListOpen = false
        this.animateList(this.isListOpen)
    }

    /**
     * Ignores notifications that have a null sender. Any other notification re-runs the full
     * server selection and repaint.
     */
    private val netWorkingCallback: Observable.OnPropertyChangedCallback =
        object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                if (sender != null) {
                    updateUIOnNetworking()
                }
            }
        }

    /**
     * Whole-list changes, range changes and insertions refill the adapter through updateList.
     * Moves and removals trigger nothing here.
     */
    private val netWorkingListCallback: ObservableList.OnListChangedCallback<ObservableList<Server>> =
        object : ObservableList.OnListChangedCallback<ObservableList<Server>>() {
            override fun onChanged(sender: ObservableList<Server>) {
                updateList()
            }

            override fun onItemRangeChanged(
                sender: ObservableList<Server>,
                positionStart: Int,
                itemCount: Int
            ) {
                updateList()
            }

            override fun onItemRangeInserted(
                sender: ObservableList<Server>,
                positionStart: Int,
                itemCount: Int
            ) {
                updateList()
            }

            override fun onItemRangeMoved(
                sender: ObservableList<Server>,
                fromPosition: Int,
                toPosition: Int,
                itemCount: Int
            ) {
            }

            override fun onItemRangeRemoved(
                sender: ObservableList<Server>,
                positionStart: Int,
                itemCount: Int
            ) {
            }
        }

}
