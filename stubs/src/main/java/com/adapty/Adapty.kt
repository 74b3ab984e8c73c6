// Stand-in for the Adapty 1.x SDK (com.adapty, not served): billing, not rebuilt. The catalog comes
// from billing-catalog.json on the class path; a purchase is not paid unless a test sets a receipt.
package com.adapty

import android.app.Activity
import android.content.Context
import com.adapty.models.PaywallModel
import com.adapty.models.ProductModel
import com.android.billingclient.api.SkuDetails
import org.json.JSONObject
import java.math.BigDecimal

class AdaptyError(message: String) : Exception(message)

object Adapty {
    /** Set only by a test: the receipt a purchase answers with; null answers not paid. */
    @JvmStatic
    var purchaseReceipt: String? = null

    @JvmStatic
    fun activate(context: Context, appKey: String, customerUserId: String?) {
    }

    /**
     * Here forceUpdate is ignored and the callback runs before getPaywalls returns, using the
     * class-path catalog, where the Adapty SDK fetches paywalls from its servers.
     */
    fun getPaywalls(forceUpdate: Boolean, callback: (List<PaywallModel>?, List<ProductModel>?, AdaptyError?) -> Unit) {
        val catalog = JSONObject(Adapty::class.java.getResource("/billing-catalog.json")!!.readText())
        val paywalls = catalog.getJSONArray("paywalls").let { a -> (0 until a.length()).map { PaywallModel(a.getString(it)) } }
        val products = catalog.getJSONArray("products").let { a -> (0 until a.length()).map { product(SkuDetails(a.getJSONObject(it).toString())) } }
        callback(paywalls, products, null)
    }

    private fun product(sku: SkuDetails) = ProductModel(sku.sku, BigDecimal(sku.priceAmountMicros).divide(BigDecimal(1_000_000)),
        sku.priceCurrencyCode, sku.description, sku.introductoryPrice.ifEmpty { null }, sku)

    fun logShowPaywall(paywall: PaywallModel) {
    }

    fun makePurchase(activity: Activity, product: ProductModel,
                     callback: (purchaserInfo: Any?, receipt: String?, googleValidationResult: Any?, product: ProductModel, error: AdaptyError?) -> Unit) {
        val receipt = purchaseReceipt
        callback(null, receipt, null, product, if (receipt == null) AdaptyError("Purchase not completed") else null)
    }
}
