// Stand-in for the RevenueCat Purchases 4.x SDK (its billing 3.0.2 is not served): billing, not rebuilt.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.PurchasesError;

public interface ReceivePurchaserInfoListener {
    void onReceived(PurchaserInfo purchaserInfo);

    void onError(PurchasesError error);
}
