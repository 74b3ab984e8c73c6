/*
 * Runs the account requests (register, forgot password, login, social login, verification, profile
 * edit, purchase) against the API and keeps the resulting user in shared companion state. Most
 * request methods share one delegate, this object. baseRequestSetup raises isWorkingNow and clears
 * error and message. The callback then parses the response, updates user, the device token and
 * resend_date, or stores error, and finally lowers isWorkingNow so observers can read the outcome.
 * activate and subscribe use their own anonymous delegates instead. attachContext must run before
 * any response is parsed or logout is called, because saving goes through the lateinit
 * preferences.
 */
package vpn.privateme.Utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import androidx.databinding.ObservableField
import com.FrameWork.URLRequest.JSON
import com.FrameWork.URLRequest.URLRequest
import org.json.JSONObject
import vpn.privateme.models.PurchaseModel
import vpn.privateme.models.SocialUserModel
import vpn.privateme.models.User
import vpn.privateme.models.UserEditSendModel
import vpn.privateme.models.UserSendModel
import java.util.Date

class UserRepository : URLRequest.URLRequestDelegate {
	companion object {
		val shared = UserRepository()
		/**
		 * Set to the current time whenever a response brings a user that is not verified.
		 */
		var resend_date = Date()
		var user: User = User()
		/**
		 * True from baseRequestSetup until the shared delegate's success or failure callback runs.
		 */
		var isWorkingNow = ObservableField(false)
	}

	/**
	 * error and message hold the outcome of the last shared-delegate request; read them after
	 * isWorkingNow drops back to false.
	 */
	var error: String? = null
	var message:String? = null
	lateinit var preferences: SharedPreferences
	override fun URLRequestSuccessForUrlandResponseData(url: String,
			responseData: String) {
		val json = JSONObject(responseData)
		val status = JSON.getIntegerFromJSON(json, "status")
		// Any status other than 200 takes the error branch, where the first element of errors
		// becomes error.
		if (status == 200) {
			val user_json = JSON.getObjectFromJSON(json, "user")
			val message = JSON.getStringfromJSON(json, "message")
			val deviceToken = JSON.getStringfromJSON(json, "dtoken")
			// A non-empty dtoken replaces whatever token TokenManager had stored.
			if (deviceToken.isNotEmpty()){
				TokenManager.deviceToken  = deviceToken
			}
			// A user object takes precedence: message is kept only when no user is returned.
			if (user_json != null) {
				user = User(user_json)
				user.saveUserToShared(preferences)
				if (!user.isVerifiedUser()) {
					resend_date = Date()
				}
			} else if (message.isNotEmpty()){
				this.message = message
			}
		} else {
			val errors = JSON.getJSONArrayfromJSON(json, "errors")
			this.error = errors[0].toString()
		}
		// Lowered only after error or message is set, so observers reacting to false already see
		// the result.
		isWorkingNow.set(false)
	}

	/**
	 * A transport failure stores the reported text, which may be null.
	 */
	override fun URLRequestFailForUrlwithError(url: String, error: String?) {
		this.error = error
		isWorkingNow.set(false)
	}

	override fun URLRequestProgressForUrlwithValue(url: String?,
			progress: Int) {

	}

	/**
	 * All requests through the shared delegate use this one flag and one error/message pair, so
	 * the response that arrives last leaves its result in them.
	 */
	private fun baseRequestSetup() {
		isWorkingNow.set(true)

		error = null
		message = null

	}
	fun registerUser(model: UserSendModel){
		baseRequestSetup()
		URLRequest(ApiConstants.url(ApiConstants.ProfileRegister), model.registration(),
				this, "POST", true)
	}

	fun notifyUser(model: UserSendModel){
		baseRequestSetup()
		URLRequest(ApiConstants.url(ApiConstants.ForgotPassword),
				model.forgotPassword(),
				this, "POST", true)
	}

	fun authUser(model: UserSendModel) {
		baseRequestSetup()
		URLRequest(ApiConstants.url(ApiConstants.ProfileAuth),
				model.auth(),
				this, "POST", true)
	}

	fun socialLogin(model: SocialUserModel) {
		baseRequestSetup()
		URLRequest(ApiConstants.url(ApiConstants.ProfileSocial),
				model.login(),
				this, "POST", true)
	}

