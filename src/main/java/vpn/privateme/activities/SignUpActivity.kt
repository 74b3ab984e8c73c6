/*
 * Extends the shared sign-in screen with name, surname and confirm-password fields for
 * registration. Every edit to any of these fields reruns checkSignButton, which copies the current
 * text into the SignField holders, checks that both passwords match and enables or disables the
 * signup button. Each field's error text is read from its holder only after that check, so it
 * describes the new text. Pressing signup builds a UserSendModel with only the contact channel
 * chosen by actionType and passes it to UserRepository.shared.registerUser.
 */
package vpn.privateme.activities

import android.os.Bundle

import com.pawegio.kandroid.textWatcher

import kotlinx.android.synthetic.main.activity_signup.*

import vpn.privateme.R
import vpn.privateme.Utils.L
import vpn.privateme.Utils.UserRepository
import vpn.privateme.models.UserSendModel
import vpn.privateme.views.ColorsButtons
import vpn.privateme.views.SignField

class SignUpActivity : SignBaseActivity() {

    /**
     * SignField holders whose isValid and error reflect the last string written to value, which
     * only checkSignButton writes.
     */
    private var nameS = SignField(4, true)
    private var surnameS = SignField(4, true)
    private var isConfirmpasswordValid = false

    override fun setupColors() {
        super.setupColors()
        val listColor = resources.getColorStateList(ColorsButtons.editStateListColor())
        val color = resources.getColor(ColorsButtons.cellTitleColor())
        nameBlock.defaultHintTextColor = listColor
        surnameBlock.defaultHintTextColor = listColor
        confirmPasswordBlock.defaultHintTextColor = listColor

        name.setTextColor(color)
        surname.setTextColor(color)
        confirmPassword.setTextColor(color)
    }

    /**
     * Joins the base validation with the name, surname and password-match checks, and applies the
     * result to signup.isEnabled. It returns true whatever the outcome, so callers learn the
     * result only through the button state.
     */
    override fun checkSignButton(): Boolean {
        var isValid = super.checkSignButton()
        nameS.value = name.text.toString()
        surnameS.value = surname.text.toString()
        // A plain string comparison, so two empty fields count as a match and set no error.
        isConfirmpasswordValid = confirmPassword.text.toString() == password.text.toString()
        if (isConfirmpasswordValid){
            confirmPassword.error = null
        }else{
            confirmPassword.error = L.localize("Not match")
        }
        isValid = nameS.isValid && surnameS.isValid && isValid && isConfirmpasswordValid
        signup.isEnabled = isValid
        return true
    }

    override fun setupLocalization() {
        super.setupLocalization()
        nameBlock.hint = L.localize("Name Hint")
        surnameBlock.hint = L.localize("Surname Hint")
        signup.text = L.localize("Next")
        confirmPasswordBlock.hint = L.localize("Confirm password Hint")
        header.text = L.localize("Sign up")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_signup)

        setupView()

        name.textWatcher {
            afterTextChanged {
                checkSignButton()
                // Read after checkSignButton, which stores the new text in nameS first;
                // otherwise the error would describe the previous text.
                name.error =  nameS.error
            }
        }

        surname.textWatcher {
            afterTextChanged {
                checkSignButton()
                surname.error =  surnameS.error
            }
        }

        confirmPassword.textWatcher {
            afterTextChanged {
                checkSignButton()
            }
        }

        signup.setOnClickListener {
            // Only the channel picked by actionType is sent; the other one goes out as an empty
            // string.
            val email = if (actionType == SignActionType.Email) emailS else ""
            val phone = if (actionType == SignActionType.Phone) phoneS else ""
            UserRepository.shared.registerUser(UserSendModel(nameS.value, surnameS.value, passwordS.value, email, phone, country.dialCode))
        }
    }
}
