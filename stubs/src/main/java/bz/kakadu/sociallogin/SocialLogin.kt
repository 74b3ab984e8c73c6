// Stand-in for kakadu android-sociallogin (bz.kakadu.sociallogin, not served): a sign-in service, not
// rebuilt. The login intent reaches no VK app here; only a result a test delivers carries a user.
package bz.kakadu.sociallogin

import android.content.Context
import android.content.Intent
import java.io.Serializable

object SocialLogin {
    enum class LoginType { VK }

    fun loginIntent(context: Context, type: LoginType) = Intent("bz.kakadu.sociallogin.LOGIN").putExtra("type", type.name)
}

class LoginResult(val isSuccess: Boolean, val id: String?, val firstName: String?, val lastName: String?, val email: String?) : Serializable

/** The result a login activity returns under the extra "login_result". */
fun Intent.getLoginResult() = getSerializableExtra("login_result") as? LoginResult
