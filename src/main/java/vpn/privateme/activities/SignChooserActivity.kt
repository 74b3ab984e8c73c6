/*
 * Lets the user choose how to sign in. The choices are the email or phone sign-in and sign-up
 * screens, or a VK, Facebook, Twitter or Google account. Every social route ends in registerMe,
 * which hands a SocialUserModel to UserRepository.shared.socialLogin while a callback on
 * UserRepository.isWorkingNow shows or hides a progress HUD. When that work ends without an error,
 * or when a sign-in, sign-up or verifier screen returns DONE, the activity sets DONE and checkuser
 * either finishes or opens VerifyActivity. The callback is removed in onPause and added again in
 * onResume only while the HUD is showing.
 */
package vpn.privateme.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.Observable

import bz.kakadu.sociallogin.SocialLogin
import bz.kakadu.sociallogin.getLoginResult

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.jaychang.sa.AuthCallback
import com.jaychang.sa.SocialUser
import com.jaychang.sa.facebook.SimpleAuth
import com.kaopiz.kprogresshud.KProgressHUD

import java.util.Random

import vpn.privateme.R
import vpn.privateme.Utils.ColorSchemeManager
import vpn.privateme.Utils.ColorSchemeType
import vpn.privateme.Utils.L
import vpn.privateme.Utils.UserRepository
import vpn.privateme.models.SocialUserModel
import vpn.privateme.views.ColorsButtons

/**
 * Request codes that onActivityResult uses to tell which launched screen or login flow has
 * returned, so they must stay distinct from each other and from verifierRequest.
 */
const val signInRequest: Int = 56565
const val signUpRequest: Int = 56566
const val vkRequest: Int = 33333

const val googleRequest = 44444

class SignChooserActivity : BaseModalActivity() {
    override fun setupLocalization() {
        findViewById<Button>(R.id.signup).text = L.localize("Sign in")
        findViewById<Button>(R.id.signUp).text =
                L.localize("Sign up")
        findViewById<TextView>(R.id.forgot).text = L.localize("First time")
        findViewById<TextView>(R.id.social).text = L.localize("Sign via")
    }

    override fun setupColors() {
        findViewById<ConstraintLayout>(R.id.main).setBackgroundResource(
                ColorsButtons.signBgDrawable()
        )
        findViewById<Button>(R.id.signup).setBackgroundResource(
                ColorsButtons.signButtonColors()
        )
        findViewById<Button>(R.id.signUp).setBackgroundResource(
                ColorsButtons.signButtonColors()
        )
        findViewById<ImageView>(R.id.imageView2).setImageResource(
                when (ColorSchemeManager.shared.currentScheme) {
                    ColorSchemeType.Light -> R.drawable.logo_text
                    ColorSchemeType.Dark -> R.drawable.ikonka_dark
                }
        )

    }

    /**
     * Provider tag ("fb" or "twt") set by the Facebook and Twitter buttons just before their login
     * starts and read by socialCallback on success, so it has to be set before each connect call.
     */
    var from: String = ""

    val gso: GoogleSignInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build()

    lateinit var mGoogleSignInClient: GoogleSignInClient
    private lateinit var progressDialog: KProgressHUD
    /**
     * Shared by the Facebook and Twitter logins: a cancel is only logged, an error is shown, and a
     * success with a null user does nothing.
     */
    val socialCallback = object : AuthCallback {
        override fun onCancel() {
            Log.d("TAG", "Canceled")
        }

        override fun onError(error: Throwable?) {
            Log.d("TAG", error?.message ?: "")
            showError(error?.message ?: "")
        }

        override fun onSuccess(socialUser: SocialUser?) {
            socialUser?.let {
                registerMe(
                        SocialUserModel(
                                userId = it.userId,
                                type = from,
                                name = it.fullName,
                                email = it.email
                        )
                )
            }
        }
    }

    /**
     * Runs on the UI thread because the property callback may fire from another thread. While
     * isWorkingNow is true the HUD is shown. Once it is false the HUD is dismissed and the
     * repository error decides the outcome: with no error the activity reports DONE and runs
     * checkuser, otherwise the error is shown. The !! throws if isWorkingNow holds null.
     */
    fun updateUIOnNetworking() {
        runOnUiThread {
            if (UserRepository.isWorkingNow.get()!!) {
                progressDialog.show()
            } else {
                progressDialog.dismiss()
                val error = UserRepository.shared.error
                if (error == null) {
                    setResult(ActivityResult.DONE.value, null)
                    checkuser()
                } else
                    showError(error)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops HUD and navigation changes while the screen is hidden; onResume catches up on any
        // login that finished in the meantime.
        UserRepository.isWorkingNow.removeOnPropertyChangedCallback(callback)
    }

    override fun onResume() {
        super.onResume()
        // A social login still in progress is followed again; one that ended while paused is
        // handled now.
        if (progressDialog.isShowing) {
            UserRepository.isWorkingNow.addOnPropertyChangedCallback(callback)
            if (UserRepository.isWorkingNow.get() == false) updateUIOnNetworking()
        }
    }

    /**
     * Must be the same instance in every add and remove call, otherwise onPause would leave a
     * stale listener attached.
     */
    private val callback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            updateUIOnNetworking()
        }
    }
    /**
     * A verified user closes the screen. A user who is not yet verified is sent to VerifyActivity,
     * whose DONE result returns through verifierRequest and calls this again. With neither, the
     * screen stays open.
     */
    fun checkuser() {
        if (UserRepository.user.isVerifiedUser())
             finish()
        else if (UserRepository.user.isUser())
            startActivityForResult(Intent(this, VerifyActivity::class.java), verifierRequest)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_chooser)

