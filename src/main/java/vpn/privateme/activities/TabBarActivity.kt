/*
 * Runs the main tabbed screen and the VPN connection flow. A pager with three fragments is driven
 * by the bottom navigation. The activity binds to OpenVPNService, parses a server's config text
 * into a stored VpnProfile and launches it through LaunchVPN. A connection attempt that has not
 * reached Connected after 75 seconds is stopped. Connection state lives in the process-wide status
 * field. Its observers, and those for server and news loading, are attached in onResume and
 * removed in onPause, so the UI reacts only while the screen is in front. The screen also shows a
 * privacy-policy overlay that blocks the first connection until the user agrees, a one-time upsell
 * banner, ads, a rating prompt and the unread-news badge.
 */
package vpn.privateme.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.View

import androidx.databinding.Observable
import androidx.databinding.ObservableField

import com.android.billingclient.api.SkuDetails
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.kaopiz.kprogresshud.KProgressHUD
import com.mariosangiorgio.ratemyapp.RateMyAppBuilder
import com.openvpn.Durai.Constants
import com.openvpn.Durai.LaunchVPN
import com.openvpn.Durai.VpnProfile
import com.openvpn.Durai.core.ConfigParser
import com.openvpn.Durai.core.OpenVPNService
import com.openvpn.Durai.core.ProfileManager

import java.io.ByteArrayInputStream
import java.io.InputStreamReader

import kotlinx.android.synthetic.main.activity_tab_bar.*

import me.leolin.shortcutbadger.ShortcutBadger

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

import vpn.privateme.R
import vpn.privateme.Utils.ColorSchemeManager
import vpn.privateme.Utils.ColorSchemeType
import vpn.privateme.Utils.DeviceManager
import vpn.privateme.Utils.L
import vpn.privateme.Utils.NewsManager
import vpn.privateme.Utils.PaymentManager
import vpn.privateme.Utils.PaymentManagerListener
import vpn.privateme.Utils.PaymentManagerPaywall
import vpn.privateme.Utils.ServersRepository
import vpn.privateme.Utils.UserRepository
import vpn.privateme.fragments.NewsFragment
import vpn.privateme.fragments.OptimalVpnFragment
import vpn.privateme.fragments.ProfileFragment
import vpn.privateme.models.News
import vpn.privateme.models.Server

/**
 * Request codes passed to startActivityForResult and matched again in onActivityResult.
 */
const val signChooserRequest = 1111
const val qrRequest = 12342
const val verifierRequest = 12454


class TabBarActivity : BaseActivity() {

    companion object {
        /**
         * Shared by the whole process; any caller can change it through vpnStatus. vpnCallback is
         * added to it while this screen is resumed, so each change reruns updateUI.
         */
        var status = ObservableField<VPNStatus>(VPNStatus.None)

        fun vpnStatus(new_status: VPNStatus) {
            status.set(new_status)
        }
    }


    /**
     * Position in the pager, not in the menu. The menu maps to positions as main→0, news→1, map→2,
     * which is the order of the fragments added in onCreate.
     */
    var selected_index = 0
    lateinit private var pagerAdapter: TabBarAdapter
    private lateinit var progressDialog: KProgressHUD
    lateinit var mInterstitialAd: InterstitialAd
    lateinit var badge: Badge
    /**
     * Set only when a connection is held back for the policy overlay, and read by the
     * policy_submit handler to retry that server.
     */
    lateinit var lastServer: Server
    private var sub : SkuDetails? = null
    var oneTime: Int = 0

