/*
 * Names two banner kinds, Register and Buy, carrying no extra data.
 */
package vpn.privateme.activities

enum class BannerType {
    Register,
    Buy,
}
