/*
 * Base screen for signing in with an email or phone number plus a password, kept in sync with the
 * shared networking state in UserRepository. Text watchers set up by setupView copy the typed
 * values into phoneS, emailS and passwordS. They also switch actionType between Email and Phone
 * and hide whichever identifier field is no longer needed, then recheck validity. From onResume to
 * onPause, changes to UserRepository.isWorkingNow drive updateUIOnNetworking, which shows a
 * progress HUD or reports the outcome. setupView must run before any such change arrives, since
 * the HUD it creates is lateinit.
 */
package vpn.privateme.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.Observable
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputLayout
import com.kaopiz.kprogresshud.KProgressHUD
import com.pawegio.kandroid.textWatcher
import java.util.Locale
import vpn.privateme.R
import vpn.privateme.Utils.ApiConstants
import vpn.privateme.Utils.L
import vpn.privateme.Utils.PhoneUtils
import vpn.privateme.Utils.UserRepository
import vpn.privateme.models.Country
import vpn.privateme.views.ColorsButtons
import vpn.privateme.views.FixedTextInputEditText
import vpn.privateme.views.SignField
import vpn.privateme.views.TutorialViewer

abstract class SignBaseActivity : BaseModalActivity() {

    /**
     * Created in setupView; reading it before that throws, so updateUIOnNetworking depends on
     * setupView having run.
     */
    private lateinit var progressDialog: KProgressHUD
    private lateinit var phoneHint: TutorialViewer

    /**
     * Starts from the device's default locale and is replaced only by a country chosen in
     * CountryPickerActivity.
     */
    protected var country = Country.getCountryByLocale(Locale.getDefault())

    protected var phoneS: String = ""
    protected var emailS: String = ""
    /**
     * Holds the password and its validity; its value is refreshed only inside checkSignButton.
     */
    protected var passwordS = SignField(6)
    /**
     * Selects which identifier checkuserData validates; the phone and email watchers flip it as
     * the user types.
     */
    protected var actionType: SignActionType = SignActionType.Email

