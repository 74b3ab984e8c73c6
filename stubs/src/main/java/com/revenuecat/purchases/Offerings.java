// Stand-in for the RevenueCat Purchases 4.x SDK (its billing 3.0.2 is not served): billing, not rebuilt.
package com.revenuecat.purchases;

/**
 * Holds only the current offering; the SDK's also has getAll.
 */
public class Offerings {
    private final Offering current;

    Offerings(Offering current) {
        this.current = current;
    }

    public Offering getCurrent() {
        return current;
    }
}
