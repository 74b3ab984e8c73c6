/*
 * Builds a login request string for a social account, passing name and email through
 * JSON.encodeValue and appending the device token from TokenManager.
 */
package vpn.privateme.models

import com.FrameWork.URLRequest.JSON
import vpn.privateme.Utils.TokenManager

class SocialUserModel(private val userId: String = "", private val type: String = "", private val name: String = "", private val email: String = "") {
    fun login() = "userId=$userId&type=$type&name=${JSON.encodeValue(name)}&email=${JSON.encodeValue(email)}&dtoken=${TokenManager.deviceToken}"

}
