package vpn.privateme.activities

import android.app.Activity
import android.content.Intent
import vpn.privateme.R

/**
 * Base class for activities that should be displayed as modal views with specific
 * animations when they appear and disappear.
 */
abstract class BaseModalActivity : BaseActivity() {

    companion object {
        /**
         * Applies custom slide-in and slide-out animations to the transition of the activity.
         * This function can be used to set the activity's transition animations explicitly.
         */
        fun overrideTransaction(activity: Activity) {
            // Inside BaseModalActivity, unqualified calls resolve to this companion rather than
            // BaseActivity's.
            activity.overridePendingTransition(
                R.anim.slide_in_top,
                R.anim.slide_out_bottom
            )
        }
    }

    /**
     * Called when an intent is used to start a new activity. Applies custom slide-in and
     * slide-out animations to the activity transition.
     * @param intent The intent used to start the new activity.
     */
    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        overrideTransaction(this)
    }

    /**
     * Called when the activity is about to be finished. Applies custom slide-in and
     * slide-out animations to the activity's finishing transition.
     */
    override fun finish() {
        // Set after finish so the closing animation uses these resources instead of the system
        // default.
        super.finish()
        overrideTransaction(this)
    }
}
