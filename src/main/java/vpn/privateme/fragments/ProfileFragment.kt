/*
 * Shows the profile screen: a list of profile actions from ProfileDataSource, a board of sign-in
 * provider icons, and an expiry label whose color follows the VPN status. onCreateView only builds
 * the adapter and inflates the layout, and onResume fills the adapter, binds it to the list, shows
 * or hides the board and installs the row click handler, so the view-based methods need the view
 * to exist. The VPN status callback is added in onResume and removed in onPause, so it is
 * registered only while the fragment is resumed. A row click dispatches on its ProfileAction to
 * open other screens, start the QR scanner, or log out and refresh the list.
 */
package vpn.privateme.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions

import vpn.privateme.R
import vpn.privateme.Utils.L
import vpn.privateme.Utils.ProfileAction
import vpn.privateme.Utils.ProfileDataSource
import vpn.privateme.Utils.TokenManager
import vpn.privateme.Utils.UserRepository
import vpn.privateme.activities.ColorSchemeActivity
import vpn.privateme.activities.LanguageActivity
import vpn.privateme.activities.PrivatePolicyActivity
import vpn.privateme.activities.ProfileActivity
import vpn.privateme.activities.QRReaderActivity
import vpn.privateme.activities.TabBarActivity
import vpn.privateme.activities.VPNStatus
import vpn.privateme.activities.qrRequest
import vpn.privateme.adapter.ProfileAdapter
import vpn.privateme.models.Register
import vpn.privateme.views.ColorsButtons

class ProfileFragment : BaseFragment() {

    /**
     * Created in onCreateView; setupLocalization, updateList and the click handler all use it, so
     * calling them before onCreateView throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter:ProfileAdapter

    override fun setupColors() {
        requireView().findViewById<ListView>(R.id.profileList).setBackgroundResource( ColorsButtons.profileBgColor())

        requireView().findViewById<RelativeLayout>(R.id.board_user).setBackgroundResource( ColorsButtons.boardUserColor())

        requireView().findViewById<RelativeLayout>(R.id.header_separator).setBackgroundResource( ColorsButtons.profileBgColor())

        // The argument is true for every status except Connected, a null status included, so only
        // Connected gets the other label color; updateUIOnVpn repeats this so the color tracks
        // status changes.
        requireView().findViewById<TextView>(R.id.expiry).setTextColor(resources.getColor( ColorsButtons.connectingLabelColor(status != VPNStatus.Connected)))

    }

    override fun setupLocalization() {

        // Only redraws the rows already in the adapter; unlike updateList it does not fetch a new
        // list from ProfileDataSource.
        adapter.notifyDataSetChanged()

        requireView().findViewById<TextView>(R.id.expiry).text = UserRepository.user.expiry_profile()
    }

    override fun updateUIOnVpn() {
        // Returns early when the layout has no view with this id; requireView itself still throws
        // if the fragment has no view at all.
        if (requireView().findViewById<ImageView>(R.id.round) == null) return

        // A null status leaves the animation as it is; Connecting starts the rotation, Connected
        // and Disconnected stop it, and any other status changes nothing.
        status?.let {
            when (it) {
                VPNStatus.Connecting -> requireView().findViewById<ImageView>(R.id.round).startAnimation(rotate)
                VPNStatus.Connected -> requireView().findViewById<ImageView>(R.id.round).clearAnimation()
                VPNStatus.Disconnected -> requireView().findViewById<ImageView>(R.id.round).clearAnimation()
                else -> {}
            }
        }

        requireView().findViewById<TextView>(R.id.expiry).setTextColor(resources.getColor( ColorsButtons.connectingLabelColor(status != VPNStatus.Connected)))
    }

    override fun updateUIOnNetworking()=Unit


    /**
     * All six icons are reset to their unable variants first, then only the one matching the
     * registration source is lit, so a previous provider never stays lit; for example from =
     * Google lights only the google icon, and an unmatched value leaves all six unable.
     */
    fun updateBoardView(){
        requireView().findViewById<ImageView>(R.id.facebook).setImageResource(R.drawable.unable_facebook)
        requireView().findViewById<ImageView>(R.id.google).setImageResource(R.drawable.unable_google)
        requireView().findViewById<ImageView>(R.id.twitter).setImageResource(R.drawable.unable_twitter)
        requireView().findViewById<ImageView>(R.id.vk).setImageResource(R.drawable.unable_vk)
        requireView().findViewById<ImageView>(R.id.phone).setImageResource(R.drawable.unable_phone)
        requireView().findViewById<ImageView>(R.id.email).setImageResource(R.drawable.unable_email)

        when( UserRepository.user.from){
            Register.Fb->{
                requireView().findViewById<ImageView>(R.id.facebook).setImageResource(R.drawable.facebook)
            }
            Register.Google->{
                requireView().findViewById<ImageView>(R.id.google).setImageResource(R.drawable.google)
            }
            Register.Twt->{
                requireView().findViewById<ImageView>(R.id.twitter).setImageResource(R.drawable.twitter)
            }
            Register.Vk->{
                requireView().findViewById<ImageView>(R.id.vk).setImageResource(R.drawable.vk)
            }
            Register.Phone->{
                requireView().findViewById<ImageView>(R.id.phone).setImageResource(R.drawable.phone)
            }
            Register.Email->{
                requireView().findViewById<ImageView>(R.id.email).setImageResource(R.drawable.email)
            }
            else -> {}
        }

    }

