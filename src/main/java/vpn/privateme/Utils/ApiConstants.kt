/*
 * Builds backend URLs by appending fixed paths to base_url. Each ApiConstants entry maps to one
 * endpoint string, and there are separate builders for flag images keyed by country code and for
 * news images that come from a path the server supplies.
 */
package vpn.privateme.Utils

import vpn.privateme.models.Server

val base_url = "https://backend.example/"

enum class ApiConstants
{
    ServerAll,
    ProfileAuth,
    ProfileSocial,
    ProfileRegister,
    ProfileVerify,
    ProfileUpdate,
    Purchase,
    ResendCode,
    ForgotPassword,
    UserDevice,
    News,
    ChangePassword,
    SelectServer,
    ActivateTv,
    ProceedActivation,
    InitToken;

    companion object {

        fun imageUrl(server: Server) : String {
            // The country code is upper-cased and given a .PNG suffix, so country "de" yields
            // base_url + "/assets/DE.PNG".
            return base_url + "/assets/" + server.country.toUpperCase() + ".PNG"
        }

        /**
         * Works like the Server overload but takes a bare code string.
         */
        fun imageUrl(code: String) : String {
            return base_url + "/assets/" + code.toUpperCase() + ".PNG"
        }

        fun newsImageUrl(news: String) : String {
            // The news value is appended unchanged, so it must already be a path under base_url.
            return base_url + news
        }

        fun url(value: ApiConstants): String {

            // The when is an expression over the enum and must be exhaustive, so adding an entry
            // without giving it a path here stops compilation.
            return when(value) {
                ServerAll -> base_url + "/servers/list"
                ProfileAuth -> base_url + "/user/login"
                ProfileRegister -> base_url + "/user/registration"
                ProfileVerify -> base_url + "/user/verify"
                ProfileUpdate -> base_url + "/user/update"
                Purchase -> base_url + "/user/subscribeGoogle"
                ProfileSocial -> base_url + "/user/social"
                ResendCode -> base_url + "/user/resend_verify"
                ForgotPassword -> base_url + "/user/forgot_password"
                UserDevice -> base_url + "/user/device"
                News -> base_url + "/news/all"
                ChangePassword -> base_url + "/password/change_password"
                InitToken -> base_url + "/init"
                SelectServer -> base_url + "/selectserver"
                ActivateTv -> base_url + "/activateTV"
                ProceedActivation -> base_url + "/user/activate"
            }
        }

    }

}
