/*
 * Keeps device tokens and the user id in default shared preferences and posts device-registration,
 * server-selection and TV-activation requests through URLRequest. The instance acts as the
 * delegate for these requests, and its callbacks only log what comes back. attachContext must run
 * before any member reads preferences. The shared instance is created along with the companion,
 * not in attachContext. updateToken stores the token and then calls update, so registration sends
 * the new value.
 */
package vpn.privateme.Utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import com.FrameWork.URLRequest.URLRequest

import vpn.privateme.models.Server

class DeviceManager : URLRequest.URLRequestDelegate {

    companion object {

        fun attachContext(context: Context) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context)
        }

        private lateinit var preferences : SharedPreferences

        /**
         * device_token_property and dev_token are separate keys. Only dev_token is sent by update
         * and returned by tvToken.
         */
        fun setDeviceToken(value: String) {
            DeviceManager.preferences.edit().putString("device_token_property", value).apply()
        }

        fun getDeviceToken(): String {
            return DeviceManager.preferences.getString("device_token_property", "") ?: ""
        }

        fun updateToken(token: String) {
            DeviceManager.preferences.edit().putString("dev_token", token).apply()

            DeviceManager.shared.update()
        }

        val shared = DeviceManager()

        // Reads always come from the stored device token; the assigned value is only kept in the field
        var tvToken: String = ""
            get() = DeviceManager.preferences.getString("dev_token", "token___") ?: ""

    }

    override fun URLRequestSuccessForUrlandResponseData(url: String?, data: String?) {
        Log.e("DEVICE", data ?: "")
    }

    override fun URLRequestFailForUrlwithError(url: String?, error: String?) {
        Log.e("DEVICE", error ?: "")
    }

    override fun URLRequestProgressForUrlwithValue(url: String?, value: Int) {
        Log.e("DEVICE", value.toString())
    }

    fun update() {
        val prefs = DeviceManager.preferences
        // The !! depends on the non-null defaults: locale falls back to "en" and the token to
        // token___ when nothing is stored.
        val locale = prefs.getString("locale", "en")!!
        val token = prefs.getString("dev_token", "token___")!!
        val user = prefs.getString("foreign_id", "")!!

        // Parameters are joined in form style, e.g. locale=en&token=abc&user=42.
        var params = "locale=$locale&token=$token"

        // The user field is added only after a non-empty foreign_id has been stored.
        if (user.isNotEmpty()) params += "&user=$user"

        URLRequest(
            ApiConstants.url(ApiConstants.UserDevice),
            params,
            this,
            "POST",
            true
        )
    }

    fun connectToServer(server: Server) {
        var params = "server=${server.country}"

        // The user token is attached only for licensed users, so other users send just the
        // country.
        if (UserRepository.user.isLicensed()) {
            params += "&us_tok=${UserRepository.user.token}"
        }

        URLRequest(
            ApiConstants.url(ApiConstants.SelectServer),
            params,
            this,
            "POST",
            true
        )
    }

    fun activateTv(tvToken: String) {
        // Pairs the given TV token with the current user's foreign_id.
        val params = "user=${UserRepository.user.foreign_id}&tv=$tvToken"

        URLRequest(
            ApiConstants.url(ApiConstants.ActivateTv),
            params,
            this,
            "POST",
            true
        )
    }

}
