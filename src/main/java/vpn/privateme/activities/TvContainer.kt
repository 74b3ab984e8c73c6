/*
 * Fragments call back into openServer, openNews, openSku and openLogin, while drawer clicks go
 * through open(). To connect, the server's key is parsed into an OpenVPN profile, the profile is
 * saved, LaunchVPN is started and a 75-second timeout is armed. To disconnect, the code goes
 * through the OpenVPN service bound in onCreate. This class sets the shared TabBarActivity.status
 * only to Connecting or Disconnected, and the timeout reads it to decide whether to give up.
 * currentServer and currentNews live in the companion object, so they outlast any single instance
 * of this activity.
 */
package vpn.privateme.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.openvpn.Durai.Constants
import com.openvpn.Durai.LaunchVPN
import com.openvpn.Durai.core.ConfigParser
import com.openvpn.Durai.core.OpenVPNService
import com.openvpn.Durai.core.ProfileManager

import java.io.StringReader

import vpn.privateme.R
import vpn.privateme.Utils.DeviceManager
import vpn.privateme.Utils.DrawerAction
import vpn.privateme.Utils.DrawerDataSource
import vpn.privateme.Utils.L
import vpn.privateme.Utils.PaymentManager
import vpn.privateme.Utils.PaymentModel
import vpn.privateme.Utils.ServersRepository
import vpn.privateme.Utils.TokenManager
import vpn.privateme.Utils.UserRepository
import vpn.privateme.adapter.DrawerAdapter
import vpn.privateme.fragments.TvLanguageFragment
import vpn.privateme.fragments.TvNewsFragment
import vpn.privateme.fragments.TvPolicyFragment
import vpn.privateme.fragments.TvPurchaseFragment
import vpn.privateme.fragments.TvServersFragment
import vpn.privateme.models.News
import vpn.privateme.models.Server
import vpn.privateme.views.ColorsButtons

/**
 * The TV main screen: a drawer on the left switches the fragment shown beside it. The VPN is
 * started and stopped as on TabBarActivity, and its state is TabBarActivity.status.
 */
class TvContainer : BaseActivity() {

    companion object {
        /**
         * Set only when openServer starts a connection; stopping does not clear it.
         */
        var currentServer: Server? = null
        /**
         * Set just before NewsActivity starts, alongside the news_index extra.
         */
        var currentNews: News? = null
    }