	fun verifyUser(code:String) {
		baseRequestSetup()
		// The code is sent with the foreign_id of the currently loaded user.
		val send = UserSendModel(foreign_id = user.foreign_id, code = code)
		URLRequest(ApiConstants.url(ApiConstants.ProfileVerify),
				send.verify(),
				this, "POST", true)
	}

	fun updateUser(model: UserEditSendModel) {
		baseRequestSetup()
		URLRequest(ApiConstants.url(ApiConstants.ProfileUpdate),
				model.edit(user.foreign_id),
				this, "POST", true)
	}

	fun purchase(model: PurchaseModel) {
		baseRequestSetup()
		URLRequest(ApiConstants.url(ApiConstants.Purchase),
				model.buy(user.token),
				this, "POST", true)
	}

	/**
	 * Sends the TV token without touching isWorkingNow, error or message; on success it replaces
	 * user as the shared callback does and then reloads servers, while failures are only logged.
	 */
	fun activate(){
		URLRequest(ApiConstants.url(ApiConstants.ProceedActivation),
				 "tv=${DeviceManager.tvToken}", object :URLRequest.URLRequestDelegate{
			override fun URLRequestSuccessForUrlandResponseData(url: String, responseData: String) {
				val json = JSONObject(responseData)
				val status = JSON.getIntegerFromJSON(json, "status")
				if (status == 200) {
					val user_json = JSON.getObjectFromJSON(json, "user")
					val deviceToken = JSON.getStringfromJSON(json, "dtoken")
					if (deviceToken.isNotEmpty()){
						TokenManager.deviceToken  = deviceToken
					}
					if (user_json != null) {
						user = User(user_json)
						user.saveUserToShared(preferences)
						if (!user.isVerifiedUser()) {
							resend_date = Date()
						}
						ServersRepository.shared.getServers()
					}
				}
			}

			override fun URLRequestFailForUrlwithError(url: String, error: String?) {
				Log.e("Network", error?:"")
			}

			override fun URLRequestProgressForUrlwithValue(url: String, progress: Int) { }
		}, "POST", true)
	}

	/**
	 * Reports through the callback instead of the shared fields, and does not change isWorkingNow.
	 * On success the callback receives the response's message.
	 */
	fun subscribe(model: PurchaseModel
				  , callback: (isSuccess:Boolean, message: String?) -> Unit) {

		URLRequest(ApiConstants.url(ApiConstants.Purchase),
				model.buy(user.token), object: URLRequest.URLRequestDelegate {
			override fun URLRequestSuccessForUrlandResponseData(url: String,
																responseData: String) {
				val json = JSONObject(responseData)
				val status = JSON.getIntegerFromJSON(json, "status")
				if (status == 200) {
					val user_json = JSON.getObjectFromJSON(json, "user")
					val message = JSON.getStringfromJSON(json, "message")
					val deviceToken = JSON.getStringfromJSON(json, "dtoken")
					if (deviceToken.isNotEmpty()){
						TokenManager.deviceToken  = deviceToken
					}
					if (user_json != null) {
						user = User(user_json)
						user.saveUserToShared(preferences)
						if (!user.isVerifiedUser()) {
							resend_date = Date()
						}
					} else if (message.isNotEmpty()){
						this@UserRepository.message = message
					}
					// The callback gets the response message whether or not a user object came
					// back.
					callback.invoke(true, message)
				} else {
					val errors = JSON.getJSONArrayfromJSON(json, "errors")
					val s = errors[0].toString()
					callback.invoke(false, s)
				}
			}

			override fun URLRequestFailForUrlwithError(url: String, error: String?) {
				// A null error text is replaced by a fixed fallback so the callback always
				// receives text on failure.
				callback.invoke(false, error ?: "Ooops")

			}

			override fun URLRequestProgressForUrlwithValue(url: String, progress: Int) { }
		}, "POST", true)
	}

	fun attachContext(context: Context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context)
		user.loadFormShared(preferences)
	}

	/**
	 * Removes the saved user and then reloads user from preferences so the in-memory object
	 * follows what remains stored.
	 */
	fun logout() {
		user.removeUserToShared(preferences)
		user.loadFormShared(preferences)
	}
}
