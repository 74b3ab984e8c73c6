/*
 * Shows a spinning image on the splash screen while one-time startup work runs, then opens the
 * main screen. On a fresh start only, it enables Firebase offline persistence, touches
 * FirebaseHelper.shared, sends the token init and picks the UI locale. Navigation happens in
 * setupLocalization: once FirebaseHelper reports loaded, or the process-wide is_Done flag is
 * already set, it waits one second and starts TvContainer on TV devices or TabBarActivity
 * otherwise.
 */
package vpn.privateme.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

import com.google.firebase.database.FirebaseDatabase

import java.util.Locale

import kotlinx.android.synthetic.main.activity_splash.*

import vpn.privateme.R
import vpn.privateme.Utils.FirebaseHelper
import vpn.privateme.Utils.L
import vpn.privateme.Utils.TokenManager

class SplashActivity : BaseActivity() {

    companion object {
        /**
         * Lives in the companion object, so it outlasts this activity for the rest of the process.
         * Once it is true, every later setupLocalization call navigates, even if
         * FirebaseHelper.is_loaded is false.
         */
        var is_Done = false
    }

    var rotate = RotateAnimation(0f, 180f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f)

    override fun setupLocalization() {
        if (FirebaseHelper.is_loaded || is_Done) {
            is_Done = true
            Handler().postDelayed({

                runOnUiThread {
                    if (isTv()) {

                        startActivity(Intent(this, TvContainer::class.java))
                    } else {

                        startActivity(Intent(this, TabBarActivity::class.java))
                    }
                }
            }, 1000)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        // Skipped when the activity is rebuilt from saved state, so after a recreation the image
        // does not spin and the startup work is not repeated.
        if (savedInstanceState == null) {

            rotate.duration = 1000
            rotate.interpolator = LinearInterpolator()
            rotate.repeatCount = Animation.INFINITE

            rounds.startAnimation(rotate)

            try {
                // Firebase throws if persistence is enabled after the database has been used; that
                // exception is swallowed.
                FirebaseDatabase.getInstance().setPersistenceEnabled(true)
            } catch (e: Exception) {
                // persistence can only be enabled before the first database use
            }

            FirebaseHelper.shared // For base Init
            TokenManager.shared.sendInit()
            setupDefaultLoc()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        rounds.clearAnimation()
    }

    /**
     * Uses the locale stored under "locale" if there is one. Otherwise it saves the device
     * language so later launches reuse it. For example, on a German device with nothing stored,
     * "de" is saved and becomes L.currentLocale.
     */
    private fun setupDefaultLoc() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val localeKey = "locale"
        val localeID = preferences.getString(localeKey, null)

        if (localeID != null) {
            L.currentLocale = localeID
        } else {

            val languageCode = Locale.getDefault().language
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(localeKey, languageCode).apply()
            L.currentLocale = languageCode
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }
}
