/*
 * Pairs each of two outcomes with a fixed integer code.
 */
package vpn.privateme.activities

enum class ActivityResult(val value: Int) {
    DONE(666),
    FAIL(1024),
}
