/*
 * Builds an ampersand-joined key=value string from the stored purchase identifiers, a
 * caller-supplied token and a fixed android type.
 */
package vpn.privateme.models

class PurchaseModel(private val purchase_token: String = "",
                    private val purchase_id: String = "",
                    private val transaction_id: String = "") {

    fun buy(token: String) = "purchase_token=$purchase_token&" +
                "purchase_id=$purchase_id" +
                "&token=$token" +
                "&type=android" +
                "&transaction_id=$transaction_id"

}
