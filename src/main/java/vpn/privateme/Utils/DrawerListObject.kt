/*
 * A drawer row. An icon id of zero marks the row as a separator.
 */
package vpn.privateme.Utils

class DrawerListObject(
    var icon: Int = 0,
    var text: String = "",
    var action: DrawerAction = DrawerAction.None
) {
    val isSeparator: Boolean
        get() {
            return icon == 0
        }
}
