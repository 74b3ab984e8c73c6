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
    private var foreign_id: String = "",
    private var code: String = "") {

    /**
     * Only name, surname, email, code and password are encoded; phone, phone_code and foreign_id go
     * into the query unchanged.
     */
    init {

        name = JSON.encodeValue(name)
        email = JSON.encodeValue(email)
        surname = JSON.encodeValue(surname)
        code = JSON.encodeValue(code)
        password = JSON.encodeValue(password)
    }

    /**
     * phone_code loses its first character even when email is used, so "+44" becomes "44"; an
     * empty phone_code stays empty. Each call strips one more character, so use one of
     * registration, auth or forgotPassword once per instance.
     */
    fun registration(): String {
            var  res =  ""
            res += "name=$name"
            res += "&surname=$surname"
            res += "&password=$password"
            res += "&"
            // Drops the first character of the stored phone code
            phone_code = phone_code.drop(1)

            res +=  if  (email.length > 0) "email=$email" else "phone=$phone&phone_code=$phone_code"
            res += "&dtoken=${TokenManager.deviceToken}"
            return res
    }

    fun auth(): String {
        var  res =  ""
        res += "password=$password"
        res += "&"

        // Same stripping as registration, with the same one-call-per-instance rule.
        phone_code = phone_code.drop(1)
        res +=  if  (email.length > 0) "email=$email" else "phone=$phone&phone_code=$phone_code"
        res += "&dtoken=${TokenManager.deviceToken}"
        return res
    }

    fun verify(): String {
        var  res =  ""
        res += "verification_code=$code"
        res += "&foreign_id=$foreign_id"

        return res
    }


    fun forgotPassword(): String {
        var  res =  ""

        // Same stripping again.
        phone_code = phone_code.drop(1)
        res +=  if  (email.length > 0) "email=$email" else "phone=$phone&phone_code=$phone_code"

        return res
    }



}
