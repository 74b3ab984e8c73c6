// Stand-in for the RevenueCat Purchases 4.x SDK (its billing 3.0.2 is not served): billing, not rebuilt.
package com.revenuecat.purchases.interfaces;

import com.android.billingclient.api.Purchase;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.PurchasesError;

public interface MakePurchaseListener {
    void onCompleted(Purchase purchase, PurchaserInfo purchaserInfo);

    void onError(PurchasesError error, boolean userCancelled);
}