    private lateinit var drawer: DrawerAdapter
    private var mService: OpenVPNService? = null
    /**
     * Handler() with no argument binds to the looper of the thread that builds the activity, so
     * the timeout runs on the UI thread.
     */
    private val handler = Handler()
    /**
     * Fires 75 s after a start; if the shared status has not reached Connected by then, the
     * attempt is abandoned through stopVPN.
     */
    private val timeout = Runnable { if (TabBarActivity.status.get() != VPNStatus.Connected) stopVPN() }

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // Any binder that is not OpenVPNService.LocalBinder leaves mService null, just as
            // before the binding arrives.
            mService = (service as? OpenVPNService.LocalBinder)?.getService()
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            mService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_container)
        drawer = DrawerAdapter(object : DrawerAdapter.OnItemClickListener {
            override fun onItemClick(action: DrawerAction) = open(action)
        }, DrawerDataSource.shared.getList())
        findViewById<RecyclerView>(R.id.tv_drawer).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.tv_drawer).adapter = drawer
        val serviceIntent = Intent(baseContext, OpenVPNService::class.java)
        serviceIntent.action = "START_SERVICE"
        // Binding is asynchronous: mService stays null until onServiceConnected runs, and
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE)
        // Only on a fresh start; after recreation the fragment manager restores the previous
        // fragment by itself.
        if (savedInstanceState == null) open(DrawerAction.Vpn)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops before unbinding because stopVPN reaches the engine through mService; leaving this
        // screen tries to end the connection.
        stopVPN()
        unbindService(mConnection)
    }

    override fun setupLocalization() {
        drawer.notifyDataSetChanged()
        findViewById<TextView>(R.id.qrTitle).text = L.localize("Please sign in or sign up")
    }

    override fun setupColors() {
        findViewById<View>(R.id.main).setBackgroundResource(ColorsButtons.profileBgColor())
        findViewById<View>(R.id.qrBlock).setBackgroundResource(ColorsButtons.profileBgColor())
        findViewById<TextView>(R.id.qrTitle).setTextColor(getColor(ColorsButtons.cellTitleColor()))
    }

    /** Log Out signs out as the profile tab does and returns to the servers. */
    private fun open(action: DrawerAction) {
        // Every drawer choice hides the pairing code first.
        findViewById<View>(R.id.qrBlock).visibility = View.GONE
        // Log Out clears the device token, signs out, sends a new init and refreshes the drawer,
        // then recurses once with Vpn, which cannot reach this branch again.
        if (action == DrawerAction.LogOut) {
            stopVPN()
            TokenManager.deviceToken = ""
            UserRepository.shared.logout()
            TokenManager.shared.sendInit()
            updateUserView()
            return open(DrawerAction.Vpn)
        }
        // Any action not listed here, Vpn included, shows the servers list.
        val fragment = when (action) {
            DrawerAction.News -> TvNewsFragment()
            DrawerAction.Language -> TvLanguageFragment()
            DrawerAction.PrivatePolicy -> TvPolicyFragment()
            DrawerAction.Purchase -> TvPurchaseFragment()
            else -> TvServersFragment()
        }
        // replace drops the fragment shown now; commit is scheduled, so the new fragment attaches
        // on a later pass of the main thread.
        supportFragmentManager.beginTransaction().replace(R.id.tv_content, fragment).commit()
        drawer.updateToSelectedAction(action)
    }

    /** Pairing: a phone signed in scans this code with its QR reader. */
    fun openLogin() {
        val size = 400
        val matrix = QRCodeWriter().encode("try2catch_sync_app://${DeviceManager.tvToken}", BarcodeFormat.QR_CODE, size, size)
        // The matrix is size by size and the pixel array is row-major: index i is column i % size
        // of row i / size. With size 400, index 401 is column 1 of row 1.
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        findViewById<ImageView>(R.id.qr).setImageBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888))
        findViewById<View>(R.id.qrBlock).visibility = View.VISIBLE
    }

    /** Like the phone's main button: stops a running connection, else connects; a server without a key opens the products. */
    fun openServer(server: Server) {
        // A server that fails canBeUsed never connects; the purchase screen opens instead and the
        // list below is not refreshed.
        if (!server.canBeUsed()) return open(DrawerAction.Purchase)
        val status = TabBarActivity.status.get()
        // Connecting counts as running, so a second press during a pending start cancels it
        // instead of starting another.
        if (status == VPNStatus.Connected || status == VPNStatus.Connecting) {
            stopVPN()
        } else {
            currentServer = server
            startVPN(server)
        }
        (supportFragmentManager.findFragmentById(R.id.tv_content) as? TvServersFragment)?.updateList()
    }

    fun openNews(news: News) {
        currentNews = news
        startActivity(Intent(this, NewsActivity::class.java).putExtra("news_index", news.identity))
    }

    fun openSku(sku: PaymentModel) {
        // The SKU is looked up by equality in the manager's list; one that is not in the list is
        // passed as -1.
        PaymentManager.shared.purchase(PaymentManager.shared.list().indexOf(sku), this) { error ->
            runOnUiThread {
                // Views are touched only inside runOnUiThread, whatever thread the purchase result
                // arrives on.
                if (error != null) {
                    showError(error)
                } else {
                    showSuccses("Purchased")
                    // After a successful purchase, the servers are fetched again.
                    ServersRepository.shared.getServers()
                }
            }
        }
    }

    /** The drawer follows the user (Log Out when signed in); a signed-in user needs no pairing code. */
    fun updateUserView() {
        DrawerDataSource.shared.getList()
        drawer.notifyDataSetChanged()
        if (UserRepository.user.isUser()) findViewById<View>(R.id.qrBlock).visibility = View.GONE
    }

    override fun onBackPressed() {
        val qrBlock = findViewById<View>(R.id.qrBlock)
        // Back first closes a visible pairing code; only when the code is hidden does the
        // activity's normal back handling run.
        if (qrBlock.visibility == View.VISIBLE) qrBlock.visibility = View.GONE else super.onBackPressed()
    }

    fun updateLocalization() {
        setupLocalization()
    }

    /** The server's key is its OpenVPN config, saved as the one profile before the engine starts. */
    private fun startVPN(server: Server) {
        DeviceManager.shared.connectToServer(server)
        // A key that fails to parse or convert ends the start quietly: no status change, no
        // message and no timeout.
        val profile = try {
            val cp = ConfigParser()
            cp.parseConfig(StringReader(server.key))
            cp.convertProfile()
        } catch (e: Exception) {
            return
        }
        // Every server is saved under the same constant profile name.
        profile.mName = Constants.VPN_PROFILE_NAME
        val pm = ProfileManager.getInstance(this)
        // The profile is added and written, and the list is saved, before LaunchVPN starts,
        // because LaunchVPN receives only the profile's UUID.
        pm.addProfile(profile)
        pm.saveProfile(this, profile)
        pm.saveProfileList(this)
        // This class sets only Connecting and Disconnected; the timeout waits for Connected.
        TabBarActivity.status.set(VPNStatus.Connecting)
        showSuccses("Start VPN Service")
        val launch = Intent(applicationContext, LaunchVPN::class.java)
        launch.putExtra("com.openvpn.Durai.shortcutProfileUUID", profile.uuid.toString())
        launch.action = Intent.ACTION_MAIN
        startActivity(launch)
        // Removing the old callback first keeps one pending timeout, so a new start restarts the
        // 75-second window instead of stacking timers.
        handler.removeCallbacks(timeout)
        handler.postDelayed(timeout, 75000)
    }

    fun stopVPN() {
        try {
            ProfileManager.setConntectedVpnProfileDisconnected(this)
            // While unbound, or without a management object, a !! throws; the catch then skips the
            // status update, but the profile has already been marked disconnected.
            mService!!.getManagement()!!.stopVPN()
            TabBarActivity.status.set(VPNStatus.Disconnected)
        } catch (e: Exception) {

        }
    }
}
