// Stand-in for the RevenueCat Purchases 4.x SDK (its billing 3.0.2 is not served): billing, not rebuilt.
// Offerings come from billing-catalog.json on the class path; no entitlement is active unless a
// test sets a paid purchase.
package com.revenuecat.purchases;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class Purchases {
    private static Purchases sharedInstance;
    /** Set only by a test: the app user id a purchase is paid for; null answers not paid. */
    public static String paidAppUserId;
    private PurchaserInfo purchaserInfo = new PurchaserInfo(null, false);

    /**
     * Does nothing in this stub; the SDK turns on its debug logging.
     */
    public static void setDebugLogsEnabled(boolean enabled) {
    }

    /**
     * Ignores the context and API key, which the SDK uses to reach its backend.
     */
    public static Purchases configure(Context context, String apiKey) {
        return sharedInstance = new Purchases();
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) throw new IllegalStateException("There is no singleton instance. Make sure you configure Purchases before trying to get the default instance.");
        return sharedInstance;
    }

    public void setAppsflyerID(String appsflyerID) {
    }

    public void syncPurchases() {
    }

    /**
     * Calls back at once with the info held in this object; the SDK gets it from its cache or
     * RevenueCat's servers.
     */
    public void getPurchaserInfo(ReceivePurchaserInfoListener listener) {
        listener.onReceived(purchaserInfo);
    }

    public void restorePurchases(ReceivePurchaserInfoListener listener) {
        listener.onReceived(purchaserInfo);
    }

    public void getOfferings(ReceiveOfferingsListener listener) {
        try (InputStream in = Purchases.class.getResourceAsStream("/billing-catalog.json")) {
            JSONObject catalog = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            JSONArray products = catalog.getJSONArray("products");
            List<Package> packages = new ArrayList<>();
            for (int i = 0; i < products.length(); i++) {
                SkuDetails sku = new SkuDetails(products.getJSONObject(i).toString());
                packages.add(new Package(sku.getSku(), sku));
            }
            listener.onReceived(new Offerings(new Offering(catalog.getString("offering"), packages)));
        } catch (Exception e) {
            listener.onError(new PurchasesError(e.toString()));
        }
    }

    /**
     * Opens no Play billing flow in this stub: the outcome depends only on paidAppUserId.
     */
    public void purchasePackage(Activity activity, Package packageToPurchase, MakePurchaseListener listener) {
        if (paidAppUserId == null) {
            listener.onError(new PurchasesError("Purchase not completed"), true);
            return;
        }
        try {
            Purchase purchase = new Purchase(new JSONObject().put("productId", packageToPurchase.getIdentifier())
                    .put("purchaseToken", paidAppUserId).put("purchaseState", 1).toString(), "");
            purchaserInfo = new PurchaserInfo(paidAppUserId, true);
            listener.onCompleted(purchase, purchaserInfo);
        } catch (Exception e) {
            listener.onError(new PurchasesError(e.toString()), false);
        }
    }
}
