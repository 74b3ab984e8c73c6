// Stand-in for the RevenueCat Purchases 4.x SDK (its billing 3.0.2 is not served): billing, not rebuilt.
package com.revenuecat.purchases;

import com.android.billingclient.api.SkuDetails;

/**
 * Lacks the SDK's packageType and offering fields.
 */
public class Package {
    private final String identifier;
    private final SkuDetails product;

    Package(String identifier, SkuDetails product) {
        this.identifier = identifier;
        this.product = product;
    }

    public String getIdentifier() {
        return identifier;
    }

    public SkuDetails getProduct() {
        return product;
    }
}
