/*
 * Presents a code-entry screen whose one button either submits a valid code for verification or
 * requests a new code, with a countdown that blocks repeated requests. The code comes from typing
 * or from the opening link, and each change re-runs setupButton to choose Verify or Resend. From
 * onResume to onPause the screen watches UserRepository.isWorkingNow: a spinner shows while work
 * runs, and when it stops the screen finishes with DONE if no error is stored, otherwise it shows
 * the error. A Timer started in onResume and cancelled in onPause ticks secondsLeft down once per
 * second.
 */
package vpn.privateme.activities

import android.annotation.SuppressLint
import android.os.Bundle

import androidx.databinding.Observable

import com.kaopiz.kprogresshud.KProgressHUD
import com.pawegio.kandroid.runOnUiThread
import com.pawegio.kandroid.textWatcher

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_verify.*

import vpn.privateme.R
import vpn.privateme.Utils.L
import vpn.privateme.Utils.ResendCodeManager
import vpn.privateme.Utils.TutorialManager
import vpn.privateme.Utils.UserRepository
import vpn.privateme.views.ColorsButtons
import vpn.privateme.views.SignField
import vpn.privateme.views.TutorialViewer

class VerifyActivity : BaseModalActivity() {

    /**
     * Holds the entered code; setupButton reads its isValid and error to pick the button mode and
     * the field error.
     */
    private var codeS = SignField(6, false, true)
    private var current_status = VerifuActivityStatus.Resend
    /**
     * Registered in onResume and removed in onPause, so working-state changes only reach a visible
     * screen.
     */
    private val netWorkingCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            updateUIOnNetworking()
        }
    }

    override fun setupColors() {
        main.setBackgroundResource(ColorsButtons.signBgDrawable())
        card.setBackgroundResource(ColorsButtons.cardBg())

        val stateList = resources.getColorStateList(ColorsButtons.editStateListColor())
        val color = resources.getColor(ColorsButtons.cellTitleColor())

        codeBlock.setDefaultHintTextColor(stateList)

        code.setTextColor(color)

        verText.setTextColor(resources.getColor(ColorsButtons.signTitleColor()))
        verify.setBackgroundResource(ColorsButtons.signButtonSelector())
    }

    fun updateUIOnNetworking() {
        // Returns early when the layout's views are not available.
        if (codeBlock == null) {
            return
        }
        this.runOnUiThread {
            // The !! throws if isWorkingNow holds null.
            if (UserRepository.isWorkingNow.get()!!) {
                progressDialog.show()
            } else {
                progressDialog.dismiss()
                val error = UserRepository.shared.error
                if (error == null) {
                    this.setResult(ActivityResult.DONE.value, null)
                    this.finish()
                } else {
                    showError(error)
                }
            }
        }
    }

    override fun setupLocalization() {
        codeBlock.hint = L.localize("Code Hint")
        descriptor.text = L.localize("Code text") + " " + UserRepository.user.getContact()
        verText.text = L.localize("Verify Account")
        verify.text = L.localize("Next")
    }

    override fun onResume() {
        super.onResume()

        if (UserRepository.user.isVerifiedUser()) {
            finish()
        }
        UserRepository.isWorkingNow.addOnPropertyChangedCallback(netWorkingCallback)

        val dataString = intent.dataString
        if (dataString != null) {
            // The code arrives as the last path segment of the opened link
            val code = dataString.split("/").last()
            codeS.value = code
            this.code.text!!.clear()
            this.code.text!!.append(code)
        }
        // Time remaining until another code may be requested
        secondsLeft = timer_value - (Date().time - UserRepository.resend_date.time) / 1000
        setupButton()
        setupTimer()
    }

    var timer: Timer = Timer()

    private fun setupTimer() {
        // The old Timer must be cancelled first; otherwise two timers would both decrement
        // secondsLeft, counting down twice as fast.
        timer.cancel()
        timer = Timer()

        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // At zero the task stops counting but keeps running until the timer is cancelled.
                if (secondsLeft > 0) {
                    secondsLeft -= 1
                    this@VerifyActivity.runOnUiThread {
                        setupButton()
                    }
                }
            }
        }, 0, 1000)
    }

    internal fun setupButton() {
        // A valid code always selects Verify, even while a countdown is still running.
        current_status = if (codeS.isValid)
            VerifuActivityStatus.Verify
        else
            VerifuActivityStatus.Resend
        code.error = codeS.error
        verify.isEnabled = true
        if (current_status == VerifuActivityStatus.Verify) {
            verify.text = L.localize("Next")
        } else {
            if (secondsLeft > 0) {
                verify.isEnabled = false
                // Example: 185 seconds left gives "03" and "05", shown as " 03 : 05 ".
                val minutes = (secondsLeft / 60).let {
                    if (it < 10) "0" + it else it.toString() }
                val seconds = (secondsLeft % 60).let {
                    if (it < 10) "0" + it else it.toString() }
                verify.text = " $minutes : $seconds "
            } else {
                verify.text = L.localize("Resend")
            }
        }
    }

    override fun onPause() {
        super.onPause()
        UserRepository.isWorkingNow.removeOnPropertyChangedCallback(netWorkingCallback)
        timer.cancel()
    }

    var timer_value = 60
    var secondsLeft : Long = 0

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify)
        // Users with an email get a 300-second wait between resends; others get 60.
        if (UserRepository.user.email.length > 0) {
            timer_value = 300
        }
        progressDialog = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)

        // Each edit updates codeS before setupButton runs, so the button mode always matches the
        // current text.
        this.code.textWatcher {
            afterTextChanged {
                codeS.value = code.text.toString()
                setupButton()
            }
        }

        close.setOnClickListener {
            this.setResult(ActivityResult.FAIL.value)
            onBackPressed()
        }

        // Acts on the mode chosen by the last setupButton call.
        verify.setOnClickListener {

            if (current_status == VerifuActivityStatus.Verify) {
                UserRepository.shared.verifyUser(codeS.value)
            } else {
                ResendCodeManager.shared.resend()
                // Stores the resend time so onResume can recompute the remaining wait after the
                // screen returns.
                UserRepository.resend_date = Date()
                secondsLeft = timer_value.toLong()
                setupTimer()
            }

        }
        showTutorial()
    }


    fun showTutorial() {
        // Shows the resend tip only once; the flag is set right after the tip is shown.
        if (!TutorialManager.shared.isResendShown) {
            runOnUiThread {
                TutorialViewer.error(this, verify, L.localize("resendTutorial")).show()
                TutorialManager.shared.setResendShown()
            }
        }
    }

    private lateinit var progressDialog: KProgressHUD
}
