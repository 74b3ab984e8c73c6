/*
 * Actions a drawer row can trigger. None is the default for DrawerListObject.
 */
package vpn.privateme.Utils

enum class DrawerAction {
    None,
    Vpn,
    Language,
    PrivatePolicy,
    LogOut,
    News,
    Purchase
}
