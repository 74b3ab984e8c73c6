/*
 * Builds a form-style query for a profile edit. Names and passwords are passed through
 * JSON.encodeValue once, at construction, and the password pair is appended only when is_password
 * is true.
 */
package vpn.privateme.models

import com.FrameWork.URLRequest.JSON

class UserEditSendModel(
    private val is_password: Boolean = false,
    private var name: String = "",
    private var surname: String = "",
    private var cur_password: String = "",
    private var new_password: String = "")
{


    init {

        name = JSON.encodeValue(name)
        surname = JSON.encodeValue(surname)
        cur_password = JSON.encodeValue(cur_password)
        new_password = JSON.encodeValue(new_password)
    }

    /**
     * foreign_id is inserted as given, without encoding.
     */
    fun edit(foreign_id: String): String {
        var  res =  ""
        res += "name=$name"
        res += "&surname=$surname"
        res += "&foreign_id=$foreign_id"
        res += if (is_password)  "&password=$cur_password&new_password=$new_password" else ""

        return res
    }

}
