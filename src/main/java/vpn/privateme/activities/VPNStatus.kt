/*
 * VPN connection states with integer codes; fromInt(3) returns Connected and unknown codes give
 * null.
 */
package vpn.privateme.activities

enum class VPNStatus(val value: Int) {
    None(0),
    Disconnected(1),
    Connecting(2),
    Connected(3);

    companion object {
        private val map = values().associateBy(VPNStatus::value)
        fun fromInt(type: Int) = map[type]
    }
}
