/*
 * Shows a profile screen where the user edits their name and surname and can optionally change
 * their password, then sends the result through UserRepository.shared.updateUser. While
 * UserRepository.isWorkingNow is true, a non-cancellable spinner is shown. When it turns false,
 * the screen shows the repository error, or else reports success and reloads the fields from
 * UserRepository.user. The listener is attached in onResume and detached in onPause, so changes
 * that happen while the screen is paused are not reflected. The password section opens and closes
 * by tapping its header, and the header only appears for Email or Phone registrations.
 */
package vpn.privateme.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.databinding.Observable
import com.google.android.material.textfield.TextInputLayout
import com.kaopiz.kprogresshud.KProgressHUD
import com.pawegio.kandroid.textWatcher
import vpn.privateme.R
import vpn.privateme.Utils.L
import vpn.privateme.Utils.UserRepository
import vpn.privateme.models.Register
import vpn.privateme.models.UserEditSendModel
import vpn.privateme.views.ColorsButtons
import vpn.privateme.views.FixedTextInputEditText
import vpn.privateme.views.SignField

class ProfileActivity : BaseModalActivity() {

    /**
     * Beyond controlling whether the password section is shown, this flag decides whether save
     * runs isValidPass and is sent as the first argument of UserEditSendModel.
     */
    private var isPasswordVisible = false
    private lateinit var progressDialog: KProgressHUD
    /**
     * Both fields are kept in sync with the current and new password inputs by the text watchers
     * set up in onCreate, and isValidPass reads their isValid and error.
     */
    protected var passwordOld = SignField(6)
    protected var passwordNew = SignField(6)

