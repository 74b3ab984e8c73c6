/*
 * Signs in an existing user by email or phone and password on top of SignBaseActivity's fields.
 * Next sends the credentials to UserRepository.shared.authUser, and the forgot label sends the
 * same contact without a password to notifyUser. Only the field matching actionType is filled and
 * the other is sent empty, while phone_code is always sent. A hint pointing at the forgot label
 * appears only until it has been shown once.
 */
package vpn.privateme.activities

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import vpn.privateme.R
import vpn.privateme.Utils.L
import vpn.privateme.Utils.TutorialManager
import vpn.privateme.Utils.UserRepository
import vpn.privateme.models.UserSendModel
import vpn.privateme.views.TutorialViewer

class SignInActivity : SignBaseActivity() {
    override fun setupLocalization() {
        super.setupLocalization()
        findViewById<Button>(R.id.signup).text = L.localize("Next")
        findViewById<TextView>(R.id.header).text = L.localize("Sign in")
        findViewById<TextView>(R.id.forgot).text = L.localize("forgotLabel")
    }

    /**
     * Next follows the base check and the forgot label follows checkuserData, so a recovery
     * request can be possible before a password is entered; the method returns true regardless of
     * either result.
     */
    override fun checkSignButton(): Boolean {
        findViewById<Button>(R.id.signup).isEnabled =
                super.checkSignButton()
        findViewById<TextView>(R.id.forgot).isEnabled = checkuserData()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin)
        setupView()
        findViewById<Button>(R.id.signup).setOnClickListener {
            UserRepository.shared.authUser(
                    UserSendModel(
                        password = passwordS.value,
                        email = if (actionType == SignActionType.Email) emailS else "",
                        phone = if (actionType == SignActionType.Phone) phoneS else "",
                        phone_code = country.dialCode
                    )
            )
        }

        findViewById<TextView>(R.id.forgot).setOnClickListener {
            UserRepository.shared.notifyUser(
                    UserSendModel(
                        email = if (actionType == SignActionType.Email) emailS else "",
                        phone = if (actionType == SignActionType.Phone) phoneS else "",
                        phone_code = country.dialCode
                    )
            )
        }

        showTutorial()
    }

    /**
     * setForgotShown runs right after the hint is shown, so later openings of this screen skip it.
     */
    fun showTutorial() {
        if (!TutorialManager.shared.isForgotShown) {
            com.pawegio.kandroid.runOnUiThread {
                if (this@SignInActivity != null) {
                    TutorialViewer.error(this, findViewById<TextView>(R.id.forgot), L.localize("forgotTutorial")).show()
                    TutorialManager.shared.setForgotShown()
                }
            }
        }
    }
}
