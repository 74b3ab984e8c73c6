/*
 * Robolectric tests of buying a subscription on PurchaseActivity and from the tab bar's banner.
 * signIn gets a device token and logs a social user in through the app's own repositories.
 * Adapty.setPurchaseReceipt decides whether the next purchase returns a receipt; with null nothing
 * is paid. A payment is recorded in the purchases table under its receipt, and london(true) is the
 * sign that the server list was fetched again with London usable. After each test the receipt is
 * cleared and the screen torn down.
 */
package vpn.privateme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.adapty.Adapty;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.State;
import vpn.privateme.Utils.L;
import vpn.privateme.Utils.PaymentModel;
import vpn.privateme.Utils.ServersRepository;
import vpn.privateme.Utils.TokenManager;
import vpn.privateme.Utils.UserRepository;
import vpn.privateme.activities.PurchaseActivity;
import vpn.privateme.activities.TabBarActivity;
import vpn.privateme.models.Server;
import vpn.privateme.models.SocialUserModel;

/** Issue 12: buying a subscription from PurchaseActivity through the Adapty stand-in and the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Kept in a field so the teardown can destroy the screen even when an assert fails midway.
     */
    private ActivityController<?> screen;

    /** Back to unpaid; the screen closes, or it would keep watching the app's shared observables. */
    @After
    public void unpaid() {
        Adapty.setPurchaseReceipt(null);
        if (screen != null) screen.pause().stop().destroy();
    }

    /** A device token and a signed-in (social) user from the stand-in backend, as the app gets them. */
    public static void signIn(String id) {
        // The device token is awaited before the login starts.
        TokenManager.Companion.getShared().sendInit();
        assertTrue(Loop.until(() -> !TokenManager.Companion.getDeviceToken().isEmpty(), 30));
        UserRepository.Companion.getShared().socialLogin(new SocialUserModel(id, "vk", "Ann", id + "@mail.example"));
        assertTrue(Loop.until(() -> UserRepository.Companion.getUser().isVerifiedUser(), 30));
    }

    public static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pdlg_tv_message)).getText().toString();
    }

    static boolean london(boolean keyed) {
        // True only when London's canBeUsed equals keyed; a missing London gives false, so the
        // polls keep waiting instead of passing on a missing server.
        for (Server s : ServersRepository.Companion.getServerList()) if (s.getName().equals("London")) return s.canBeUsed() == keyed;
        return false;
    }

    /** The visibility of a row's first bonus line, as the list would draw the row. */
    static int bonus(ListView list, int row) {
        // A freshly inflated row shows the bonus lines for the selection as it stands now.
        return list.getAdapter().getView(row, null, list).findViewById(R.id.p1).getVisibility();
    }

    @Test
    public void listSelectBuyNotPaid() {
        signIn("buy-unpaid");
        PurchaseActivity activity = (PurchaseActivity) (screen = Robolectric.buildActivity(PurchaseActivity.class).setup()).get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        // The first offering's text; "sub1" is the message shown when the assert fails.
        assertEquals("sub1", "1 month 4.99 USD", ((PaymentModel) list.getAdapter().getItem(0)).itemText());
        assertEquals("39.99", ((PaymentModel) list.getAdapter().getItem(3)).getPrice());
        // Row 0 is selected at the start, so only it shows its bonus line.
        assertEquals(View.VISIBLE, bonus(list, 0));
        assertEquals(View.GONE, bonus(list, 2));

        list.performItemClick(null, 2, 2);
        assertEquals(2, activity.getSelected_index());
        assertEquals(View.VISIBLE, bonus(list, 2));
        assertEquals(View.GONE, bonus(list, 0));
        // The purchase count is taken first, so the unpaid buy can be seen to record nothing.
        int recorded = State.table("purchases").size();
        activity.findViewById(R.id.actionButton).performClick();
        Loop.run(200);
        assertEquals("Purchase not completed", message());
        assertEquals(recorded, State.table("purchases").size());
    }

    @Test
    public void paidPurchaseIsRecordedAndServersRefetched() {
        signIn("buy-paid");
        // London must be unusable before paying, or the later wait would pass at once.
        assertTrue(Loop.until(() -> london(false), 30));
        Adapty.setPurchaseReceipt("receipt-buy-paid");
        PurchaseActivity activity = (PurchaseActivity) (screen = Robolectric.buildActivity(PurchaseActivity.class).setup()).get();
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, 3, 3);
        activity.findViewById(R.id.actionButton).performClick();
        assertTrue(Loop.until(() -> london(true), 30));
        assertEquals("sub12", State.table("purchases").get("receipt-buy-paid").get("purchase_id"));
        assertEquals("Purchased", message());
        assertTrue(UserRepository.Companion.getUser().isLicensed());
    }

    @Test
    public void bannerInBuyModeBuysSub1() {
        signIn("buy-banner");
        // The policy flag is set so the tab bar may show the banner.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("POLICY_AGREE", true).apply();
        TabBarActivity activity = (TabBarActivity) (screen = NewsTest.tabBar()).get();
        // Gives the banner time to appear.
        Loop.run(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner_dialog).getVisibility());
        Adapty.setPurchaseReceipt("receipt-buy-banner");
        activity.findViewById(R.id.banner_button).performClick();
        assertTrue(Loop.until(() -> london(true), 30));
        // The banner always buys sub1, whatever row the list has selected.
        assertEquals("sub1", State.table("purchases").get("receipt-buy-banner").get("purchase_id"));
        assertEquals("Purchased", message());
    }

    @Test
    public void paymentModelTexts() {
        L.Companion.setCurrentLocale("en");
        // The last two arguments are ISO 8601 periods: P3D gives the "3 days trial" text, and an
        // empty trial period leaves that text out.
        PaymentModel trial = new PaymentModel("1 month", "4.99", "USD", false, "P3D", "P1M");
        assertEquals("1 month 4.99 USD\n(3 days trial )", trial.titleForCell());
        assertEquals("First 3 days trial ", trial.bannerDescription());
        PaymentModel noTrial = new PaymentModel("3 months", "12.99", "USD", false, "", "P3M");
        assertEquals("3 months 12.99 USD", noTrial.titleForCell());
    }
}
