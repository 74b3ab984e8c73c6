/*
 * Enumerates registration kinds, with None as the first constant at ordinal zero.
 */
package vpn.privateme.models

enum class Register(){
    None,
    Phone,
    Email,
    Fb,
    Twt,
    Google,
    Vk
}
