// Stand-in for the Adapty 1.x SDK's ProductModel (billing, not rebuilt).
package com.adapty.models

import com.android.billingclient.api.SkuDetails
import java.math.BigDecimal

class ProductModel(val vendorProductId: String, val price: BigDecimal, val currencyCode: String?, val localizedDescription: String,
                   val introductoryDiscount: String?, val skuDetails: SkuDetails?)
