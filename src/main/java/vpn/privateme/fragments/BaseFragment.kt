/*
 * Shared base for the tab fragments. It keeps a cached VPN status, a spinning animation and
 * observer callbacks that redraw the screen when the locale, colour scheme or VPN status changes.
 * onResume reloads the status from TabBarActivity, logs the screen open, posts the three abstract
 * UI updates to the UI thread and registers the locale and scheme observers. onPause removes them,
 * so these observers fire only between resume and pause. Subclasses register vpnCallback
 * themselves, and connectToVpn starts or stops the VPN through the hosting TabBarActivity.
 */
package vpn.privateme.fragments

import android.content.Intent
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import androidx.fragment.app.Fragment
import com.pawegio.kandroid.runOnUiThread
import libs.mjn.prettydialog.PrettyDialog
import vpn.privateme.Utils.Analytics
import vpn.privateme.Utils.ColorSchemeManager
import vpn.privateme.Utils.FirebaseHelper
import vpn.privateme.activities.BaseActivity
import vpn.privateme.activities.TabBarActivity
import vpn.privateme.activities.VPNStatus
import vpn.privateme.models.Server

abstract class BaseFragment : Fragment() {
    /**
     * Rotates half a turn about its own centre; onCreate makes it linear, one second per half
     * turn, repeating forever.
     */
    var rotate = RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
    /**
     * Snapshot taken at construction, then refreshed in onResume and by vpnCallback.
     */
    var status: VPNStatus? = TabBarActivity.status.get()
    /**
     * Cleared in onPause and set again in onResume or setCurrent.
     */
    var isCurrent = true
    private val schemeCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) { setupColors() }
    }
    val localizeCallback = object: Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) { setupLocalization() }
    }
    val vpnCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            // Expects the sender to be an ObservableField holding a VPNStatus; the casts throw
            // otherwise.
            val field = sender!! as ObservableField<*>
            status = field.get() as VPNStatus
            // An ObservableField notifies on the thread that set it, so the redraw is posted to
            // the UI thread.
            runOnUiThread { updateUIOnVpn() }
        }
    }

    abstract fun updateUIOnNetworking()
    abstract fun updateUIOnVpn()
    abstract fun setupLocalization()

    /**
     * Does nothing by default; it runs on every resume and on each colour scheme change.
     */
    open fun setupColors() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rotate.duration = 1000
        rotate.interpolator = LinearInterpolator()
        rotate.repeatCount = Animation.INFINITE
    }

    /**
     * Marks the fragment current and reruns all three UI refreshes without going through the
     * lifecycle.
     */
    open fun setCurrent() {
        isCurrent = true
        runOnUiThread {
            updateUIOnNetworking()
            updateUIOnVpn()
            setupLocalization()
        }
    }

    override fun onResume() {
        super.onResume()
        isCurrent = true
        status = TabBarActivity.status.get()

        //analytics
        Analytics.postOpenActivity(this.javaClass.name)

        runOnUiThread {
            updateUIOnNetworking()
            updateUIOnVpn()
            setupLocalization()
        }

        // Added here and removed in onPause, so locale and scheme changes redraw only a resumed
        // fragment.
        FirebaseHelper.locale.addOnPropertyChangedCallback(localizeCallback)
        ColorSchemeManager.scheme.addOnPropertyChangedCallback(schemeCallback)
        setupColors()
    }

    override fun onPause() {
        super.onPause()
        isCurrent = false
        FirebaseHelper.locale.removeOnPropertyChangedCallback(localizeCallback)
        ColorSchemeManager.scheme.removeOnPropertyChangedCallback(schemeCallback)
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        (activity as? BaseActivity)?.let { BaseActivity.overrideTransaction(it) }
    }

    //----------------------------------------------------
    //          VPN
    //----------------------------------------------------
    fun connectToVpn(server: Server?) {
        // A connect request while connected or connecting acts as a disconnect; with any other
        // status, a null server does nothing.
        if (status == VPNStatus.Connected || status == VPNStatus.Connecting)
            tabBarActivity().stopVPN()
        else if (server != null)
            tabBarActivity().configureAndStartVpn(server)
    }

    fun setupDialogColor(dialog: PrettyDialog) {
        tabBarActivity()?.let {
            it.setupDialogColors(dialog)
        }
    }

    //----------------------------------------------------
    //          UI
    //----------------------------------------------------
    fun tabBarActivity() : TabBarActivity {
        // The cast throws when the host is not a TabBarActivity or the fragment is detached and
        // activity is null.
        return activity as TabBarActivity
    }

}
