// Stand-in for the RevenueCat Purchases 4.x SDK (its billing 3.0.2 is not served): billing, not rebuilt.
package com.revenuecat.purchases;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no getActive map here, unlike the SDK's.
 */
public class EntitlementInfos {
    private final Map<String, EntitlementInfo> all = new HashMap<>();

    /** A paid purchase unlocks the one entitlement, "paid". */
    EntitlementInfos(boolean paid) {
        if (paid) all.put("paid", new EntitlementInfo(true));
    }

    public EntitlementInfo get(String identifier) {
        return all.get(identifier);
    }

    public Map<String, EntitlementInfo> getAll() {
        return all;
    }
}
