/*
 * One profile menu row; an icon of 0, the default, marks the row as a separator.
 */
package vpn.privateme.Utils

class ProfileListObject(var icon: Int = 0, var text: String = "", var action: ProfileAction = ProfileAction.None)
{
    fun isSeparator(): Boolean { return icon == 0 }
}