    /**
     * Registered in onResume and removed in onPause, so networking changes are ignored while the
     * screen is paused.
     */
    private val netWorkingCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            updateUIOnNetworking()
        }
    }

    override fun setupColors() {
        findViewById<ConstraintLayout>(R.id.main).setBackgroundResource(ColorsButtons.signBgDrawable())
        findViewById<CardView>(R.id.card).setBackgroundResource(ColorsButtons.cardBg())
        val listColor = resources.getColorStateList(ColorsButtons.editStateListColor())
        val simpleText = resources.getColor(ColorsButtons.cellTitleColor())
        findViewById<TextInputLayout>(R.id.emailBlock).defaultHintTextColor = listColor
        findViewById<TextInputLayout>(R.id.passwordBlock).defaultHintTextColor = listColor
        findViewById<FixedTextInputEditText>(R.id.email).setTextColor(simpleText)
        findViewById<EditText>(R.id.phone_number).setTextColor(simpleText)
        findViewById<FixedTextInputEditText>(R.id.password).setTextColor(simpleText)
        findViewById<EditText>(R.id.phone_number).setHintTextColor(listColor)
        findViewById<TextView>(R.id.header).setTextColor(resources.getColor(ColorsButtons.signTitleColor()))
        findViewById<Button>(R.id.signup).setBackgroundResource(ColorsButtons.signButtonSelector())
        findViewById<TextView>(R.id.phone_code).setTextColor(simpleText)
    }

    /**
     * Runs on the UI thread because it touches the dialog and can finish the activity.
     */
    fun updateUIOnNetworking(){
        runOnUiThread {
            // The !! throws if isWorkingNow holds null.
            if (UserRepository.isWorkingNow.get()!!) {
                progressDialog.show()
            } else {
                // When work ends, message takes precedence over error: with both set, only the
                // success dialog appears. With neither set, the screen returns DONE and closes.
                // Exceptions from these calls are swallowed.
                progressDialog.dismiss()
                val error = UserRepository.shared.error
                val message = UserRepository.shared.message
                try {
                    if (message != null) {
                        showSuccessWithButton(L.localize(message))
                    } else if (error == null) {
                        setResult(ActivityResult.DONE.value, null)
                        finish()
                    } else {
                        showError(error)
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }

    override fun setupLocalization() {
        findViewById<TextInputLayout>(R.id.emailBlock).hint = L.localize("Email Hint")
        findViewById<TextView>(R.id.or).text = L.localize("Or")
        findViewById<EditText>(R.id.phone_number).hint = L.localize("Phone Hint")
        findViewById<TextInputLayout>(R.id.passwordBlock).hint = L.localize("Password Hint")
    }

    /**
     * Any other action type yields false, which makes checkSignButton return false.
     */
    fun checkuserData(): Boolean {
        return when (actionType) {
            SignActionType.Email -> Patterns.EMAIL_ADDRESS.matcher(emailS).matches()
            SignActionType.Phone -> PhoneUtils.validateNumber(country.dialCode, phoneS)
            else -> false
        }
    }

    /**
     * This also copies the password text into passwordS, so passwordS.error reflects the
     * current field only after this runs.
     */
    open fun checkSignButton(): Boolean {
        passwordS.value = findViewById<FixedTextInputEditText>(R.id.password).text.toString()
        // The password and the identifier chosen by actionType must both be valid; the watchers
        // and onResume discard this result.
        return passwordS.isValid && checkuserData()
    }

    /**
     * orBlock is also toggled by updateVisibilityPhone, so whichever method runs last decides its
     * visibility.
     */
    fun updateVisibilityEmail(visible: Boolean) {
        if (visible) {
            findViewById<TextInputLayout>(R.id.emailBlock).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.orBlock).visibility = View.VISIBLE
        } else {
            findViewById<TextInputLayout>(R.id.emailBlock).visibility = View.GONE
            findViewById<LinearLayout>(R.id.orBlock).visibility = View.GONE
        }
    }

    fun updateVisibilityPhone(visible: Boolean) {
        if (visible) {
            findViewById<LinearLayout>(R.id.linear).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.orBlock).visibility = View.VISIBLE
            findViewById<View>(R.id.phoneDivider).visibility = View.VISIBLE
            findViewById<View>(R.id.phoneEmptyDivider).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.linear).visibility = View.GONE
            findViewById<LinearLayout>(R.id.orBlock).visibility = View.GONE
            findViewById<View>(R.id.phoneDivider).visibility = View.GONE
            findViewById<View>(R.id.phoneEmptyDivider).visibility = View.GONE
        }
    }

    fun updatePhoneCode() {
        findViewById<TextView>(R.id.phone_code).text = country.dialCode
        // The flag image is fetched asynchronously by Glide from a URL built from the country
        // code.
        Glide.with(this).load(Uri.parse(ApiConstants.imageUrl(country.code))).into(findViewById<ImageView>(R.id.flag))
    }

    protected fun setupView() {

        progressDialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)

        // An error tooltip anchored to the phone field, shown only while a non-empty number fails
        // validation.
        phoneHint = TutorialViewer.error(this, findViewById<EditText>(R.id.phone_number), L.localize("Phone Hint") + " (" + L.localize("Phone not valid") + ")")
        findViewById<TextView>(R.id.phone_code).setOnClickListener {
            // 11: country picker request, handled in onActivityResult
            startActivityForResult(Intent(this, CountryPickerActivity::class.java), 11)
        }
        // For example, typing an invalid number shows the tooltip and keeps the email field
        // visible. A valid number hides email and the separator, and clearing the field returns to
        // Email mode.
        findViewById<EditText>(R.id.phone_number).textWatcher {
            afterTextChanged {
                phoneS = findViewById<EditText>(R.id.phone_number).text.toString()
                if (phoneS.isNotEmpty()) {
                    if(!PhoneUtils.validateNumber(country.dialCode, phoneS)){
                        phoneHint.show()
                        updateVisibilityEmail(true)
                    }else{
                        phoneHint.hide()
                        updateVisibilityEmail(false)
                    }
                    actionType = SignActionType.Phone
                } else {
                    phoneHint.hide()
                    actionType = SignActionType.Email
                    updateVisibilityEmail(true)
                }
                checkSignButton()
            }
        }
        // An invalid or empty email keeps the phone row visible; a valid one hides it. Clearing
        // the email switches to Phone mode even when the phone field is empty as well.
        findViewById<FixedTextInputEditText>(R.id.email).textWatcher {
            afterTextChanged {
                emailS = findViewById<FixedTextInputEditText>(R.id.email).text.toString()
                var title = L.localize("Email Hint")
                if (emailS.isNotEmpty()) {
                    if(!Patterns.EMAIL_ADDRESS.matcher(emailS).matches()) {
                        title = title + " (" + L.localize("Email not valid") + ")"
                        updateVisibilityPhone(true)
                    }else{
                        updateVisibilityPhone(false)
                    }
                    actionType = SignActionType.Email
                    // Clearing the email restores the plain hint through the else branch below.
                    findViewById<TextInputLayout>(R.id.emailBlock).hint = title
                }else{
                    updateVisibilityPhone(true)
                    findViewById<TextInputLayout>(R.id.emailBlock).hint = title
                    actionType = SignActionType.Phone
                }
                checkSignButton()
            }
        }
        findViewById<FixedTextInputEditText>(R.id.password).textWatcher {
            afterTextChanged {
                // Must run first, because it refreshes passwordS, so the error shown next matches
                // the current text.
                checkSignButton()
                findViewById<FixedTextInputEditText>(R.id.password).error = passwordS.error
            }
        }
        findViewById<ImageView>(R.id.close).setOnClickListener {
            // Sets FAIL before leaving so the caller sees a cancelled sign flow.
            setResult(ActivityResult.FAIL.value)
            onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Activity results arrive before onResume, so updatePhoneCode here shows the dial code and
        // flag of a country just picked.
        UserRepository.isWorkingNow.addOnPropertyChangedCallback(netWorkingCallback)
        updatePhoneCode()
        checkSignButton()
    }

    override fun onPause() {
        super.onPause()
        UserRepository.isWorkingNow.removeOnPropertyChangedCallback(netWorkingCallback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            // Only a successful result for the picker request replaces country. An already typed
            // phone number is revalidated against the new dial code only on its next edit.
            country = data?.getSerializableExtra("country") as Country
        }
    }
}
