/*
 * Robolectric tests that press the VPN button on the main tab bar screen and on the extra server
 * fragment. They check the status TabBarActivity publishes, the localized connection label, the
 * animation on the round view and how many interstitials were logged. Every test calls agreePolicy
 * before building a screen. Tests that pick a server set the user's token first.
 */
package vpn.privateme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.openvpn.Durai.LaunchVPN;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.State;
import vpn.privateme.Loop;
import vpn.privateme.R;
import vpn.privateme.Utils.L;
import vpn.privateme.Utils.UserRepository;
import vpn.privateme.adapter.ServersAdapter;
import vpn.privateme.fragments.AditionalVpnFragment;
import vpn.privateme.models.Server;

/** Issue 8: connecting and disconnecting through the main tab's button. */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest extends NativeAppTest {
    static VPNStatus status() {
        return TabBarActivity.Companion.getStatus().get();
    }

    /**
     * Counts the "Ads" lines written by InterstitialAd.show(). ShadowLog keeps every line logged
     * during the test, so the count only grows: 1 after the first connect, 2 after the reconnect.
     */
    static long interstitials() {
        return ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.startsWith("interstitial shown")).count();
    }

    /** A verified user opens the server panel and taps the named server's row. */
    static void pick(TabBarActivity main, String name) {
        main.findViewById(R.id.describer).performClick();
        ListView list = main.findViewById(R.id.list);
        // Header rows are skipped before getServer is read. The click passes the row index as both
        // position and id. The title must show the name right after the click, so the selection
        // takes effect synchronously.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ServersAdapter.SeverListModel row = (ServersAdapter.SeverListModel) list.getAdapter().getItem(i);
            if (!row.isHeader() && row.getServer().getName().equals(name)) {
                list.performItemClick(null, i, i);
                assertEquals(name, ((TextView) main.findViewById(R.id.optimalTitle)).getText().toString());
                return;
            }
        }
        fail(name + " is not in the list");
    }

    @Test
    public void buttonConnectsThenDisconnects() {
        agreePolicy();
        TabBarActivity main = mainScreen().get();
        TextView label = main.findViewById(R.id.connectionLabel);
        // Row count before the click. The wait below passes once the click's work has added at
        // least one row to this table.
        int selections = State.table("selections").size();
        main.findViewById(R.id.vpnButton).performClick();
        // Connecting is already set when performClick returns, before any loop run.
        assertEquals(VPNStatus.Connecting, status());
        assertTrue(Loop.until(() -> State.table("selections").size() > selections, 10));
        Loop.run(100);
        assertEquals(L.Companion.localize("Connecting"), label.getText().toString());
        assertNotNull(main.findViewById(R.id.round).getAnimation());
        system();
        assertTrue(Loop.until(() -> status() == VPNStatus.Connected, 10));
        Loop.run(100);
        assertEquals(L.Companion.localize("Connected"), label.getText().toString());
        assertNull(main.findViewById(R.id.round).getAnimation());
        // The first completed connection shows exactly one interstitial.
        assertEquals(1, interstitials());

        // the engine's connection change: restarted with the saved profile
        app.sendBroadcast(new Intent("com_openvpn_Durai_CONNECTION_CHANGE"));
        // After the broadcast the status drops back to Connecting. It needs another system() call
        // to reach Connected, and a second interstitial is then logged.
        assertTrue(Loop.until(() -> status() == VPNStatus.Connecting, 10));
        system();
        assertTrue(Loop.until(() -> status() == VPNStatus.Connected, 10));
        assertEquals(2, interstitials());

        main.findViewById(R.id.vpnButton).performClick();
        // Disconnecting also takes effect within the click itself, with no loop run.
        assertEquals(VPNStatus.Disconnected, status());
        Loop.run(100);
        assertEquals(L.Companion.localize("Disconnected"), label.getText().toString());
    }

    @Test
    public void closedRemoteNeverConnectsAndTimesOut() {
        agreePolicy();
        UserRepository.Companion.getUser().setToken("verified");
        TabBarActivity main = mainScreen().get();
        pick(main, "Frankfurt");
        main.findViewById(R.id.vpnButton).performClick();
        system();
        // Even after Loop.run(1000), the Frankfurt attempt is still Connecting: it has neither
        // connected nor given up.
        Loop.run(1000);
        assertEquals(VPNStatus.Connecting, status());
        // idleFor advances the paused main looper's clock by 75 s and runs every message due in
        // that span. A timeout posted to the main looper therefore fires without real waiting, and
        // by then the status is Disconnected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
        assertEquals(VPNStatus.Disconnected, status());
    }

    /** The extra server screen over the tab bar, for a verified user. */
    AditionalVpnFragment extraScreen() {
        agreePolicy();
        UserRepository.Companion.getUser().setToken("verified");
        AditionalVpnFragment extra = AditionalVpnFragment.Companion.newInstance();
        // commitNow adds the fragment over android.R.id.content at once, so requireView works as
        // soon as extraScreen returns.
        mainScreen().get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, extra).commitNow();
        return extra;
    }

    @Test
    public void extraServerScreenConnectsThePickedServer() {
        AditionalVpnFragment extra = extraScreen();
        ListView list = extra.requireView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ServersAdapter.SeverListModel) list.getAdapter().getItem(i)).getServer().getName().equals("Amsterdam")) list.performItemClick(null, i, i);
        }
        extra.requireView().findViewById(R.id.vpnButton).performClick();
        assertEquals(VPNStatus.Connecting, status());
    }

    @Test
    public void extraServerScreenLeftBeforeItsHint() {
        AditionalVpnFragment extra = extraScreen();
        // setCurrent is followed by an immediate removal. The test passes only if the later loop
        // run throws nothing and the removed fragment has no view.
        extra.setCurrent();
        extra.getParentFragmentManager().beginTransaction().remove(extra).commitNow();
        Loop.run(400);
        assertNull(extra.getView());
    }

    @Test
    public void serverWithoutKeyOpensPurchase() {
        agreePolicy();
        UserRepository.Companion.getUser().setToken("verified");
        TabBarActivity main = mainScreen().get();
        pick(main, "London");
        main.findViewById(R.id.vpnButton).performClick();
        // With London picked, the button opens PurchaseActivity and never starts a connection, so
        // the status stays None.
        assertTrue(opens(PurchaseActivity.class));
        assertEquals(VPNStatus.None, status());
    }

    @Test
    public void unparsableConfigStartsNothing() {
        agreePolicy();
        TabBarActivity main = mainScreen().get();
        // The remote line's port is a word, not a number. configureAndStartVpn then leaves the
        // status None and never opens LaunchVPN.
        main.configureAndStartVpn(new Server("nl-1", "NL", "Amsterdam", "client\nremote 127.0.0.1 port-of-call\n"));
        assertEquals(VPNStatus.None, status());
        assertFalse(opens(LaunchVPN.class));
    }
}