    private val vpnCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable, propertyId: Int) {
            updateUI()
        }
    }

    private val netWorkingCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable, propertyId: Int) {
            updateUIOnNetworking(ServersRepository.shared.error)
        }
    }
    private val newsNetWorkingCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable, propertyId: Int) {
            updateBadge()
        }
    }

    /**
     * Moves the pager to the chosen tab and tells that fragment it is current. Entering the news
     * tab clears the unread count. Leaving the news tab (oldValue 1) marks the newest news item as
     * read. Returning true lets the navigation view highlight the item.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        val oldValue = selected_index
        when (item.itemId) {
            R.id.tab_main -> {
                selected_index = 0
            }
            R.id.tab_map -> {
                selected_index = 2
            }
            R.id.tab_news -> {
                selected_index = 1
            }
        }

        pager.currentItem = selected_index

        try {
            // Any exception thrown by setCurrent is swallowed, so a failure there does not block
            // the tab switch.
            pagerAdapter.list[selected_index].setCurrent()

        } catch (e: Exception) {

        }
        if (selected_index == 1) {
            NewsManager.unreadCounter = 0
            updateBadge()
        }
        if (oldValue == 1 && NewsManager.news.count() > 0) {
            News.updateReadDateToNews(NewsManager.news[0])
        }
        true

        }
    private var mService: OpenVPNService? = null
    private var mBound = false
    private lateinit var binder : OpenVPNService.LocalBinder

    /** Defines callbacks for service binding, passed to bindService() */
    private val mConnection = object : ServiceConnection {

        // OpenVPNService hands back its LocalBinder, and the service object is taken from that.
        // mService stays null until this runs and again after a disconnect.
        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) {
            binder = service as OpenVPNService.LocalBinder
            mService = binder.getService()
            mBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            this@TabBarActivity.mService = null
            mBound = false
        }
    }

    /**
     * Wrapped in runOnUiThread so it can be called from the status callback on any thread. The
     * background colour follows whether status is Connected.
     */
    fun updateUI() {
        runOnUiThread {

            if (this.pager != null) {
                this.pager.setBackgroundResource(vpn.privateme.views.ColorsButtons.bgColor(status.get() == VPNStatus.Connected))
            }

            // Each connection shows the interstitial, subject to the limits in showAd.
            if (status.get() == VPNStatus.Connected) {
                showAd()
            }

        }
    }


    override fun setupColors() {
        bottom_navigation.setBackgroundResource(vpn.privateme.views.ColorsButtons.boardUserColor())
        adView.setBackgroundResource(vpn.privateme.views.ColorsButtons.profileBgColor())
        // The when covers Light and Dark only; adding a scheme value requires a branch here.
        banner_icon.setImageResource(when (ColorSchemeManager.shared.currentScheme) {
                ColorSchemeType.Light -> R.drawable.free_white
                ColorSchemeType.Dark -> R.drawable.free_grey
            }
        )
        banner_container.setBackgroundResource(vpn.privateme.views.ColorsButtons.policyResource())
        banner_title.setTextColor(vpn.privateme.views.ColorsButtons.alertTextColor())
        banner_description.setTextColor(vpn.privateme.views.ColorsButtons.alertTextColor())
        p1name.setTextColor(vpn.privateme.views.ColorsButtons.alertTextColor())
        p2name.setTextColor(vpn.privateme.views.ColorsButtons.alertTextColor())
        p3name.setTextColor(vpn.privateme.views.ColorsButtons.alertTextColor())
        cancel_button.setTextColor(vpn.privateme.views.ColorsButtons.alertTextColor())

    }

    override fun setupLocalization() {

        policy_title.text = L.localize("Private Policy")
        policy_message.text = L.localize("Private Policy text")
        policy_check.text = "   ${L.localize("Agree")}"
        policy_submit.isEnabled = policy_check.isChecked

        banner_title.text = L.localize("BannerHeader")
        banner_description.text = L.localize("BannerDescription")
        p1name.text = L.localize("Purchase bonus 1")
        p2name.text = L.localize("Purchase bonus 2")
        p3name.text = L.localize("Purchase bonus 3")
        cancel_button.text = L.localize("NoThanks")

        // The banner text depends on the mode picked by checkBanner. In Buy mode the header shows
        // the banner description and the item text goes below. In Register mode the header reads
        // "Start for free" and the description goes below.
        val bannerPayment = PaymentManager.shared.banner()
        if (bannerPayment != null) {
            val text = bannerPayment.bannerDescription()
            if (currentBannerType == BannerType.Buy) {
                banner_button_header.text = text
                banner_button_description.text = bannerPayment.itemText()

            } else {
                banner_button_header.text = L.localize("Start for free")
                banner_button_description.text = text
            }
        }
    }

    /**
     * Must be set by checkBanner before setupLocalization reads it to fill the banner text.
     */
    private var currentBannerType : BannerType = BannerType.Register

    /**
     * Shows the upsell banner at most once per mode per install. It gives up if payments are still
     * loading, the user is licensed, there is no banner offer, or the policy has not been agreed.
     * A preference flag for the current mode is saved before the banner shows. For example, a
     * guest sees the Register banner once; after becoming a user, the Buy banner can appear once
     * more.
     */
    fun checkBanner() {

        if (PaymentManager.shared.isLoading) {return}

        if (UserRepository.user.isLicensed()) {return}

        if (PaymentManager.shared.banner() == null) {return}

        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("POLICY_AGREE", false)) {return}

        val tag = if (UserRepository.user.isUser()) {
            "BannerViewModeBuy"
        } else {
            "BannerViewModeRegister"
        }


        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(tag, false)) {

            currentBannerType = if (UserRepository.user.isUser()) { BannerType.Buy } else { BannerType.Register}
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(tag, true).apply()
            if (currentBannerType == BannerType.Buy) {
                PaymentManager.shared.logPaywall(PaymentManagerPaywall.Banner)
            }
            setupLocalization()
            showBannerDialog(true)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab_bar)
        // The fragments must be added to the adapter's list before pager.adapter is assigned,
        // because the adapter serves pages straight from that list.
        pagerAdapter = TabBarAdapter(supportFragmentManager)
        pagerAdapter.list.add(OptimalVpnFragment.newInstance())
        pagerAdapter.list.add(NewsFragment.newInstance())
        pagerAdapter.list.add(ProfileFragment.newInstance())
        pager.adapter = pagerAdapter
        progressDialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
        // Binds the service and registers the restart receiver; both are released in onDestroy.
        initVpn()
        bottom_navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        MobileAds.initialize(this.applicationContext)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        requestNewInterstitial()

        // The rating tracker counts launches only on a fresh creation, not on a
        // configuration-change recreation.
        if (savedInstanceState == null) {
            RateMyAppBuilder().apply {
                setLaunchesBeforeAlert(3)
            }.build(this).appLaunched(this)
        }
        var tabView = findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(R.id.tab_news)

        // The badge is attached to the news tab's view and later updated from
        // NewsManager.unreadCounter.
        badge = QBadgeView(this).bindTarget(tabView).setBadgeNumber(0).setBadgeGravity(Gravity.TOP or Gravity.END).setGravityOffset(37f, 0f, true)
        updateBadge()
        // Clears the stored badge counter and the launcher-icon badge each time the screen is
        // created.
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putInt("badge_counter", 0).apply()
        ShortcutBadger.applyCount(applicationContext, 0)

        policy_check.setOnClickListener { policy_submit.isEnabled = policy_check.isChecked }
        // Stores the agreement, hides the overlay and resumes the connection to the server that
        // was held back in lastServer.
        policy_submit.setOnClickListener {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("POLICY_AGREE", true).apply()
            showPolicyDialog(false)
            configureAndStartVpn(lastServer)
        }
        cancel_button.setOnClickListener {
            showBannerDialog(false)
        }
        // An empty listener still makes the view clickable, so taps on the overlay do not reach
        // the views behind it. The same applies to clk below.
        banner_dialog.setOnClickListener { }

        banner_button.setOnClickListener {
            if (currentBannerType == BannerType.Register) {
                showBannerDialog(false)
                openSignChooser()
            } else {

                showBannerDialog(false)
                progressDialog.show()
                // A non-null callback argument signals a failed purchase. On success the server
                // list is reloaded so the new licence applies. The UI work goes through
                // runOnUiThread because the callback may run on another thread.
                PaymentManager.shared.purchase(null, this) {
                    runOnUiThread { progressDialog.dismiss() }
                    if (it != null) {
                        runOnUiThread { showSuccses("error") }
                    } else {
                        runOnUiThread {
                            ServersRepository.shared.getServers()
                            showSuccses("Purchased")
                        }
                    }
                }
            }
        }
        clk.setOnClickListener {  }
    }

    /**
     * Sets launches-before-alert to 3 only while counter is below 2; later calls use the builder
     * defaults. startVPN passes 1 on its first call and 2 on its second.
     */
    fun showRate(counter: Int = 0) {
        RateMyAppBuilder().apply {
            if (counter < 2) {
                setLaunchesBeforeAlert(3)
            }
        }.build(this).appLaunched(this)
    }

    private fun requestNewInterstitial() {
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    private var isAdShown = false

     var counter = 1
    /**
     * Skipped for anyone isUser reports as registered. isAdShown limits the interstitial to one
     * per connection attempt, and startVPN clears it again.
     */
    fun showAd() {
            if (UserRepository.user.isUser()) {return}
        try {
            // isAdShown limits the interstitial to one per connection attempt; startVPN resets
            // it. After showing, a fresh ad is requested for next time.
            if (mInterstitialAd.isLoaded && !isAdShown) {
                mInterstitialAd.show()
                isAdShown = true
                requestNewInterstitial()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun updateBadge() {
        runOnUiThread {
            badge.setBadgeNumber(NewsManager.unreadCounter)
        }
    }

    fun openSignChooser() {
        startActivityForResult(Intent(this@TabBarActivity, SignChooserActivity::class.java), signChooserRequest)
    }

    fun openVerifier() {
        startActivityForResult(Intent(this@TabBarActivity, VerifyActivity::class.java), verifierRequest)
    }

    fun openPurchase() {
        startActivityForResult(Intent(this@TabBarActivity, PurchaseActivity::class.java), verifierRequest)
    }

    /**
     * Sign-in refreshes the servers only if the user is now verified. The verifier code, which
     * openPurchase also uses, refreshes them on any DONE result. The QR flow only shows a message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == signChooserRequest) {
            if (resultCode == ActivityResult.DONE.value) {
                if (UserRepository.user.isVerifiedUser()) {
                    ServersRepository.shared.getServers()
                }
            }
        } else if (requestCode == verifierRequest) {
            if (resultCode == ActivityResult.DONE.value) {
                ServersRepository.shared.getServers()
            }
        } else if (requestCode == qrRequest) {
            if (resultCode == ActivityResult.DONE.value) {
                runOnUiThread {
                    showSuccses("TV Activation Start")
                }
            }
        }
    }

    private var timeoutHandler: Handler? = null

    // Define the code block to be executed
    private var timeoutRunnable: Runnable? = null

    /**
     * Hides the loading indicator. Any error hands off to showBlockedScreen, which acts only on
     * the blocked-user message.
     */
    fun updateUIOnNetworking(error: String? = null) {

        runOnUiThread {
            progressDialog.dismiss()
            if (error != null) {
                showBlockedScreen()
            }
        }
    }

    /**
     * Sends a HOME intent, so the app goes to the background without finishing this activity.
     */
    fun minimizeApp() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * On the connection-change broadcast, the VPN is stopped and then restarted from the profile
     * saved under the shared name. If no such profile exists, it is only stopped.
     */
    private var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stopVPN()
            startVPN()
        }
    }

    private fun initVpn() {
        val service_intent = Intent(baseContext, OpenVPNService::class.java)
        service_intent.action = "START_SERVICE"
        // BIND_AUTO_CREATE starts the service if it is not already running. mService becomes
        // usable only after onServiceConnected fires.
        bindService(service_intent, mConnection, Context.BIND_AUTO_CREATE)
        registerReceiver(broadcastReceiver, IntentFilter("com_openvpn_Durai_CONNECTION_CHANGE"))
    }

    /**
     * Removes exactly the callbacks that onResume adds, so background instances get no UI updates.
     */
    override fun onPause() {
        super.onPause()
        status.removeOnPropertyChangedCallback(vpnCallback)
        ServersRepository.isWorkingNow.removeOnPropertyChangedCallback(netWorkingCallback)
        NewsManager.isWorkingNow.removeOnPropertyChangedCallback(newsNetWorkingCallback)
    }

    fun showBlockedScreen() {

        // Compares the whole error text, ignoring case, against a JSON-array string holding the
        // blocked message.
        if (ServersRepository.shared.error != null && ServersRepository.shared.error!!.equals("[\"User blocked\"]", true) ) {
            startActivity(Intent(this, BlockedActivity::class.java))
        }

    }

    override fun onResume() {
        super.onResume()

        updateBadge()
        status.addOnPropertyChangedCallback(vpnCallback)
        ServersRepository.isWorkingNow.addOnPropertyChangedCallback(netWorkingCallback)
        NewsManager.isWorkingNow.addOnPropertyChangedCallback(newsNetWorkingCallback)
        // Shows the loading indicator if a server fetch is already running; otherwise it is
        // dismissed at once.
        if (!ServersRepository.isWorkingNow.get()!!) {
            updateUIOnNetworking()
        } else {
            progressDialog.show()
        }

        if (ServersRepository.shared.error != null && oneTime == 0) {
            showBlockedScreen()
        }

        // The tutorial on the first page is shown one second after resume.
        Handler().postDelayed({



                 val fragment = pagerAdapter.list[0]


                if (fragment is OptimalVpnFragment) {

                   fragment.showTutorial()

                }

                }, 1000)

        updateUI()

        adView.visibility = if (UserRepository.user.isLicensed()) { View.GONE } else {View.VISIBLE}
        pagerAdapter.list[selected_index].setCurrent()

        // While payments are still loading, the banner check waits for skusGetted. Setting the
        // listener replaces any listener set before.
        if (PaymentManager.shared.isLoading) {
            PaymentManager.shared.listener = object : PaymentManagerListener {
                override fun skusGetted() {
                    this@TabBarActivity.runOnUiThread {
                        checkBanner()
                    }
                }
            }
        } else {
            checkBanner()
        }
    }

    /**
     * The steps run in order inside one try block. A missing service or management object makes
     * the !! throw, which skips the profile overwrite and leaves status unchanged.
     */
    fun stopVPN() {
        try {
            ProfileManager.setConntectedVpnProfileDisconnected(this)
            mService?.getManagement()
            mService!!.getManagement()!!.stopVPN()
            saveProfile(byteArrayOf(0))
            status.set(VPNStatus.Disconnected)

        } catch (e: Exception) {

        }
    }

    /**
     * TV devices skip the policy agreement.
     */
    private fun checkPolicy(): Boolean {
        return if (isTv()) {
            true
        } else {
            PreferenceManager.getDefaultSharedPreferences(this).getBoolean("POLICY_AGREE", false)
        }
    }

    /**
     * With the policy agreed, it reports the server to DeviceManager and starts a profile built
     * from server.key. Without agreement, it stores the server and shows the overlay, and
     * policy_submit calls this method again.
     */
    fun configureAndStartVpn(server: Server) {

        if (checkPolicy()) {
            DeviceManager.shared.connectToServer(server)
            try {
                val config = server.key
                // Skip configs that are blank after stripping control characters and spaces
                if (config.trim { it <= ' ' }.isNotEmpty()) {

                    val profile = saveProfile(config.toByteArray())

                    if (profile != null) {
                        startVPN(profile)
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            lastServer = server
            showPolicyDialog(true)
        }
    }


    /**
     * @param configData Byte array with the OpenVPN config
     * @return the saved profile, or null if the config could not be parsed
     */
    private fun saveProfile(configData: ByteArray): VpnProfile? {

        // Parses the OpenVPN text into a profile and gives it the shared constant name, so the
        // parameterless startVPN can find it by name. It adds the profile, then saves both it and
        // the profile list. Any parse or save exception returns null, and configureAndStartVpn
        // then starts nothing.
        val cp = ConfigParser()
        try {
            val isr = InputStreamReader(ByteArrayInputStream(configData))
            cp.parseConfig(isr)
            val np = cp.convertProfile()

            val pm = ProfileManager.getInstance(this)

            np.mName = Constants.VPN_PROFILE_NAME

            pm.addProfile(np)

            pm.saveProfile(this, np)
            pm.saveProfileList(this)
            return np
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * Sets Connecting, launches LaunchVPN with the profile's UUID, counts the attempt for the
     * rating prompt and arms the connection timeout.
     */
    private fun startVPN(vp: VpnProfile) {
        status.set(VPNStatus.Connecting)
        showSuccses("Start VPN Service")
        // Allow the interstitial ad to be shown again
        isAdShown = false

        // Start Vpn Service
        val startVPN = Intent(applicationContext, LaunchVPN::class.java)
        startVPN.putExtra("com.openvpn.Durai.shortcutProfileUUID", vp.uuid.toString())
        startVPN.action = Intent.ACTION_MAIN
        startActivity(startVPN)

        // MARK: - Show Rate App
        showRate(counter)
        counter++

        // MARK: - Stop connecting when timeout
        if (timeoutRunnable == null) {
            timeoutRunnable = Runnable {
                try {
                    this@TabBarActivity.runOnUiThread {


                        if (status.get() != VPNStatus.Connected) {

                            stopVPN()

                        }
                    }
                } catch (e: Exception) {

                }
            }
        }

        // Cancels the timer of a previous attempt, so only the newest one counts. For example,
        // starts at 0 s and 30 s lead to one check, at 105 s.
        if (timeoutHandler != null) {
            timeoutHandler!!.removeCallbacks(timeoutRunnable!!)
            timeoutHandler = null
        }

        timeoutHandler = Handler()

        // After 75000 ms, which is 75 s, any status other than Connected leads to stopVPN.
        timeoutHandler!!.postDelayed(timeoutRunnable!!, 75000)

    }

    /**
     * Reuses the profile saved by saveProfile; without one it returns and nothing starts.
     */
    private fun startVPN() {
        val vp = ProfileManager.getInstance(this).getProfileByName(Constants.VPN_PROFILE_NAME) ?: return
        startVPN(vp)
    }



    override fun onDestroy() {
        super.onDestroy()

        this.unregisterReceiver(this.broadcastReceiver)
        // Leaving the screen for good also stops any running VPN.
        stopVPN()
        try {
            this.unbindService(mConnection)
            this.unregisterReceiver(broadcastReceiver)

        } catch (e: Exception) {

        }
    }

    /**
     * Fades the overlay over 300 ms. It is made visible before fading in and set to GONE only
     * after fading out, and the bottom navigation is disabled while it shows. After fading in,
     * focus moves to the checkbox.
     */
    private fun showPolicyDialog(show: Boolean) {

        val newAlpha = if (show) {
            policy_dialog.visibility = View.VISIBLE
            1.0f
        } else {
            0.0f
        }

        bottom_navigation.isEnabled = !show
        policy_dialog.animate().alpha(newAlpha).setDuration(300).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (!show) {
                    policy_dialog.visibility = View.GONE
                } else {
                    policy_check.requestFocus()
                }
            }
        })
    }

    /**
     * Same fade pattern as the policy overlay, without the focus step.
     */
    fun showBannerDialog(show: Boolean) {

        val newAlpha = if (show) {
            banner_dialog.visibility = View.VISIBLE
            1.0f
        } else {
            0.0f
        }

        bottom_navigation.isEnabled = !show
        banner_dialog.animate().alpha(newAlpha).setDuration(300).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (!show) {
                    banner_dialog.visibility = View.GONE
                }
            }
        })
    }

}
