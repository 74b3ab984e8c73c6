/*
 * Holds one user's profile, filled from a JSON object or from SharedPreferences and written back
 * to SharedPreferences under the same key names. Every string field defaults to empty. Each load
 * path sets registred_by first and then maps it to the Register value in from. The expiry string
 * is read as a UTC date-time and shown as a local day, and it feeds both the profile text and the
 * licence check.
 */
package vpn.privateme.models

import android.content.SharedPreferences

import com.FrameWork.URLRequest.JSON

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

import vpn.privateme.Utils.L

class User {

    var surname: String = ""
    var name: String = ""
    var email: String = ""
    var phone: String = ""
    var phone_code: String = ""
    var social: String = ""
    var token: String = ""
    var foreign_id: String = ""
    var expiry: String = ""
    var registred_by: String = ""
    var from: Register = Register.None

    /**
     * Dates are shown as day.month.year in the device's default time zone, which the init block
     * sets. An expiry at 23:30 UTC therefore shows as the next day in any zone at least one hour
     * ahead of UTC.
     */
    private val out_formatter = SimpleDateFormat("dd.MM.yyyy", Locale(L.currentLocale))
    private val in_formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale(L.currentLocale))
    init {
        // Expiry strings carry no zone, so they are parsed as UTC to match the output conversion
        // above.
        in_formatter.timeZone = TimeZone.getTimeZone("UTC")

        out_formatter.timeZone = TimeZone.getDefault()
    }

    constructor() { }
    /**
     * calculateRegister must run after registred_by is assigned, or from would stay Register.None.
     */
    constructor(jsonObject: JSONObject) {
        surname = JSON.getStringfromJSON(jsonObject, "surname")
        name = JSON.getStringfromJSON(jsonObject, "name")
        phone = JSON.getStringfromJSON(jsonObject, "phone")
        phone_code = JSON.getStringfromJSON(jsonObject, "phone_code")
        email = JSON.getStringfromJSON(jsonObject, "email")
        token = JSON.getStringfromJSON(jsonObject, "token")
        foreign_id = JSON.getStringfromJSON(jsonObject, "foreign_id")
        expiry = JSON.getStringfromJSON(jsonObject, "expiry")
        registred_by = JSON.getStringfromJSON(jsonObject, "registred_by")

        calculateRegister()
    }


    /**
     * The result is the name line, a newline, and then the localized expiry line. getInfo always
     * returns at least a single space, so the newline is added even when both names are empty.
     */
    fun expiry_profile(): String {
        var  res =  ""
        res += getInfo()

        if  (res.length > 0)
            res +="\n"

        if  (expiry.length > 0) {
            var date: Date
            try {
                date = in_formatter.parse(expiry)
            } catch (e: Exception) {
                // An unparsable expiry falls back to the current date
                date = Date()
            }

            res += L.localize("Expiry on") + " " + out_formatter.format(date)
        }

        return res
    }

    fun getInfo(): String {
        return "$name $surname"
    }

    /**
     * Email wins over phone. A phone_code of "44" and a phone of "7700" give "+447700", and if
     * both email and phone are empty the result is an empty string.
     */
    fun getContact(): String {
        var  res =  ""
        if  (email.length > 0) {
            res += email
        } else if (phone.length > 0) {
            res += "+$phone_code$phone"
        }
        return  res
    }

    /**
     * Matching is exact and case-sensitive. An empty or unknown value maps to Register.None.
     */
    private fun calculateRegister() {
        from = when (registred_by) {
            "socialtwt" -> Register.Twt
            "email" -> Register.Email
            "phone" -> Register.Phone
            "socialfb" -> Register.Fb
            "socialgoogle" -> Register.Google
            "socialvk" -> Register.Vk
            else -> Register.None
        }
    }

    override fun toString(): String {
        var  res =  ""

        res += "{\n"
        res += "surname = $surname,\n"
        res += "name = $name,\n"
        res += "email = $email,\n"
        res += "phone = $phone_code,\n"
        res += "phone = $phone,\n"
        res += "social = $social,\n"
        res += "social = $token,\n"
        res += "foreign_id = $foreign_id,\n"
        res += "expiry = $expiry,\n"
        res += "registred_by = $registred_by,\n"
        res += "}\n"

        return res
    }

    /**
     * Having a foreign_id counts as a user, while being verified depends only on a non-empty
     * token.
     */
    fun isUser(): Boolean {
        return  foreign_id.isNotEmpty()
    }

    fun isVerifiedUser(): Boolean {
        return  token.length > 0
    }

    /**
     * The result is true only when expiry parses to a moment strictly after now, and an empty
     * expiry gives false. For an unparsable expiry, the fallback Date is created before the one it
     * is compared with, so after() returns false.
     */
    fun isLicensed(): Boolean {
        if  (expiry.length > 0) {
            var date: Date
            try {
                date = in_formatter.parse(expiry)
            } catch (e: Exception) {
                date = Date()
            }
            return date.after(Date())
        }

        return false
    }

    /**
     * The key names mirror saveUserToShared, and social is neither read here nor saved there.
     */
    fun loadFormShared(pref:  SharedPreferences) {
        name =  pref.getString("name", "")!!
        surname =  pref.getString("surname", "")!!
        phone =  pref.getString("phone", "")!!
        phone_code =  pref.getString("phone_code", "")!!
        email =  pref.getString("email", "")!!
        token =  pref.getString("token", "")!!
        foreign_id =  pref.getString("foreign_id", "")!!
        expiry =  pref.getString("expiry", "")!!
        registred_by =  pref.getString("registred_by", "")!!
        calculateRegister()

    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     */
    fun saveUserToShared(pref: SharedPreferences) {
        val editor = pref.edit()
            editor.putString("name", name)
            editor.putString("surname", surname)
            editor.putString("phone", phone)
            editor.putString("phone_code", phone_code)
            editor.putString("email", email)
            editor.putString("token", token)
            editor.putString("foreign_id", foreign_id)
            editor.putString("expiry", expiry)
            editor.putString("registred_by", registred_by)
            editor.apply()
    }

    /**
     * Every key is overwritten with an empty string rather than removed, so a later loadFormShared
     * yields empty fields and Register.None.
     */
    fun removeUserToShared(pref: SharedPreferences) {
        val editor = pref.edit()
        editor.putString("name", "")
        editor.putString("surname", "")
        editor.putString("phone","")
        editor.putString("phone_code", "")
        editor.putString("email", "")
        editor.putString("token","")
        editor.putString("foreign_id","")
        editor.putString("expiry", "")
        editor.putString("registred_by", "")
        editor.apply()
    }

}
