/*
 * Ranks ping quality from PING_1, the slowest, up to PING_5, under 100.
 */
package vpn.privateme.models

enum class ServerPing {
    PING_NO,
    PING_1,
    PING_2,
    PING_3,
    PING_4,
    PING_5
}
