/*
 * Two plain states, Resend and Verify, with no attached data.
 */
package vpn.privateme.activities

enum class VerifuActivityStatus {
    Resend, Verify
}
