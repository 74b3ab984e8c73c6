/*
 * Obtains a device token from the server once and keeps it in the default shared preferences.
 * attachContext must run before deviceToken is read or written and before sendInit, since both go
 * through the lateinit preferences. sendInit posts the stored foreign_id only while no token is
 * stored. A successful response stores a non-empty device_token and then asks ServersRepository
 * for servers.
 */
package vpn.privateme.Utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.FrameWork.URLRequest.JSON
import com.FrameWork.URLRequest.URLRequest
import org.json.JSONObject

class TokenManager : URLRequest.URLRequestDelegate {
	companion object {
		private const val propName = "device_token_property"
		val shared = TokenManager()
		var deviceToken: String
		get() {return preferences.getString(propName, "") ?: ""}
		set(value) { preferences.edit().putString(propName, value).apply()}
		private lateinit var preferences: SharedPreferences
		fun attachContext(context: Context){
			preferences = PreferenceManager.getDefaultSharedPreferences(context)
		}
	}
	fun sendInit() {
		// An empty stored value (the getter's default) means no token yet, so a request goes out
		// only then.
		if (deviceToken.isNotEmpty()) return
		val foreign_id = preferences.getString("foreign_id", "")!!
		val extra = "foreign_id=$foreign_id"
		URLRequest(ApiConstants.url(ApiConstants.InitToken), extra, this, "POST", true)
	}

	override fun URLRequestSuccessForUrlandResponseData(url: String,
			responseData: String) {
		val json = JSONObject(responseData)
		val device_token = JSON.getStringfromJSON(json, "device_token")
		// A missing or empty device_token leaves the stored token unchanged and fetches no
		// servers.
		if (device_token?.isNotEmpty() == true) {
			deviceToken = device_token
			ServersRepository.shared.getServers()
		}
	}

	override fun URLRequestFailForUrlwithError(url: String, error: String?) {
	}
	override fun URLRequestProgressForUrlwithValue(url: String?,
			progress: Int) {
	}

	}
