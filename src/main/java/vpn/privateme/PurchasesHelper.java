/*
 * Wraps the Purchases subscription library in static helpers that report through simple callbacks.
 * initialize must run first, because every other method uses the shared Purchases instance.
 * Entitlement checks look for one named paid. An active paid entitlement yields the purchaser's
 * original app user id, which MainActivity uses as the account identity; anything else yields
 * null. getIAPProducts turns the current offering's packages into Product objects whose titles
 * carry the price and any free trial.
 */
package vpn.privateme;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.util.ArrayList;
import java.util.List;

public class PurchasesHelper {

    /**
     * When false, MainActivity's login() skips the entitlement check entirely.
     */
    public static final boolean IAPEnabled = true;

    private static final String RC_DEV_KEY = "REVENUECAT_API_KEY";


    public static void initialize(Context applicationContext) {
        // Debug logging is turned on unconditionally.
        Purchases.setDebugLogsEnabled(true);

        // Must run before any getSharedInstance call below.
        Purchases.configure(applicationContext, RC_DEV_KEY);
    }

    public static void setAppsFlyerId(String appsFlyerId) {
        Purchases.getSharedInstance().setAppsflyerID(appsFlyerId);
    }

    public interface LoginCallback {
        void onComplete(String data);
    }

    /**
     * First restores purchases from the store account, then reads purchaser info again. It reports
     * the original app user id only if the paid entitlement exists and is active. If either step
     * fails, it logs the error and reports null, so the callback fires once in every case.
     */
    public static void getIAPData(LoginCallback loginCallback) {
        Purchases.getSharedInstance().restorePurchases(new ReceivePurchaserInfoListener() {
            @Override
            public void onReceived(PurchaserInfo purchaserInfo) {
                Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
                    @Override
                    public void onReceived(PurchaserInfo purchaserInfo) {
                        // A missing entitlement and an inactive one both give null.
                        EntitlementInfo entitlement = purchaserInfo.getEntitlements().get("paid");
                        if (entitlement == null)
                            loginCallback.onComplete(null);
                        else if (entitlement.isActive()) {
                            loginCallback.onComplete(purchaserInfo.getOriginalAppUserId());
                        } else {
                            loginCallback.onComplete(null);
                        }
                    }

                    @Override
                    public void onError(PurchasesError error) {
                        Log.e("BILLING", error.toString());
                        loginCallback.onComplete(null);
                    }
                });
            }

            @Override
            public void onError(PurchasesError error) {
                Log.e("BILLING", error.toString());
                loginCallback.onComplete(null);
            }
        });
    }

    /**
     * Looks up productId among the current offering's packages and starts the store purchase flow
     * on activity. The result is the original app user id when paid is active afterwards. No
     * current offering, a failed purchase or a user cancellation all give null.
     */
    public static void signUpAccount(Activity activity, String productId, LoginCallback loginCallback) {
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsListener() {
            @Override
            public void onReceived(Offerings offerings) {
                Offering current = offerings.getCurrent();
                if (current == null) {
                    loginCallback.onComplete(null);
                    return;
                }

                // productId is the package identifier stored in Product.id, so it names a package
                // of the current offering.
                com.revenuecat.purchases.Package pack = current.getPackage(productId);
                Purchases.getSharedInstance().purchasePackage(activity, pack, new MakePurchaseListener() {
                    @Override
                    public void onCompleted(Purchase purchase, PurchaserInfo purchaserInfo) {
                        EntitlementInfo entitlement = purchaserInfo.getEntitlements().get("paid");
                        if (entitlement == null)
                            loginCallback.onComplete(null);
                        else if (entitlement.isActive()) {
                            loginCallback.onComplete(purchaserInfo.getOriginalAppUserId());
                        } else {
                            loginCallback.onComplete(null);
                        }

                    }

                    @Override
                    public void onError(PurchasesError purchasesError, boolean userCancelled) {
                        Log.e("BILLING", purchasesError.toString());
                        // A user cancellation is not told apart from an error; the caller sees
                        // null either way.
                        loginCallback.onComplete(null);
                    }
                });


            }

            @Override
            public void onError(PurchasesError purchasesError) {
                Log.e("BILLING", purchasesError.toString());
                loginCallback.onComplete(null);
            }
        });
    }

    public interface ProductsCallback {
        void onComplete(List<Product> products);
    }

    /**
     * Display entry for one package. id is the package identifier used for purchasing; title is
     * shown to the user and also returned by toString for list adapters.
     */
    public static class Product {
        private String title;
        private String id;

        /**
         * Builds the title as optional trial text followed by price and description. The trial
         * period is read as an ISO 8601 duration: the last character picks the unit and the
         * characters between the first and last give the count. So P7D gives "7 days trial then "
         * and P1W gives "1 week trial then ". Periods shorter than three characters, or units
         * other than D, W, M or Y, add no trial text.
         */
        public Product(com.revenuecat.purchases.Package aPackage, boolean isTrialAvailable) {
            this.id = aPackage.getIdentifier();
            StringBuilder builder = new StringBuilder();
            if (isTrialAvailable) {
                String period = aPackage.getProduct().getFreeTrialPeriod();
                if (period.length() >= 3) {
                    String durationSymbol = period.substring(period.length() - 1);
                    Integer num = Integer.parseInt(period.substring(1, period.length() - 1));
                    String duration = "";
                    switch (durationSymbol) {
                        case "D":
                            duration = "day";
                            break;
                        case "W":
                            duration = "week";
                            break;
                        case "M":
                            duration = "month";
                            break;
                        case "Y":
                            duration = "year";
                            break;
                    }
                    if (!duration.isEmpty()) {
                        builder.append(num).append(" ").append(duration);
                        // Plural only for counts above one, so 1 month but 3 months.
                        if (num > 1) {
                            builder.append("s");
                        }
                        builder.append(" trial then ");
                    }
                }
            }

            // For example, price $4.99 and description Monthly give "$4.99 / Monthly", after any
            // trial prefix.
            this.title = builder.append(aPackage.getProduct().getPrice())
                    .append(" / ")
                    .append(aPackage.getProduct().getDescription()).toString();
        }

        public String getTitle() {
            return title;
        }

        public String getId() {
            return id;
        }

        @NonNull
        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Reports the current offering's packages as Products. A purchaser with no entitlements at
     * all, active or not, counts as trial-eligible, and every title then gets trial text. No
     * current offering gives an empty list. A failed purchaser-info or offerings request gives
     * null, which the paywall treats as nothing to sell.
     */
    public static void getIAPProducts(ProductsCallback callback) {
        // Runs without a callback, so the purchaser info requested next does not wait for it.
        Purchases.getSharedInstance().syncPurchases();
        Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
            @Override
            public void onReceived(PurchaserInfo purchaserInfo) {
                boolean isTrialAvailable = purchaserInfo.getEntitlements().getAll().isEmpty();
                Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsListener() {
                    @Override
                    public void onReceived(Offerings offerings) {
                        Offering current = offerings.getCurrent();
                        List<Product> list = new ArrayList<>();
                        if (current == null) {
                            callback.onComplete(list);
                            return;
                        }
                        for (com.revenuecat.purchases.Package pack : current.getAvailablePackages()) {
                            list.add(new Product(pack, isTrialAvailable));
                        }
                        callback.onComplete(list);
                    }

                    @Override
                    public void onError(PurchasesError purchasesError) {
                        // Offerings failure reports null rather than an empty list.
                        callback.onComplete(null);
                    }
                });
            }

            @Override
            public void onError(PurchasesError purchasesError) {
                callback.onComplete(null);
            }
        });
    }

}