        val googleSignInClient = GoogleSignIn.getClient(this, gso)
        // Not cancellable, so the user cannot dismiss the spinner while a social login is still
        // running.
        progressDialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)


        findViewById<Button>(R.id.signup).setOnClickListener {
            findViewById<Button>(R.id.signup).isEnabled = false
            val intent = Intent(this, SignInActivity::class.java)
            startActivityForResult(intent, signInRequest)

            // Re-enable the button shortly after to guard against double taps
            Handler().postDelayed({
                runOnUiThread {
                    findViewById<Button>(R.id.signup).isEnabled = true
                }
            }, 400)

        }

        findViewById<Button>(R.id.signUp).setOnClickListener {
            findViewById<Button>(R.id.signUp).isEnabled = false
            val intent = Intent(this, SignUpActivity::class.java)
            startActivityForResult(intent, signUpRequest)
            // Same 400 ms double-tap guard as the sign-in button.
            Handler().postDelayed({
                runOnUiThread {
                    findViewById<Button>(R.id.signUp).isEnabled = true
                }
            }, 400)


        }


        findViewById<ImageView>(R.id.close).setOnClickListener {
            // FAIL is set before going back so the caller sees that no sign-in happened.
            setResult(ActivityResult.FAIL.value)
            onBackPressed()
        }


        findViewById<ImageView>(R.id.vk).setOnClickListener {
            startActivityForResult(
                    SocialLogin.loginIntent(this, SocialLogin.LoginType.VK),
                    vkRequest
            )
        }

        findViewById<ImageView>(R.id.facebook).setOnClickListener {
            from = "fb"
            SimpleAuth.connectFacebook(emptyList(), socialCallback)
        }

        findViewById<ImageView>(R.id.twitter).setOnClickListener {
            from = "twt"
            com.jaychang.sa.twitter.SimpleAuth.connectTwitter(socialCallback)
        }

        findViewById<ImageView>(R.id.google).setOnClickListener {
            val signInIntent: Intent = googleSignInClient.signInIntent
            startActivityForResult(signInIntent, googleRequest)
        }
    }

    /**
     * The work is posted onto a view's message queue on the UI thread, and the callback is
     * attached before socialLogin starts. This order lets the first isWorkingNow change show the
     * HUD, which onResume later relies on.
     */
    fun registerMe(model: SocialUserModel) {
        runOnUiThread {
            findViewById<ImageView>(R.id.facebook).post {
                UserRepository.isWorkingNow.addOnPropertyChangedCallback(callback)
                UserRepository.shared.socialLogin(model)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Only a DONE result acts; any other result from these screens leaves the chooser open
            // for another attempt.
            signUpRequest, signInRequest, verifierRequest -> {
                if (resultCode == ActivityResult.DONE.value) {
                    setResult(ActivityResult.DONE.value, null)
                    checkuser()
                }
            }
            googleRequest -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleResult(task)

            }
            vkRequest -> {
                val result = data?.getLoginResult()
                if (result != null && result.isSuccess) {
                    Log.d("TAG", result.toString())

                    // The name is built from whatever names the result holds. First "Ann" and last
                    // "Lee" gives "Ann Lee", and first "Ann" alone gives "Ann". With no first name
                    // the result is "vkAnonym", even when a last name exists.
                    val name = result.firstName?.let {
                        it + (result.lastName?.let { " $it" } ?: "")
                    } ?: "vkAnonym"
                    // A missing email is sent as an empty string, while a missing id makes the !!
                    // below throw.
                    val email = result.email ?: ""

                    registerMe(
                            SocialUserModel(
                                    userId = result.id!!,
                                    type = "vk",
                                    name = name,
                                    email = email

                            )
                    )
                }

            }
        }
    }

    /**
     * getResult throws ApiException for a failed or cancelled Google sign-in, and the catch shows
     * that as a toast. When the account has no id, the text form of a new Random object is used
     * instead, which differs on every call.
     */
    private fun handleResult(completedTask: Task<GoogleSignInAccount>) {
        try {

            val account = completedTask.getResult(ApiException::class.java)

            if (account != null) {

                registerMe(
                        SocialUserModel(
                                userId = account.id ?: ("" + Random()),
                                type = "google",
                                name = account.displayName ?: "",
                                email = account.email ?: ""
                        )
                )


            }
        } catch (exception: Exception) {
            Toast.makeText(this, exception.toString(), Toast.LENGTH_LONG).show()

        }
    }
}
