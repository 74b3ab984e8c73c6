package vpn.privateme.models

import com.FrameWork.URLRequest.JSON

import vpn.privateme.Utils.TokenManager

class UserSendModel(
    private var name: String = "",
    private var surname: String = "",
    private var password: String = "",
    private var email: String = "",
    private var phone: String = "",
    private var phone_code: String = "",
    private var foregin: String = "",
    private var code: String = "") {

    /**
     * Only name, surname, code and password are encoded; email, phone, phone_code and foregin go
     * into the query unchanged.
     */
    init {

        name = JSON.encodeValue(name)
        surname = JSON.encodeValue(surname)
        code = JSON.encodeValue(code)
        password = JSON.encodeValue(password)
    }

    /**
     * phone_code loses its first character even when email is used, so "+44" becomes "44". An
     * empty phone_code makes removeRange throw. Each call strips one more character, so use one of
     * registration, auth or notify_2 once per instance.
     */
    fun registration(): String {
            var  res =  ""
            res += "name=$name"
            res += "&surname=$surname"
            res += "&password=$password"
            res += "&"
            // Drops the first character of the stored phone code
            phone_code = phone_code.removeRange(0, 1).toString()

            res +=  if  (email.length > 0) "email=$email" else "phone=$phone&phone_code=$phone_code"
            res += "&dtoken=${TokenManager.deviceToken}"
            return res
    }

    fun auth(): String {
        var  res =  ""
        res += "password=$password"
        res += "&"

        // Same stripping as registration, with the same one-call-per-instance rule.
        phone_code = phone_code.removeRange(0, 1).toString()
        res +=  if  (email.length > 0) "email=$email" else "phone=$phone&phone_code=$phone_code"
        res += "&dtoken=${TokenManager.deviceToken}"
        return res
    }

    fun verify(): String {
        var  res =  ""
        res += "verification_code=$code"
        res += "&foreign_id=$foregin"

        return res
    }


    fun notify_2(): String {
        var  res =  ""

        // Same stripping again; an empty phone_code throws here too.
        phone_code = phone_code.removeRange(0, 1).toString()
        res +=  if  (email.length > 0) "email=$email" else "phone=$phone&phone_code=$phone_code"

        return res
    }



}
