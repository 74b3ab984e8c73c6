/*
 * Shows either a selectable VPN server list with a connect button, for verified users, or a
 * message board that asks the user to sign in or verify. Two observable sources drive it. Changes
 * to the repository server list (hooked in onCreateView) rerun updateUIOnNetworking, and the
 * shared VPN status (hooked only between onResume and onPause) reruns updateUIOnVpn. The button
 * label is first set from the status, then setButtonText may replace it according to the selected
 * server. Each tutorial bubble is posted after a short delay and recorded in TutorialManager so it
 * appears once.
 */
package vpn.privateme.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.databinding.ObservableList
import com.pawegio.kandroid.runOnUiThread
import vpn.privateme.R
import vpn.privateme.Utils.L
import vpn.privateme.Utils.ServersRepository
import vpn.privateme.Utils.TutorialManager
import vpn.privateme.Utils.UserRepository
import vpn.privateme.activities.TabBarActivity
import vpn.privateme.activities.VPNStatus
import vpn.privateme.adapter.ServersAdapter
import vpn.privateme.models.Server
import vpn.privateme.models.User
import vpn.privateme.views.ColorsButtons
import vpn.privateme.views.TutorialViewer

class AditionalVpnFragment : BaseFragment() {

    /**
     * Created in onCreateView, so it is ready whenever the vpnButton guard below passes, since
     * that button exists only after inflation.
     */
    private lateinit var adapter: ServersAdapter

    /**
     * Read once when the fragment is built and refreshed only by updateUIOnNetworking, so
     * setupLocalization and the action button use the last read value.
     */
    private var user: User = UserRepository.user

    private var servers: ArrayList<Server> = ArrayList()

    override fun updateUIOnVpn() {
        // findViewById on a null view yields null, so this returns before inflation and after the
        // view is gone.
        if (view?.findViewById<Button?>(R.id.vpnButton) === null) {
            return
        }

        // None gives the disconnected look without stopping the rings, while Disconnected also
        // clears any running rotation.
        when (status) {
            VPNStatus.None -> setConnected(false)
            VPNStatus.Disconnected -> {
                view?.findViewById<ImageView>(R.id.round)?.clearAnimation()
                view?.findViewById<ImageView>(R.id.bigic_round)?.clearAnimation()
                setConnected(false)
            }
            VPNStatus.Connecting -> {
                setConnected(false)

                // The rings rotate only while connecting and are cleared on both Disconnected and
                // Connected.
                view?.findViewById<ImageView>(R.id.round)?.startAnimation(rotate)
                view?.findViewById<ImageView>(R.id.bigic_round)?.startAnimation(rotate)
            }
            VPNStatus.Connected -> {
                view?.findViewById<ImageView>(R.id.round)?.clearAnimation()
                view?.findViewById<ImageView>(R.id.bigic_round)?.clearAnimation()
                setConnected(true)
            }
            else -> {}
        }
    }

    /**
     * Swaps background and text color of both buttons together, while the message text takes the
     * opposite color of the same flag.
     */
    private fun setConnected(isConnected: Boolean) {
        view?.findViewById<Button>(R.id.vpnButton)?.setBackgroundResource(ColorsButtons.actionButtonImage(isConnected))
        view?.findViewById<Button>(R.id.vpnButton)?.setTextColor(ContextCompat.getColor(tabBarActivity(), ColorsButtons.textColor(isConnected)))

        view?.findViewById<Button>(R.id.actionButton)?.setBackgroundResource(ColorsButtons.actionButtonImage(isConnected))
        view?.findViewById<Button>(R.id.actionButton)?.setTextColor(ContextCompat.getColor(tabBarActivity(), ColorsButtons.textColor(isConnected)))

        view?.findViewById<TextView>(R.id.message)?.setTextColor(ContextCompat.getColor(tabBarActivity(), ColorsButtons.textColor(!isConnected)))

        // For example, status Disconnected with a paid server selected sets "Connect" here, and
        // setButtonText then changes it to "Purchase".
        view?.findViewById<Button>(R.id.vpnButton)?.text = when (status) {
            VPNStatus.Connected -> L.localize("Disconnect")
            VPNStatus.Connecting -> L.localize("Connecting")
            else -> L.localize("Connect")
        }

        setButtonText()
    }

