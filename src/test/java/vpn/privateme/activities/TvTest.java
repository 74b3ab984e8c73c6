/*
 * Runs TvContainer and its fragments in a television configuration. Each test opens the container
 * only after the device token, localization, server list and news are loaded. It then clicks
 * recycler rows by adapter position and checks the fragment, VPN status, locale, preferences or
 * backend records that follow. Server rows are found by name, and the base class's system() gives
 * the VPN consent. The pairing test decodes the QR image and posts to the backend as the phone
 * would. The locale is reset to English after each test, because it is kept in shared state and
 * the language test changes it.
 */
package vpn.privateme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.State;
import vpn.privateme.Loop;
import vpn.privateme.R;
import vpn.privateme.Utils.DeviceManager;
import vpn.privateme.Utils.FirebaseHelper;
import vpn.privateme.Utils.L;
import vpn.privateme.Utils.NewsManager;
import vpn.privateme.Utils.ServersRepository;
import vpn.privateme.Utils.TokenManager;
import vpn.privateme.Utils.UserRepository;
import vpn.privateme.fragments.TvNewsFragment;
import vpn.privateme.fragments.TvPolicyFragment;
import vpn.privateme.fragments.TvPurchaseFragment;
import vpn.privateme.services.TryFirebaseMessagingService;

