/*
 * Lists the two sign action types, Phone and Email.
 */
package vpn.privateme.activities

enum class SignActionType {
    Phone,
    Email
}
