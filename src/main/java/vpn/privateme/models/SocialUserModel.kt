package vpn.privateme.models

import vpn.privateme.Utils.TokenManager

class SocialUserModel(private val userId: String = "", private val type: String = "", private val name: String = "", private val email: String = "") {
    fun login() = "userId=$userId&type=$type&name=$name&email=$email&dtoken=${TokenManager.deviceToken}"

}
