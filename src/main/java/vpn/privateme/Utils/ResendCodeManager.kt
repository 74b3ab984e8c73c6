/*
 * Sends resend-code and change-password requests and keeps the outcome in shared companion state.
 * Each request method sets isWorkingNow to true and clears message and error, then issues a POST
 * with this object as delegate. On success, status 200 stores the server message and any other
 * status stores the first error. Both callbacks reset isWorkingNow to signal that a result is
 * ready, and overlapping requests share these fields.
 */
package vpn.privateme.Utils

import androidx.databinding.ObservableField
import com.FrameWork.URLRequest.JSON
import com.FrameWork.URLRequest.URLRequest
import org.json.JSONObject

class ResendCodeManager: URLRequest.URLRequestDelegate {

    companion object {
        val shared = ResendCodeManager()
        var isWorkingNow: ObservableField<Boolean> = ObservableField<Boolean>(false)
        var message: String = ""
        var error: String = ""
    }


    override fun URLRequestSuccessForUrlandResponseData(url: String, data: String) {
        val jsonResult = JSONObject(data)
        val status = JSON.getIntegerFromJSON(jsonResult,"status")
        if (status == 200)
        {
            message = JSON.getStringfromJSON(jsonResult,"message")
        }
        else
        {
            // Only the first entry of the errors array is kept.
            error = JSON.getJSONArrayfromJSON(jsonResult,"errors").get(0).toString()
        }
        isWorkingNow.set(false)
    }

    override fun URLRequestFailForUrlwithError(url: String, error: String) {
        // The qualified name is needed because the parameter error shadows the companion field.
        ResendCodeManager.error = error
        isWorkingNow.set(false)
    }

    override fun URLRequestProgressForUrlwithValue(url: String, value: Int) {

    }


    fun resend() {
        isWorkingNow.set(true)
        message = ""
        error = ""
        URLRequest(ApiConstants.url(ApiConstants.ResendCode),"foreign_id=" + UserRepository.user.foreign_id,this, "POST",true)
    }

    fun changePassword(token: String, password: String) {
        isWorkingNow.set(true)
        message = ""
        error = ""
        // The same encoded password is sent as both password and confirm_password.
        URLRequest(ApiConstants.url(ApiConstants.ChangePassword),"token=" + token + "&password=" + JSON.encodeValue(password) + "&confirm_password=" + JSON.encodeValue(password), this, "POST", true)
    }

}
