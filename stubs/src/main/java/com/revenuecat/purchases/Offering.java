// Stand-in for the RevenueCat Purchases 4.x SDK (its billing 3.0.2 is not served): billing, not rebuilt.
package com.revenuecat.purchases;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Has no serverDescription or typed lookups such as getMonthly, unlike the SDK.
 */
public class Offering {
    private final String identifier;
    private final List<Package> availablePackages;

    Offering(String identifier, List<Package> availablePackages) {
        this.identifier = identifier;
        this.availablePackages = availablePackages;
    }

    public List<Package> getAvailablePackages() {
        return availablePackages;
    }

    public Package getPackage(String identifier) {
        for (Package p : availablePackages) if (p.getIdentifier().equals(identifier)) return p;
        throw new NoSuchElementException("No package " + identifier + " in offering " + this.identifier);
    }
}
