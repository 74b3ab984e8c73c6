/*
 * Lets the user set a new password using a token read from the "token" query parameter of the
 * launching intent's data URI, and goes back when that parameter is absent. Watchers on the
 * password and confirmation fields call checkSignButton, which enables the submit button only when
 * passwordS is valid and both texts match. Submitting hands the token and password to
 * ResendCodeManager.shared.changePassword. The outcome arrives through ResendCodeManager's
 * isWorkingNow, error and message, which updateUIOnNetworking turns into a spinner, a success
 * dialog or an error.
 */
package vpn.privateme.activities

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.Observable

import com.google.android.material.textfield.TextInputLayout
import com.kaopiz.kprogresshud.KProgressHUD
import com.pawegio.kandroid.textWatcher

import vpn.privateme.R
import vpn.privateme.Utils.L
import vpn.privateme.Utils.ResendCodeManager
import vpn.privateme.views.ColorsButtons
import vpn.privateme.views.FixedTextInputEditText
import vpn.privateme.views.SignField

class ChangePasswordActivity : BaseActivity() {

    /**
     * Built in onCreate and set non-cancellable, so the spinner cannot be dismissed while a
     * request is running.
     */
    private lateinit var progressDialog: KProgressHUD
    /**
     * Holds the current password text, written by checkSignButton; its isValid gates the button
     * and its error is shown on the password field.
     */
    private var passwordS = SignField(6)
    /**
     * Assigned only when the launching URI carries a token, then sent with every submit.
     */
    lateinit var token: String

    /**
     * True when the confirmation text equals the password text; both watchers recompute it.
     */
    private var isConfirmpasswordValid = false
    /**
     * Reacts to any change of ResendCodeManager.isWorkingNow, and is registered only between
     * onResume and onPause.
     */
    private val netWorkingCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            updateUIOnNetworking()

        }
    }

    override fun setupColors() {
        findViewById<ConstraintLayout>(R.id.main).setBackgroundResource(ColorsButtons.signBgDrawable())
        findViewById<CardView>(R.id.card).setBackgroundResource(ColorsButtons.cardBg())
        val stateList = resources.getColorStateList(ColorsButtons.editStateListColor())
        val color = resources.getColor(ColorsButtons.cellTitleColor())

        findViewById<TextInputLayout>(R.id.confirmPasswordBlock).setDefaultHintTextColor(stateList)
        findViewById<TextInputLayout>(R.id.passwordBlock).setDefaultHintTextColor(stateList)

        findViewById<FixedTextInputEditText>(R.id.confirmPassword).setTextColor(color)
        findViewById<FixedTextInputEditText>(R.id.password).setTextColor(color)

        findViewById<TextView>(R.id.header).setTextColor(resources.getColor(ColorsButtons.signTitleColor()))

        findViewById<Button>(R.id.signup).setBackgroundResource(ColorsButtons.signButtonSelector())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        // Null when the intent has no data URI or the URI has no token parameter.
        val value = intent?.data?.getQueryParameter("token")
        findViewById<ImageView>(R.id.close).setOnClickListener {
            onBackPressed()
        }

        if (value != null) {
            token = value
        } else {
            onBackPressed()
        }
        val signup = findViewById<Button>(R.id.signup)
        // Stays disabled until checkSignButton finds a valid password and a matching
        // confirmation.
        signup.isEnabled = false

        progressDialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)

        // checkSignButton runs first so that passwordS.error describes the text just typed rather
        // than the previous value.
        findViewById<FixedTextInputEditText>(R.id.password).textWatcher {
            afterTextChanged {
                checkSignButton()
                findViewById<FixedTextInputEditText>(R.id.password).error = passwordS.error
            }
        }
        // Nothing is returned here; the result comes back through the netWorkingCallback path.
        signup.setOnClickListener {
            ResendCodeManager.shared.changePassword(token, passwordS.value)
        }

        findViewById<FixedTextInputEditText>(R.id.confirmPassword).textWatcher {
            afterTextChanged {
                // checkSignButton checks the match again when the password changes.
                if (findViewById<FixedTextInputEditText>(R.id.confirmPassword).text.toString() == findViewById<FixedTextInputEditText>(R.id.password).text.toString()) {
                    findViewById<FixedTextInputEditText>(R.id.confirmPassword).error = null
                    isConfirmpasswordValid = true
                } else {
                    findViewById<FixedTextInputEditText>(R.id.confirmPassword).error = L.localize("Not match")
                    isConfirmpasswordValid = false
                }
                checkSignButton()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ResendCodeManager.isWorkingNow.addOnPropertyChangedCallback(netWorkingCallback)
        // A request that finished while the activity was paused left its result here with no
        // callback registered, so it is shown now.
        if (ResendCodeManager.error.isNotEmpty() || ResendCodeManager.message.isNotEmpty()) {
            updateUIOnNetworking()
        }
    }

    override fun onPause() {
        super.onPause()
        ResendCodeManager.isWorkingNow.removeOnPropertyChangedCallback(netWorkingCallback)
    }

    /**
     * Wrapped in runOnUiThread so the callback can trigger it from any thread.
     */
    fun updateUIOnNetworking() {

        runOnUiThread {

            if (ResendCodeManager.isWorkingNow.get()!!) {
                progressDialog.show()

            } else {
                progressDialog.dismiss()

                val error = ResendCodeManager.error
                val msg = ResendCodeManager.message

                // The message wins over the error: with message "Done" and error "Timeout" both
                // set, only the success dialog appears.
                if (msg.isNotEmpty()) {
                    showSuccessWithButton(L.localize(msg))
                } else {
                    showError(error)
                }
                // Both are cleared so the same result is not shown again on the next onResume or
                // callback.
                ResendCodeManager.error = ""
                ResendCodeManager.message = ""
            }
        }
    }

    /**
     * Leaves the screen once the base success handling has run.
     */
    override fun afterSuccess() {
        super.afterSuccess()
        onBackPressed()
    }

    /**
     * Example: password "abc123" with confirmation "abc12" leaves the button disabled however
     * passwordS judges the password.
     */
    private fun checkSignButton() {
        passwordS.value = findViewById<FixedTextInputEditText>(R.id.password).text.toString()
        isConfirmpasswordValid = findViewById<FixedTextInputEditText>(R.id.confirmPassword).text.toString() == passwordS.value
        findViewById<Button>(R.id.signup).isEnabled = passwordS.isValid && isConfirmpasswordValid
    }

    override fun setupLocalization() {
        findViewById<Button>(R.id.signup).text = L.localize("Next")
        findViewById<TextInputLayout>(R.id.confirmPasswordBlock).hint = L.localize("Confirm password Hint")
        findViewById<TextView>(R.id.header).text = L.localize("Change Password")
        findViewById<TextInputLayout>(R.id.passwordBlock).hint = L.localize("New password Hint")
    }

}