/** Issue 13: the native front end on a TV, TvContainer and its fragments, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvTest extends NativeAppTest {

    @Before
    public void television() {
        // The qualifier sets the resources, and the UI mode is set as well, because the app reads
        // the mode from UiModeManager.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    @After
    public void english() {
        // Without this reset, a test that switched language would leave its locale to the tests
        // after it.
        L.Companion.setCurrentLocale("en");
    }

    /** TvContainer with a device token, the localization and the server list loaded. */
    private TvContainer open() {
        // Calling getShared creates the helper, which loads the localization; sendInit asks for
        // the device token.
        FirebaseHelper.Companion.getShared();
        TokenManager.Companion.getShared().sendInit();
        // All four conditions must hold before the container is built, so its lists are already
        // full when it is created.
        assertTrue(Loop.until(() -> FirebaseHelper.Companion.is_loaded() && !TokenManager.Companion.getDeviceToken().isEmpty()
                && !ServersRepository.Companion.isWorkingNow().get() && !NewsManager.Companion.isWorkingNow().get(), 30));
        TvContainer tv = show(TvContainer.class, null).get();
        // Lets layout and the work posted after creation run before rows are clicked.
        Loop.run(300);
        return tv;
    }

    private static void click(TvContainer tv, int list, int position) {
        RecyclerView recycler = tv.findViewById(list);
        // A row that is not laid out has no view holder, and the click then fails, so only visible
        // positions can be used.
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        Loop.run(300);
    }

    private static int server(String name) {
        // The loop has no bound: an unknown name makes get run past the end of the list and throw.
        for (int i = 0; ; i++) if (ServersRepository.Companion.getServerList().get(i).getName().equals(name)) return i;
    }

    @Test
    public void drawerSwitchesFragments() {
        TvContainer tv = open();
        // A guest sees four drawer items; after pairing there are five.
        assertEquals(4, ((RecyclerView) tv.findViewById(R.id.tv_drawer)).getAdapter().getItemCount());
        click(tv, R.id.tv_drawer, 3);
        // Drawer item 3 puts the policy fragment into the content area.
        TvPolicyFragment policy = (TvPolicyFragment) tv.getSupportFragmentManager().findFragmentById(R.id.tv_content);
        assertEquals(L.Companion.localize("Private Policy text"), ((TextView) policy.requireView().findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void screensLeftRightAfterOpening() {
        TvContainer tv = open();
        RecyclerView drawer = tv.findViewById(R.id.tv_drawer);
        // Drawer children in order: 0 servers, 1 news, 2 language.
        View language = drawer.getChildAt(2), servers = drawer.getChildAt(0), news = drawer.getChildAt(1);
        // each screen is left before its 100 ms focus wait ends
        for (View item : new View[] {language, servers, news}) {
            item.performClick();
            // Each switch is committed at once, so all three screens are entered and left well
            // within one focus wait.
            tv.getSupportFragmentManager().executePendingTransactions();
        }
        // After 400 ms every pending focus wait has run, and the news fragment, chosen last, must
        // still be shown.
        Loop.run(400);
        assertTrue(tv.getSupportFragmentManager().findFragmentById(R.id.tv_content) instanceof TvNewsFragment);
    }

    @Test
    public void serverConnectsAndDisconnects() {
        TvContainer tv = open();
        // Clicking a server starts LaunchVPN; system() then grants consent and starts the engine.
        click(tv, R.id.recycler, server("Amsterdam"));
        system();
        assertTrue(Loop.until(() -> TabBarActivity.Companion.getStatus().get() == VPNStatus.Connected, 30));
        assertEquals("Amsterdam", TvContainer.Companion.getCurrentServer().getName());
        // Clicking the connected server again disconnects, and the status changes before the click
        // returns.
        click(tv, R.id.recycler, server("Amsterdam"));
        assertEquals(VPNStatus.Disconnected, TabBarActivity.Companion.getStatus().get());
    }

    @Test
    public void pairingWithAPhoneSignsTheTvIn() throws Exception {
        // This device token is what the QR code carries.
        DeviceManager.Companion.updateToken("tv-pairing");
        TvContainer tv = open();
        // For a guest, London shows the pairing block rather than connecting.
        click(tv, R.id.recycler, server("London"));
        assertEquals(View.VISIBLE, tv.findViewById(R.id.qrBlock).getVisibility());
        Bitmap qr = ((BitmapDrawable) ((ImageView) tv.findViewById(R.id.qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The bitmap's pixels are decoded with ZXing, as a phone scanning the screen would.
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The scanned text is the sync scheme followed by the device token.
        assertEquals("try2catch_sync_app://tv-pairing", scanned);

        // The phone, signed in elsewhere, sends what it scanned; then the push tv=linked reaches the TV.
        post("user/social", "userId=phone-pairing&type=vk&name=Bob&email=bob@mail.example");
        // The backend records a social sign-in under "type:userId", so "vk:phone-pairing" finds
        // the phone's user.
        String phoneUser = (String) State.find("users", "social", "vk:phone-pairing").get("foreign_id");
        // The token is the scanned text with the scheme removed.
        post("activateTV", "user=" + phoneUser + "&tv=" + scanned.replace("try2catch_sync_app://", ""));
        // The push carrying tv=linked is what makes the TV load the linked user.
        Robolectric.setupService(TryFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("tv").addData("tv", "linked").build());
        assertTrue(Loop.until(() -> UserRepository.Companion.getUser().getForeign_id().equals(phoneUser), 30));
        Loop.run(500);
        // Once signed in, the drawer gains its fifth item and the QR block is hidden.
        assertEquals(5, ((RecyclerView) tv.findViewById(R.id.tv_drawer)).getAdapter().getItemCount());
        assertEquals(View.GONE, tv.findViewById(R.id.qrBlock).getVisibility());
    }

    private static void post(String path, String body) throws Exception {
        // Goes directly to the backend, outside the app; any status other than 200 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL("https://backend.example/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // getBytes uses the platform charset; the bodies here are plain ASCII.
            out.write(body.getBytes());
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void newsItemOpensTheNews() {
        TvContainer tv = open();
        // Drawer item 1 is the news list, and the first row is clicked.
        click(tv, R.id.tv_drawer, 1);
        click(tv, R.id.recycler, 0);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), shown.getComponent().getClassName());
        // news_index carries the item's identity, not its position in the list.
        assertEquals(NewsManager.Companion.getNews().get(0).getIdentity(), shown.getIntExtra("news_index", -1));
        // The clicked item is also kept in TvContainer's companion.
        assertEquals(NewsManager.Companion.getNews().get(0), TvContainer.Companion.getCurrentNews());
    }

    @Test
    public void languageSwitchesTheLocale() {
        TvContainer tv = open();
        click(tv, R.id.tv_drawer, 2);
        // Rows follow L's language list, so the index of "de" is the row for German.
        click(tv, R.id.recycler, L.Companion.getLangs().indexOf("de"));
        assertEquals("de", L.Companion.getCurrentLocale());
        // The choice is saved under the "locale" preference as well.
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(app).getString("locale", null));
        RecyclerView drawer = tv.findViewById(R.id.tv_drawer);
        // The drawer labels change right away, without reopening the container.
        assertEquals("Verbinden", ((TextView) drawer.getChildAt(0).findViewById(R.id.describer)).getText().toString());
    }

    @Test
    public void purchaseIsNotPaid() {
        // Signs in through PurchaseTest's helper, so a signed-in user meets the purchase flow.
        vpn.privateme.PurchaseTest.signIn("tv-buyer");
        TvContainer tv = open();
        // For this signed-in user, London opens the purchase fragment instead of connecting.
        click(tv, R.id.recycler, server("London"));
        assertTrue(tv.getSupportFragmentManager().findFragmentById(R.id.tv_content) instanceof TvPurchaseFragment);
        int recorded = State.table("purchases").size();
        // The first row is a product; buying it shows the failure dialog.
        click(tv, R.id.recycler, 0);
        assertEquals("Purchase not completed", vpn.privateme.PurchaseTest.message());
        // An unpaid purchase leaves the backend's purchases table as it was.
        assertEquals(recorded, State.table("purchases").size());
    }
}
