/*
 * Checks the app's start path on the NativeAppTest base. Splash routes to the main screen, to the
 * TV container or to the blocked screen. The policy consent comes before the first connect, and
 * the banner is shown once per user mode. A failed server list is not fetched again at once. Each
 * test sets its state through preferences, backend State tables or shared companions, and then
 * polls with Loop until the screen reflects it.
 */
package vpn.privateme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.State;
import vpn.privateme.Loop;
import vpn.privateme.Offline;
import vpn.privateme.R;
import vpn.privateme.Utils.L;
import vpn.privateme.Utils.PaymentManager;
import vpn.privateme.Utils.ServersRepository;
import vpn.privateme.Utils.UserRepository;

/** Issue 7: the native front end's start, splash to the main screen, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class NativeStartTest extends NativeAppTest {
    @Test
    public void splashOpensMainScreenWithOptimalServer() {
        // mainScreen already waited for the optimal server, so the panel below acts on a loaded
        // list.
        TabBarActivity main = mainScreen().get();
        // nobody signed in: the server panel asks to sign in instead of opening the list
        main.findViewById(R.id.describer).performClick();
        // message reads the latest dialog, so the assertion checks the text the click just raised.
        assertEquals(L.Companion.localize("Please sign in or sign up"), message());
    }

    @Test
    public void offlineServerListIsNotRefetchedAtOnce() {
        splash();
        // Waits until the splash's own fetch has ended, so the tries counted below come only from
        // the explicit call.
        assertTrue(Loop.until(() -> !ServersRepository.Companion.isWorkingNow().get(), 20));
        // Requests to that path fail while the block is open, and offline.tries counts them.
        try (Offline offline = new Offline("/servers/list")) {
            ServersRepository.Companion.getShared().getServers();
            Loop.run(1000);
            // One call and one second of running loopers leave exactly one try, which shows the
            // failure did not trigger an immediate new fetch.
            assertEquals(1, offline.tries.get());
        }
    }

    static String message() {
        // Requires a dialog to have been shown; with none, getLatestDialog gives nothing to search
        // and the call fails.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pdlg_tv_message)).getText().toString();
    }

    @Test
    public void splashOpensTvContainerOnTelevision() {
        // The UI mode is set before splash runs, because splash reads it to choose TvContainer
        // over TabBarActivity.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(TvContainer.class.getName(), splash().getComponent().getClassName());
    }

    @Test
    public void blockedUserGetsBlockedScreen() {
        // A backend user record flagged blocked, plus the device's saved foreign_id pointing at
        // it, makes the app load that user.
        State.table("users").put("blocked-1", State.record("foreign_id", "blocked-1", "blocked", true));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("foreign_id", "blocked-1").apply();
        show(TabBarActivity.class, splash());
        // opens passes over any other activities started on the way, such as a sign-in screen.
        assertTrue(opens(BlockedActivity.class));
    }

    @Test
    public void firstConnectAsksPolicyConsentThenConnects() {
        TabBarActivity main = mainScreen().get();
        main.findViewById(R.id.vpnButton).performClick();
        Loop.run(500);
        // The first press only shows the consent dialog: status stays None and submit stays
        // disabled until the checkbox is ticked.
        assertEquals(View.VISIBLE, main.findViewById(R.id.policy_dialog).getVisibility());
        assertEquals(VPNStatus.None, TabBarActivity.Companion.getStatus().get());
        assertFalse(main.findViewById(R.id.policy_submit).isEnabled());
        main.findViewById(R.id.policy_check).performClick();
        main.findViewById(R.id.policy_submit).performClick();
        // Submitting both stores the consent and starts connecting right away, without a second
        // press of the VPN button.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("POLICY_AGREE", false));
        assertEquals(VPNStatus.Connecting, TabBarActivity.Companion.getStatus().get());
        Loop.run(500);
        assertEquals(View.GONE, main.findViewById(R.id.policy_dialog).getVisibility());
    }

    @Test
    public void bannerShowsOncePerMode() {
        // Consent is given up front so only the banner's own rules decide what is shown.
        agreePolicy();
        ActivityController<TabBarActivity> main = mainScreen();
        View banner = main.get().findViewById(R.id.banner_dialog);
        assertEquals(View.VISIBLE, banner.getVisibility());
        main.get().findViewById(R.id.banner_button).performClick();
        // In guest mode the banner leads to the sign-in chooser.
        assertTrue(opens(SignChooserActivity.class));
        // Pause and resume make the screen reconsider the banner; once shown in guest mode, it
        // stays hidden.
        main.pause().resume();
        Loop.run(500);
        assertEquals(View.GONE, banner.getVisibility());

        // A foreign_id switches to registered mode, which keeps its own shown-once state, so the
        // banner appears again with the payment banner's text.
        UserRepository.Companion.getUser().setForeign_id("registered-1");
        main.pause().resume();
        Loop.run(500);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(PaymentManager.Companion.getShared().banner().bannerDescription(),
                ((TextView) main.get().findViewById(R.id.banner_button_header)).getText().toString());
        main.get().findViewById(R.id.banner_button).performClick();
        Loop.run(500);
        // The purchase attempt ends in the localized "error" dialog, yet the banner still counts
        // as shown for this mode.
        assertEquals(L.Companion.localize("error"), message());
        main.pause().resume();
        Loop.run(500);
        assertEquals(View.GONE, banner.getVisibility());
    }
}
