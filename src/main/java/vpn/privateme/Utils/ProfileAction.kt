/*
 * Tells which action a profile menu row triggers; None is the default for separator rows.
 */
package vpn.privateme.Utils

enum class ProfileAction {
    None,
    Settings,
    Purchase,
    Verify,
    Language,
    Support,
    PrivatePolicy,
    LogOut,
    LogIn,
    Version,
    ColorSheme,
    QR

}
