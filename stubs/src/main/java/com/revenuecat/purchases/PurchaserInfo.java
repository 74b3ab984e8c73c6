// Stand-in for the RevenueCat Purchases 4.x SDK (its billing 3.0.2 is not served): billing, not rebuilt.
package com.revenuecat.purchases;

/**
 * Has no dates or active subscriptions, unlike the SDK's.
 */
public class PurchaserInfo {
    private final String originalAppUserId;
    private final EntitlementInfos entitlements;

    PurchaserInfo(String originalAppUserId, boolean paid) {
        this.originalAppUserId = originalAppUserId;
        entitlements = new EntitlementInfos(paid);
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }

    public String getOriginalAppUserId() {
        return originalAppUserId;
    }
}
