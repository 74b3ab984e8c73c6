/*
 * The two color schemes, which ColorSchemeManager stores as 0 and 1.
 */
package vpn.privateme.Utils

enum class ColorSchemeType {
    Light,
    Dark
}