    /**
     * Reacts to any change of isWorkingNow; the sender and propertyId are ignored and the UI is
     * rebuilt from the repository's current state.
     */
    private val netWorkingCallback =  object: Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable, propertyId: Int) =
            updateUIOnNetworking()
    }

    /**
     * Runs on the UI thread because it touches views and the dialog. The !! throws if isWorkingNow
     * holds null. On success, setupLocalization refills name and surname from the repository user,
     * which replaces whatever is in those fields.
     */
    fun updateUIOnNetworking() = runOnUiThread {
        if (UserRepository.isWorkingNow.get()!!)
            progressDialog.show()
        else {
            progressDialog.dismiss()
            UserRepository.shared.error?.let { showError(it) } ?: run {
                showSuccses("saved")
                setupLocalization()
            }
        }
        }

    override fun setupColors() {
        findViewById<RelativeLayout>(R.id.main).setBackgroundColor(resources.getColor(ColorsButtons.profileBgColor(), null))
        findViewById<LinearLayout>(R.id.linear).setBackgroundColor(resources.getColor(ColorsButtons.activeItemBgColor(), null))
        val editStateListColor = resources.getColorStateList(ColorsButtons.editStateListColor())
        val cellTitleColor = resources.getColor(ColorsButtons.cellTitleColor())
        val chevronStateListColor = resources.getColorStateList(ColorsButtons.chevronStateListColor())
        findViewById<TextInputLayout>(R.id.nameBlock).defaultHintTextColor = editStateListColor
        findViewById<TextInputLayout>(R.id.surnameBlock).defaultHintTextColor = editStateListColor
        findViewById<TextInputLayout>(R.id.curPassBlock).defaultHintTextColor = editStateListColor
        findViewById<TextInputLayout>(R.id.newPassBlock).defaultHintTextColor = editStateListColor
        findViewById<TextInputLayout>(R.id.confirmPassBlock).defaultHintTextColor = editStateListColor
        findViewById<FixedTextInputEditText>(R.id.name).setTextColor(cellTitleColor)
        findViewById<FixedTextInputEditText>(R.id.surname).setTextColor(cellTitleColor)
        findViewById<TextView>(R.id.contact_info).setTextColor(cellTitleColor)
        findViewById<FixedTextInputEditText>(R.id.curPass).setTextColor(cellTitleColor)
        findViewById<FixedTextInputEditText>(R.id.confirmPass).setTextColor(cellTitleColor)
        findViewById<FixedTextInputEditText>(R.id.newPass).setTextColor(cellTitleColor)
        findViewById<TextView>(R.id.change_password_label).setTextColor(cellTitleColor)
        findViewById<ImageView>(R.id.password_image).imageTintList = chevronStateListColor
    }

    /**
     * Besides text and hints, this reloads the name and surname fields by clearing them and then
     * appending, so repeated calls replace the contents instead of adding to them.
     */
    override fun setupLocalization() {
        findViewById<TextView>(R.id.titleAct).text = L.localize("Profile Settings")
        val user = UserRepository.user
        findViewById<FixedTextInputEditText>(R.id.name).text!!.clear()
        findViewById<FixedTextInputEditText>(R.id.surname).text!!.clear()
        findViewById<FixedTextInputEditText>(R.id.name).text!!.append(user.name)
        findViewById<FixedTextInputEditText>(R.id.surname).text!!.append(user.surname)
        findViewById<TextInputLayout>(R.id.nameBlock).hint = L.localize("Name Hint")
        findViewById<TextInputLayout>(R.id.surnameBlock).hint = L.localize("Surname Hint")
        findViewById<TextView>(R.id.contact_info).text = user.getContact()
        findViewById<TextInputLayout>(R.id.curPassBlock).hint = L.localize("Current password Hint")
        findViewById<TextInputLayout>(R.id.newPassBlock).hint = L.localize("New password Hint")
        findViewById<TextInputLayout>(R.id.confirmPassBlock).hint = L.localize("Confirm password Hint")
        findViewById<TextView>(R.id.change_password_label).text = L.localize("Change password")
    }

    /**
     * Compares the confirm field against passwordNew.value. For example, new "abcdef" with confirm
     * "abcdeg" gives false and puts "Not match" on the confirm field. That error is only ever set
     * here, never cleared.
     */
    fun isValidPass(): Boolean {
        val isConfirmMatching = findViewById<FixedTextInputEditText>(R.id.confirmPass).text.toString() == passwordNew.value
        if (!isConfirmMatching)
            findViewById<FixedTextInputEditText>(R.id.confirmPass).error = L.localize("Not match")
        // The && short-circuits, so if passwordOld is invalid, passwordNew.isValid is not
        // called.
        val result = passwordOld.isValid && passwordNew.isValid && isConfirmMatching
        // Both errors are written whatever the result, so each field always shows the current
        // SignField.error.
        findViewById<FixedTextInputEditText>(R.id.curPass).error = passwordOld.error
        findViewById<FixedTextInputEditText>(R.id.newPass).error = passwordNew.error
        return result
    }

    override fun onResume() {
        super.onResume()
        // Paired with the removal in onPause, so the activity gets no callbacks while paused and
        // is not registered twice.
        UserRepository.isWorkingNow.addOnPropertyChangedCallback(netWorkingCallback)
    }

    override fun onPause() {
        super.onPause()
        UserRepository.isWorkingNow.removeOnPropertyChangedCallback(netWorkingCallback)
    }

    //region override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // Created before onResume can register the callback, so the lateinit dialog is always
        // initialized when updateUIOnNetworking runs.
        progressDialog = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f)

        findViewById<ImageView>(R.id.close).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.save).setOnClickListener {
            // With the section hidden, no validation runs and the password values are still sent,
            // with the flag set to false.
            if (!isPasswordVisible || isValidPass()) {
                UserRepository.shared.updateUser(
                    UserEditSendModel(isPasswordVisible,
                    findViewById<FixedTextInputEditText>(R.id.name).text.toString(),
                    findViewById<FixedTextInputEditText>(R.id.surname).text.toString(),
                    passwordOld.value,
                    passwordNew.value)
                )
            }
        }

        findViewById<RelativeLayout>(R.id.passwordTextBlock).setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            findViewById<LinearLayout>(R.id.passwordBlock).visibility = if (isPasswordVisible) View.VISIBLE else View.GONE
            findViewById<ImageView>(R.id.password_image).setImageResource(if (isPasswordVisible) R.drawable.chevron_bot else R.drawable.chevron_right)
        }

        // afterTextChanged copies each edit into the matching SignField, so the values sent on
        // save match what is typed.
        findViewById<FixedTextInputEditText>(R.id.curPass).textWatcher { afterTextChanged {
            passwordOld.value = findViewById<FixedTextInputEditText>(R.id.curPass).text.toString() } }
        findViewById<FixedTextInputEditText>(R.id.newPass).textWatcher { afterTextChanged {
            passwordNew.value = findViewById<FixedTextInputEditText>(R.id.newPass).text.toString() } }

        // Evaluated once in onCreate, so a later change to user.from does not update the header's
        // visibility.
        findViewById<RelativeLayout>(R.id.passwordTextBlock).visibility = if (UserRepository.user.from == Register.Email || UserRepository.user.from == Register.Phone) View.VISIBLE else View.GONE
    }
    //endregion
}
