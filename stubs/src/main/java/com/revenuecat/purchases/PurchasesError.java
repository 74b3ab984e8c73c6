// Stand-in for the RevenueCat Purchases 4.x SDK (its billing 3.0.2 is not served): billing, not rebuilt.
package com.revenuecat.purchases;

public class PurchasesError {
    /**
     * Holds only a message; the SDK's error also has a code.
     */
    private final String message;

    PurchasesError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "PurchasesError(message=" + message + ")";
    }
}