    fun setButtonText() {
        if (view?.findViewById<Button?>(R.id.vpnButton) === null) {
            return
        }

        // With no selection, or while connecting or connected, the status label from the caller
        // stays unchanged.
        val selected = adapter.selected

        if (selected == null || status == VPNStatus.Connecting || status == VPNStatus.Connected) {
            return
        }
        // A usable server offers Connect and any other offers Purchase, matching the vpnButton
        // click handler.
        if (selected.canBeUsed()) {
            view?.findViewById<Button>(R.id.vpnButton)?.text = L.localize("Connect")
        } else {
            view?.findViewById<Button>(R.id.vpnButton)?.text = L.localize("Purchase")
        }
    }

    override fun setupLocalization() {
        if (view?.findViewById<Button?>(R.id.vpnButton) === null) {
            return
        }

        // Same status-to-label mapping as setConnected, so a language change keeps the label in
        // step with the connection.
        view?.findViewById<Button>(R.id.vpnButton)?.text = when (status) {
            VPNStatus.Connected -> L.localize("Disconnect")
            VPNStatus.Connecting -> L.localize("Connecting")
            else -> L.localize("Connect")
        }

        setButtonText()

        // The user.isUser() check here matches the action button handler, which opens the verifier
        // for users and the sign chooser otherwise.
        view?.findViewById<TextView>(R.id.message)?.text = if (user.isUser()) L.localize("Please verify your account") else L.localize("Please sign in or sign up")

        view?.findViewById<Button>(R.id.actionButton)?.text = if (user.isUser()) L.localize("Lets do it(verify)") else L.localize("Lets do it(sign)")
    }

