/*
 * Fetches the server list for this device and publishes it through observable companion fields.
 * getServers posts the device token and device name, but only when a token exists. On status 200
 * the success path sets the optimal server, copies expiry onto the user and replaces serverList.
 * Any other status stores the errors and clears both the list and the optimal server, and either
 * path then sets isWorkingNow to false. A transport failure instead schedules getServers again 5 s
 * later on the main looper, so isWorkingNow stays true.
 */
package vpn.privateme.Utils

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableField
import com.FrameWork.URLRequest.JSON
import com.FrameWork.URLRequest.URLRequest
import org.json.JSONObject
import vpn.privateme.models.Server

class ServersRepository: URLRequest.URLRequestDelegate {

    companion object {
        val shared = ServersRepository()

        var isWorkingNow: ObservableField<Boolean> = ObservableField<Boolean>(false)
        var optimalServer: ObservableField<Server> = ObservableField<Server>()
        var serverList = ObservableArrayList<Server>()

    }

    var error: String? = null

    override fun URLRequestSuccessForUrlandResponseData(url: String, data: String) {

        val jsonResult = JSONObject(data)
        val status = JSON.getIntegerFromJSON(jsonResult,"status")
        if (status == 200)
        {
            val optimal = JSON.getObjectFromJSON(jsonResult,"optimal")
            optimalServer.set(Server(optimal))

            val serversJSON = JSON.getJSONArrayfromJSON(jsonResult,"servers")
            // optString returns an empty string rather than null for a missing key, so expiry is
            // then set to "".
            val expiry = jsonResult.optString("expiry")
            if (expiry != null)
            {
                UserRepository.user.expiry = expiry
            }
            // When no servers array is returned, the previous serverList stays as it was.
            if (serversJSON != null) {
                // The servers are collected first, so serverList changes only through one
                // removeAll and one addAll.
                var servarray = ArrayList<Server>()
                // For an empty array the range 0..-1 is empty, so serverList ends up cleared.
                for (i in 0..serversJSON.length() - 1) {
                    val server = JSON.getObjectFromJSON(serversJSON,i)
                    servarray.add(Server(server))
                }
                serverList.removeAll(serverList)
                serverList.addAll(servarray)
            }
        }
        else
        {
            error = JSON.getJSONArrayfromJSON(jsonResult,"errors").toString()
            serverList.removeAll(serverList)
            optimalServer.set(null)
        }
        isWorkingNow.set(false)
    }

    /**
     * A failed request is retried by starting the whole fetch again, 5 s later.
     */
    override fun URLRequestFailForUrlwithError(url: String, error: String) {
        Handler(Looper.getMainLooper()).postDelayed({ getServers() }, 5000)
    }

    override fun URLRequestProgressForUrlwithValue(url: String, value: Int) {

    }

    fun getServers() {
        // With no device token nothing is sent, and isWorkingNow is not touched.
        if (TokenManager.deviceToken.length > 0) {
            isWorkingNow.set(true)
            URLRequest(ApiConstants.url(ApiConstants.ServerAll),"type=android&token=" + TokenManager.deviceToken + "&device_type=android&device_name=" + getDeviceName(), this, "POST", true)
        }
    }

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The check is case-sensitive. Manufacturer "Google" with model "Google Pixel" gives
        // "Google Pixel", while manufacturer "samsung" with model "SM-G991B" gives "Samsung
        // SM-G991B".
        if (model.startsWith(manufacturer)) {
            return model.capitalize()
        } else {
            return manufacturer.capitalize() + " " + model
        }
    }
}
