package vpn.privateme.activities

import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.Observable
import java.util.Timer
import java.util.TimerTask
import libs.mjn.prettydialog.PrettyDialog
import libs.mjn.prettydialog.PrettyDialogCallback
import vpn.privateme.R
import vpn.privateme.Utils.Analytics
import vpn.privateme.Utils.ColorSchemeManager
import vpn.privateme.Utils.ColorSchemeType
import vpn.privateme.Utils.FirebaseHelper
import vpn.privateme.Utils.L
import vpn.privateme.views.ColorsButtons

/**
 * Abstract base class for activities in the app. Contains common functionality
 * for handling localization, color schemes, and UI transitions.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Kept in the companion so any Activity can get this transition, even one not extending
     * BaseActivity.
     */
    companion object {
        /**
         * Start custom slide transition animations when switching between activities.
         */
        fun overrideTransaction(activity: Activity) {
            activity.overridePendingTransition(
                R.anim.slide_in_top,
                R.anim.slide_out_bottom
            )
        }
    }

    /**
     * Built once and reused, so repeated showSuccses calls change one dialog's message instead of
     * stacking new dialogs.
     */
    var okDialog: PrettyDialog? = null
    private var okTimer: Timer? = null
    private var defaultStart = false

    /**
     * Called when the activity becomes visible to the user. Sets up localization
     * and color schemes, and listens for changes to the locale or color scheme.
     */
    override fun onResume() {
        super.onResume()

        // localClassName is the class name relative to the package, so nested packages keep their
        // prefix.
        Analytics.postOpenActivity(localClassName)

        // Applied before the callbacks are registered, so changes made while paused still show up
        // on return.
        setupLocalization()
        setupColors()

        // Added here and removed in onPause with the same callback objects, so each resume
        // registers exactly once and the shared observables hold no reference while paused.
        FirebaseHelper.locale.addOnPropertyChangedCallback(localizeCallback)
        ColorSchemeManager.scheme.addOnPropertyChangedCallback(schemeCallback)
    }

    /**
     * Called when the activity is no longer visible to the user. Removes listeners
     * for locale and color scheme changes.
     */
    override fun onPause() {
        super.onPause()

        FirebaseHelper.locale.removeOnPropertyChangedCallback(localizeCallback)
        ColorSchemeManager.scheme.removeOnPropertyChangedCallback(schemeCallback)
    }

    /**
     * Responds to changes in the app's locale by re-setting up localization.
     */
    private val localizeCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            setupLocalization()
        }
    }

    /**
     * Responds to changes in the app's color scheme by re-setting up colors.
     */
    private val schemeCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            setupColors()
        }
    }

    /**
     * Starts a new activity with custom transition animations.
     */
    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        // overridePendingTransition must follow the start call to affect that transition.
        overrideTransaction(this)
    }

    /**
     * Starts a new activity for a result with custom transition animations.
     */
    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        super.startActivityForResult(intent, requestCode, options)
        if (!defaultStart) overrideTransaction(this)
    }

    /**
     * Starts an activity without the custom transition animations.
     */
    fun startDefault(intent: Intent?) {
        // The super version still passes through startActivityForResult above, so the flag keeps
        // the custom animation off and the system default plays.
        defaultStart = true
        super.startActivity(intent)
        defaultStart = false
    }

    /**
     * Abstract method for setting up localization in derived activities.
     */
    abstract fun setupLocalization()

    /**
     * Placeholder for setting up color schemes, to be overridden in derived activities.
     */
    open fun setupColors() {}

    /**
     * Shows an error dialog with a given message.
     */
    fun showError(error: String) {
        // Wrapped in runOnUiThread so this can be called from background threads.
        runOnUiThread {
            val pDialog = PrettyDialog(this@BaseActivity)
                .setIcon(R.drawable.pdlg_icon_close)
                .setIconTint(R.color.pdlg_color_red)
                .setAnimationEnabled(true)
                .setMessage(L.localize(error))
            val click = object : PrettyDialogCallback {
                override fun onClick() {
                    pDialog.hide()
                }
            }
            pDialog.addButton(
                L.localize("done"),
                R.color.pdlg_color_white,
                R.color.pdlg_color_red,
                click
            )
            setupDialogColors(pDialog)
            pDialog.show()
        }
    }

    /**
     * Shows a success dialog with a given message and dismisses it after three seconds.
     */
    fun showSuccses(message: String = "") {
        runOnUiThread {
            // Icon and tint are set only on first creation; later calls change only the message.
            if (okDialog == null) {
                okDialog = PrettyDialog(this@BaseActivity)
                    .setIcon(R.drawable.pdlg_icon_info)
                    .setIconTint(R.color.rega)
                    .setAnimationEnabled(true)
            }
            Log.d("TAG", message)
            okDialog?.setMessage(L.localize(message))
            okDialog?.show()
            okDialog?.let { setupDialogColors(it) }
            // TimerTask runs on the timer's own thread, so the dismiss is posted back to the UI
            // thread; 3000 ms is three seconds. A later call replaces the pending dismiss, and the
            // timer ends once it has run.
            okTimer?.cancel()
            val timer = Timer()
            okTimer = timer
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    // Skips the dismiss if the dialog was already closed during the delay.
                    if (okDialog != null && okDialog?.isShowing == true) {
                        runOnUiThread {
                            // The activity may be gone after three seconds; any exception from
                            // dismiss is ignored.
                            try {
                                okDialog?.dismiss()
                            } catch (e: Exception) {

                            }
                        }
                    }
                }
            }, 3000)
        }
    }

    /**
     * Shows a success dialog with a button that triggers an action upon clicking.
     */
    fun showSuccessWithButton(message: String = "") {
        // Unlike showSuccses, there is no runOnUiThread here, so callers must already be on the UI
        // thread.
        val dialog = PrettyDialog(this)
            .setIcon(R.drawable.pdlg_icon_info)
            .setIconTint(R.color.rega)
            .setAnimationEnabled(true)
        val buttonClickListener = object : PrettyDialogCallback {
            override fun onClick() {
                // Hidden first so afterSuccess runs with the dialog out of the way.
                dialog.hide()
                afterSuccess()
            }
        }
        dialog.setMessage(L.localize(message))
        dialog.addButton(
            L.localize("done"),
            R.color.pdlg_color_white,
            R.color.colorPrimary,
            buttonClickListener
        )
        setupDialogColors(dialog)
        dialog.show()
    }

    /**
     * Placeholder method for actions after a successful operation.
     */
    open fun afterSuccess() {

    }

    /**
     * Applies the current color scheme's backgrounds and text colors to the dialog.
     */
    fun setupDialogColors(alertDialog: PrettyDialog) {
        // Restyling happens only when the dialog's layout has ll_content; otherwise it keeps its
        // default look.
        val llContent: LinearLayout? = alertDialog.findViewById(R.id.ll_content)
        if (llContent != null) {
            val imageResource: Int
            // The when must cover every ColorSchemeType, so a new scheme needs a drawable here.
            imageResource = when (ColorSchemeManager.shared.currentScheme) {
                ColorSchemeType.Dark -> R.drawable.alert_back_dark
                ColorSchemeType.Light -> R.drawable.alert_back_light
            }

            val iconBg: LinearLayout? = alertDialog.findViewById(R.id.ll_icon)

            llContent.setBackgroundResource(ColorsButtons.policyResource())

            iconBg?.setBackgroundResource(R.color.transparent)

            val textColorResId = ColorsButtons.alertTextColorResource()
            alertDialog.setTitleColor(textColorResId)
            alertDialog.setMessageColor(textColorResId)

            val llIcon: View? = alertDialog.findViewById(R.id.ll_icon)
            // ll_icon ends with the scheme drawable, because this later call replaces the
            // transparent background set above.
            llIcon?.setBackgroundResource(imageResource)
        }

    }

    protected fun isTv(): Boolean {
        val uiManager: UiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        // True only for television mode; every other UI mode returns false.
        return uiManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