    override fun updateUIOnNetworking() {
        if (view?.findViewById<Button?>(R.id.vpnButton) === null) {
            return
        }

        // Keeps the repository's list object itself, which is then handed to the adapter.
        servers = ServersRepository.serverList
        user = UserRepository.user

        // Only verified users get the server board and the list tutorial, and every other user
        // sees the message board instead.
        if (user.isVerifiedUser()) {
            view?.findViewById<ConstraintLayout?>(R.id.vpn_board)?.visibility = View.VISIBLE
            view?.findViewById<ConstraintLayout?>(R.id.message_board)?.visibility = View.GONE
            adapter.setList(servers)
            adapter.notifyDataSetChanged()
            showServerTutorial()
        } else {
            view?.findViewById<ConstraintLayout?>(R.id.vpn_board)?.visibility = View.GONE
            view?.findViewById<ConstraintLayout?>(R.id.message_board)?.visibility = View.VISIBLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered before the view exists, so list changes can arrive early and are dropped by
        // the vpnButton guard in updateUIOnNetworking.
        ServersRepository.serverList.addOnListChangedCallback(netWorkingCallback)
        // The chevron callback is left empty, so chevron taps do nothing here.
        adapter = ServersAdapter(tabBarActivity(), object : ServersAdapter.ChevronClickerListener {
            override fun chevronClicked() {}
        })

        return inflater.inflate(R.layout.fragment_aditional_vpn, container, false)
    }

    override fun setCurrent() {
        super.setCurrent()
    }

    /**
     * Full changes, insertions and range changes rebuild the whole board, while removals and moves
     * are ignored.
     */
    private val netWorkingCallback = object : ObservableList.OnListChangedCallback<ObservableList<Server>>() {
        override fun onChanged(sender: ObservableList<Server>) {
            updateUIOnNetworking()
        }

        override fun onItemRangeRemoved(sender: ObservableList<Server>, positionStart: Int, itemCount: Int) {

        }

        override fun onItemRangeMoved(sender: ObservableList<Server>, fromPosition: Int, toPosition: Int, itemCount: Int) {

        }

        override fun onItemRangeInserted(sender: ObservableList<Server>, positionStart: Int, itemCount: Int) {
            updateUIOnNetworking()
        }

        override fun onItemRangeChanged(sender: ObservableList<Server>, positionStart: Int, itemCount: Int) {
            updateUIOnNetworking()
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume so VPN status updates reach this fragment only while it is resumed.
        TabBarActivity.status.removeOnPropertyChangedCallback(vpnCallback)
    }

    override fun onResume() {
        super.onResume()
        TabBarActivity.status.addOnPropertyChangedCallback(vpnCallback)
        // The adapter and all click listeners are attached again on every resume.
        view?.findViewById<ListView>(R.id.list)?.adapter = adapter

        // Selecting a row redraws the highlight and relabels the button, then shows the purchase
        // hint for a paid server or the connect hint for a usable one.
        view?.findViewById<ListView>(R.id.list)?.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            adapter.selected = adapter.getItem(position).server
            adapter.notifyDataSetChanged()
            setButtonText()
            if (adapter.selected != null && adapter.selected?.canBeUsed() == false) {
                showPurchaseTutorial()
                return@setOnItemClickListener
            }
            if (adapter.selected != null)
                showListButtonTutorial()
        }

        // A selected server while not connected connects if usable and otherwise opens purchase,
        // and every other case, such as no selection or already connected, calls connectToVpn with
        // null.
        view?.findViewById<Button>(R.id.vpnButton)?.setOnClickListener {
            if (adapter.selected != null && status != VPNStatus.Connected) {
                if (adapter.selected!!.canBeUsed())
                    connectToVpn(adapter.selected)
                else
                    tabBarActivity().openPurchase()
            } else {
                connectToVpn(null)
            }
        }

        // Uses the same isUser split as the message text set in setupLocalization.
        view?.findViewById<Button>(R.id.actionButton)?.setOnClickListener {
            if (user.isUser())
                tabBarActivity().openVerifier()
            else
                tabBarActivity().openSignChooser()
        }

        // Status changes made while paused were not observed, so the look is synced once on
        // return.
        updateUIOnVpn()
    }

    private fun showServerTutorial() {
        if (view?.findViewById<Button?>(R.id.vpnButton) === null) {
            return
        }

        // The flag is checked when scheduling but set only when the bubble shows, so several calls
        // within the 200 ms window can each schedule one.
        if (isCurrent && !TutorialManager.shared.isListShown) {
            Handler().postDelayed({
                runOnUiThread {
                    // The fragment may lose its view during the delay, so the view is checked
                    // again before showing the bubble.
                    view ?: return@runOnUiThread
                    TutorialViewer.show(tabBarActivity(), view!!.findViewById<ListView>(R.id.list), L.localize("Choose vpn server"))
                    TutorialManager.shared.setList()
                }
            }, 200)
        }
    }

    /**
     * Called from the row click when the chosen server cannot be used, and points at the
     * vpnButton, which then reads Purchase.
     */
    fun showPurchaseTutorial() {
        if (view?.findViewById<Button?>(R.id.vpnButton) === null) {
            return
        }

        if (isCurrent && !TutorialManager.shared.isPurchaseShown) {
            Handler().postDelayed({
                runOnUiThread {
                    view ?: return@runOnUiThread
                    TutorialViewer.show(tabBarActivity(), view!!.findViewById<Button>(R.id.vpnButton), L.localize("This is not free server"))
                    TutorialManager.shared.setPurchase()
                }
            }, 200)
        }
    }

    /**
     * Called from the row click for a usable server, and is shown once as tracked by its own
     * TutorialManager flag.
     */
    fun showListButtonTutorial() {
        if (view?.findViewById<Button?>(R.id.vpnButton) === null) {
            return
        }

        if (isCurrent && !TutorialManager.shared.isListShownButtonShow) {
            Handler().postDelayed({
                runOnUiThread {
                    view ?: return@runOnUiThread
                    TutorialViewer.show(tabBarActivity(), view!!.findViewById<Button>(R.id.vpnButton), L.localize("Press to start using vpn"))
                    TutorialManager.shared.setListShownButtonShow()
                }
            }, 200)
        }
    }

    companion object {
        var isServerTutorialShows: Boolean = false

        var isConnectTutorialShows: Boolean = false

        /**
         * Takes no arguments, so all state comes from the repositories when the view is built.
         */
        fun newInstance() = AditionalVpnFragment()
    }
}
