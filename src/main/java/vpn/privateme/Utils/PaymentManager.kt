/*
 * Loads Adapty paywalls and products once, when `shared` is created. It keeps only the main and
 * banner paywalls and the four "sub" products, sorted by price, with "sub1" as the banner product.
 * When loading finishes it clears `isLoading` and calls `listener.skusGetted()`, so a listener
 * attached after that gets no call and should check `isLoading`. `list()` and `banner()` map the
 * cached products to PaymentModel rows. `purchase` buys either an indexed row or the banner
 * product, then registers the receipt with UserRepository before reporting success.
 */
package vpn.privateme.Utils

import android.app.Activity
import com.adapty.Adapty
import com.adapty.models.PaywallModel
import com.adapty.models.ProductModel
import vpn.privateme.models.PurchaseModel

class PaymentManager {

    private val productID = listOf("sub1", "sub3", "sub6", "sub12")
    private val bannerID = "sub1"

    private var bannerItem: ProductModel? = null

    var isLoading = true
    var listener: PaymentManagerListener? = null
    private var paywals = ArrayList<PaywallModel>()

    private var purchaseItems = listOf<ProductModel>()

    init {
        Adapty.getPaywalls(false) { paywalls, products, state ->
            paywalls?.let { list ->
                for (pw in list) {
                    if (pw.developerId == PaymentManagerPaywall.Main.value || pw.developerId == PaymentManagerPaywall.Banner.value) {
                        paywals.add(pw)
                    }
                }
            }

            products?.let { plist  ->
                val allItems = ArrayList<ProductModel>(plist.filter { pa -> productID.contains(pa.vendorProductId) })
                // Cheapest first; list() rows and purchase indices share this order, so prices
                // 9.99 and 2.99 give 2.99 at index 0.
                allItems.sortBy { it.price }
                purchaseItems = allItems
                bannerItem = purchaseItems.firstOrNull { it.vendorProductId == bannerID }
            }

            isLoading = false
            listener?.skusGetted()
        }
    }

    fun list() : List<PaymentModel> {
        val out = ArrayList<PaymentModel>()
        for (pu in purchaseItems) {
            val period: String

            val introductoryDiscount = pu.introductoryDiscount != null
            val freeTrialPeriod = pu.skuDetails?.freeTrialPeriod

            // Without skuDetails the period is an empty string; the banner row always gets an
            // empty period.
            period = pu.skuDetails?.subscriptionPeriod ?: ""
            out.add(PaymentModel(pu.localizedDescription, pu.price.toString(), pu.currencyCode ?: "", introductoryDiscount, freeTrialPeriod, period))
        }

        return out
    }

    fun banner() : PaymentModel? {
        val pu = bannerItem ?: return null
        return PaymentModel(pu.localizedDescription, pu.price.toString(), pu.currencyCode ?: "", pu.introductoryDiscount != null, pu.skuDetails?.freeTrialPeriod, "")
    }

    fun logPaywall(type: PaymentManagerPaywall) {
        paywals.firstOrNull{ it.developerId == type.value }?.let {
            Adapty.logShowPaywall(it)
        }
    }


    /**
     * `index` is a position in list(); null buys the banner product, and an index outside
     * purchaseItems throws IndexOutOfBoundsException.
     */
    fun purchase(index: Int? = null, activity: Activity, callback: (String?) -> Unit) {
        var item = bannerItem
        index?.let {
            item = purchaseItems[it]
        }
        // When the banner product was not found, the caller gets the "OOps" message and no
        // purchase starts.
        if (item != null) purchaseItem(item!!, activity, callback) else callback("OOps")
    }

    private fun purchaseItem(item: ProductModel, activity: Activity, callback: (String?) -> Unit) {
        // The callback gets null only after UserRepository accepts the receipt; otherwise it gets
        // Adapty's error, the server message, or "OOps" when no receipt came back.
        Adapty.makePurchase(activity, item) { purchaserInfo, receipt, googleValidationResult, product, adaptyError ->
            if (adaptyError != null) {
                callback(adaptyError.localizedMessage)
            } else if (receipt != null) {
                UserRepository.shared.subscribe(PurchaseModel(receipt, product.vendorProductId, "324234")) { isOk, message ->
                    if (isOk) callback(null) else callback(message)
                }
            } else {
                callback("OOps")
            }
        }
    }

    companion object {
        val shared = PaymentManager()
    }
}