    fun prepareSocialView(){
        // The board is shown only when the user has a registration source; Register.None hides it
        // and skips the icon update.
        if ( UserRepository.user.from != Register.None) {
            requireView().findViewById<RelativeLayout>(R.id.board_user).visibility = View.VISIBLE
            updateBoardView()
        }else{
            requireView().findViewById<RelativeLayout>(R.id.board_user).visibility = View.GONE
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {

        // The adapter is recreated each time the view is, and it is built before the layout is
        // inflated, so it holds no view references yet.
        adapter =  ProfileAdapter(tabBarActivity())

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }



    override fun onPause() {
        super.onPause()

        TabBarActivity.status.removeOnPropertyChangedCallback(vpnCallback)

    }

    /**
     * Reloads the rows, redraws them and re-checks the board; the logout branch calls it because
     * the rows and the registration source change there.
     */
    fun updateList(){
        adapter.dataSource = ProfileDataSource.shared.getList()
        adapter.notifyDataSetChanged()
        prepareSocialView()
    }

    override fun onResume() {
        super.onResume()

        // Paired with the removal in onPause.
        TabBarActivity.status.addOnPropertyChangedCallback(vpnCallback)


        // The list is re-read on every resume, so changes made in screens opened from here show up
        // when the user returns.
        adapter.dataSource = ProfileDataSource.shared.getList()

        requireView().findViewById<ListView>(R.id.profileList).adapter = adapter

        prepareSocialView()

        // The action is looked up in adapter.dataSource at the clicked position, so it follows
        // whatever list updateList or onResume last set.
        requireView().findViewById<ListView>(R.id.profileList).setOnItemClickListener { parent, view, position, id ->
            val action = adapter.dataSource[position].action
            when(action){
                ProfileAction.Verify->{
                    tabBarActivity().openVerifier()
                }
                ProfileAction.Support->{
                    sendEmail()
                }
                ProfileAction.PrivatePolicy->{
                    openPrivatePolicy()
                }
                ProfileAction.Settings->{
                    openProfile()

                }
                ProfileAction.Purchase->{
                    tabBarActivity().openPurchase()
                }
                ProfileAction.Language->{
                    openLanguages()
                }
                // Rows with these actions are not acted on when clicked.
                ProfileAction.None, ProfileAction.Version->{
                }
                ProfileAction.ColorSheme->{
                    openColorScheme()
                }
                ProfileAction.QR-> {
                    openReader()
                }
                ProfileAction.LogIn->{
                    tabBarActivity().openSignChooser()
                }
                ProfileAction.LogOut->{
                    // The steps run in order: the VPN is stopped, the device token is cleared
                    // before UserRepository logout and sendInit are called, the optimal-server
                    // fragment is flagged to change server, and finally the list, board and expiry
                    // label are refreshed.
                    tabBarActivity().stopVPN()
                    TokenManager.deviceToken = ""
                    UserRepository.shared.logout()
                    TokenManager.shared.sendInit()
                    OptimalVpnFragment.needToForceChangeServer = true
                    updateList()
                    setupLocalization()
                }
                else -> {}
            }
        }

    }

    /**
     * The camera permission is requested if needed, and it is checked again before launching. The
     * scanner is started on the activity, so qrRequest arrives in the activity's
     * onActivityResult, not in this fragment's.
     */
    private fun openReader(): Any? = runWithPermissions(Manifest.permission.CAMERA) {
        try {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {

                tabBarActivity().startActivityForResult(Intent(tabBarActivity(), QRReaderActivity::class.java), qrRequest)

            }
        } catch (e: Exception) {
        }
    }

    // The permission check result is not used
    private fun requestCameraPermission(): Any? = runWithPermissions(Manifest.permission.CAMERA) {
        try {
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            )
        } catch (e: Exception) {
        }
    }



    /**
     * Builds an ACTION_SEND intent with the support recipient, a localized subject and an empty
     * body; the message/rfc822 type makes the chooser list apps that handle that type.
     */
    fun sendEmail(){
        val subject= L.localize("Support")
         val emailIntent                      = Intent(Intent.ACTION_SEND)
         emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mailhost.example"))
         emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

         emailIntent.putExtra(Intent.EXTRA_TEXT, "");
         emailIntent.setType("message/rfc822")
        startActivity(Intent.createChooser(emailIntent, "Send Email using:"))
    }


    private fun openPrivatePolicy() {
        // The same request code is used for all four screens, so a result handler cannot tell them
        // apart by code alone.
        startActivityForResult(Intent(tabBarActivity(), PrivatePolicyActivity::class.java), 12454)
    }

    private fun openProfile() {
        startActivityForResult(Intent(tabBarActivity(), ProfileActivity::class.java), 12454)
    }
    private fun openLanguages() {
        startActivityForResult(Intent(tabBarActivity(), LanguageActivity::class.java), 12454)
    }
    private fun openColorScheme() {
        startActivityForResult(Intent(tabBarActivity(), ColorSchemeActivity::class.java), 12454)
    }

    companion object {
        /**
         * Takes no arguments, so the fragment needs no bundle to be created.
         */
        fun newInstance() = ProfileFragment()
    }
}
