/*
 * Tests send JSON commands through the page's JavaScript interface and wait for reply codes in the
 * scripts the SDK evaluates on the WebView, which are collected in page. Between polls, system()
 * acts for the platform: it approves the VPN consent activity, creates, starts or destroys the
 * services requested, and reports them as running. The Tun shadow returns Tun.file as the tunnel
 * descriptor and ignores routes, so each test controls through that field whether a tunnel exists.
 * Most tests call logIn first, which sets an API key, registers a new account and signs in.
 */
package com.renlalin.vpnsdk;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnManager;
import android.net.VpnProfileState;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.selsano.openvpn.OpenVPNService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import standin.State;
import vpn.privateme.Loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 17's jobs as the page runs them: CmdProc through WebAppInterface.callHandler, answers read from what
 * Java sends to the page. The test plays the system: it accepts the VPN consent, starts and stops the
 * services the app asks for, lists them as running, and hands the VPN service its TUN.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnServiceTest.Tun.class)
public class VpnServiceTest {
    /**
     * Its shadow records the activities, services and broadcasts that system() and the assertions
     * read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Appended from whatever thread calls evaluateJavascript while polling reads it, so a
     * copy-on-write list keeps iteration from failing mid-append.
     */
    private final List<String> page = new CopyOnWriteArrayList<>();
    /**
     * Every OpenVPNService start intent, in order; config() reads the last one.
     */
    private final List<Intent> vpnStarts = new ArrayList<>();
    /**
     * One live controller per service class name, replaced once the previous instance has stopped
     * itself.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The object the SDK registered on the view as "Android"; cmd() calls it.
     */
    private WebAppInterface android;

    /** The system's TUN: a file holding what apps sent. The builder parses addresses with Android's
     *  InetAddress.parseNumericAddress, which the JVM lacks, and takes the stand-in servers' loopback
     *  addresses as routes (a device refuses those). */
    @Implements(VpnService.Builder.class)
    public static class Tun {
        /**
         * Static so the shadow and the tests share it. Null makes establish return null, meaning
         * no tunnel. openPage does not reset it, so each test sets it where it matters.
         */
        static File file;
        static String address;
        /**
         * Calls on the real builder use the InetAddress overloads, which this shadow does not
         * intercept.
         */
        @RealObject VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) throws Exception {
            Tun.address = address + "/" + prefix;
            // getByName takes a numeric string directly on the JVM.
            return builder.addAddress(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws Exception {
            return builder.addDnsServer(InetAddress.getByName(address));
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) {
            // Routes are dropped, and the builder is returned so chained calls continue.
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // Opened read-write, so the tunnel can read packets already in the file and write its
            // own.
            return file == null ? null : ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Before
    public void openPage() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Each script is recorded instead of run, and the result callback is never invoked.
        WebView view = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                page.add(script);
            }
        };
        VPNGN.initActivity(activity, view, "portal.service.example", "", "user", true, null, null);
        // Reads back the interface object that initActivity put on this view; cmd() goes through
        // it.
        android = (WebAppInterface) shadowOf(view).getJavascriptInterface("Android");
    }

    @Test
    public void openVpnConnectsOnlyToARemoteThatAnswers() {
        logIn();
        // In these tests vpn_type 0 goes with OpenVPN, 1 with IKEv2, 2 with WireGuard and 3 with
        // shadowsocks.
        run(51, "{cmd:51,data:{vpn_type:0}}");
        // An unlisted server has no tls-crypt key: no config, reported as FINISHED.
        run(3, "{cmd:3,data:{ip_addr:'127.0.0.99',proto:'tcp',port:443,ipv6_leak:1,kill_switch:1}}");
        // Any FINISHED broadcast so far counts, since the broadcast list is not cleared first.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "FINISHED".equals(i.getStringExtra("status"))));
        // Cleared so that later sent() checks see only replies to the next command.
        page.clear();
        run(3, "{cmd:3,data:{ip_addr:'127.0.0.13',proto:'tcp',port:443,ipv6_leak:1,kill_switch:1}}");
        await(5);
        assertFalse(sent(4));
        assertTrue(config().contains("remote 127.0.0.13 443") && config().contains("<tls-crypt>"));

        // Command 41 switches servers; after reply 4, the newest start intent names 127.0.0.11.
        run(4, "{cmd:41,data:{ip_addr:'127.0.0.11',server_name:'Amsterdam'}}");
        assertTrue(config().contains("remote 127.0.0.11 443"));
        page.clear();
        // Command 4 disconnects; these tests take reply 5 as its answer.
        run(5, "{cmd:4,data:{}}");
    }

    @Test
    public void openVpnWithAConfigFileConnectsReportsAndDisconnects() throws Exception {
        logIn();
        File file = new File(app.getCacheDir(), "client.ovpn");
        // A minimal client config, passed by its path in command 61.
        Files.writeString(file.toPath(), "client\nremote 127.0.0.11 1194\nauth-user-pass\n");
        // The system gives no TUN: the session fails without connecting.
        Tun.file = null;
        run(5, "{cmd:61,data:{config:'" + file + "'}}");
        assertFalse(sent(4));
        page.clear();
        Tun.file = File.createTempFile("tun", null, app.getCacheDir());
        run(4, "{cmd:61,data:{config:'" + file + "'}}");
        // The address the tunnel asked for, captured by the shadow's addAddress.
        assertEquals("10.8.0.2/24", Tun.address);
        run(8, "{cmd:5,data:{}}");
        // Command 5 asks for status; the reply must carry VPN_Status 2, the same value the IKEv2
        // test expects once its network is up.
        assertTrue(page.toString().contains("\"VPN_Status\":2"));
        assertTrue(Loop.until(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> (app.getPackageName() + ".BYTECOUNT").equals(i.getAction())), 10));
        page.clear();
        run(5, "{cmd:4,data:{}}");
    }

    @Test
    public void shadowsocksSendsTheServerOnlyTheBytesReadFromTheTun() throws Exception {
        logIn();
        Tun.file = File.createTempFile("tun", null, app.getCacheDir());
        // 100 zero bytes in the TUN file, for the tunnel to read.
        Files.write(Tun.file.toPath(), new byte[100]);
        AtomicLong traffic = (AtomicLong) State.table("traffic").get("127.0.0.11").get("bytes");
        long before = traffic.get();
        run(51, "{cmd:51,data:{vpn_type:3}}");
        run(4, "{cmd:3,data:{ip_addr:'127.0.0.11',port:1194}}");
        assertTrue(Loop.until(() -> traffic.get() >= before + 100, 10));
        // Exactly 100 more: nothing beyond what was read from the TUN reached the server.
        assertEquals(before + 100, traffic.get());
        run(5, "{cmd:4,data:{}}");
    }

    @Test
    public void connectCallbackHearsTheOutcomeAfterConnecting() throws Exception {
        logIn();
        Tun.file = File.createTempFile("tun", null, app.getCacheDir());
        run(51, "{cmd:51,data:{vpn_type:0}}");
        List<Integer> heard = new CopyOnWriteArrayList<>();
        // Calls CmdProc directly with a callback, which must hear both 3 and 4, not just the page.
        VPNSDK.CmdProc(3, (code, err, data) -> heard.add(code), "127.0.0.11", "tcp", 443, 1, 1);
        await(4);
        assertTrue(heard.toString(), heard.contains(3) && heard.contains(4));
        run(5, "{cmd:4,data:{}}");
    }

    @Test
    public void serviceRunsForAHostWithoutMetaData() throws Exception {
        // Metadata is removed before logIn, so every later service start sees none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        logIn();
        Tun.file = File.createTempFile("tun", null, app.getCacheDir());
        run(51, "{cmd:51,data:{vpn_type:0}}");
        run(4, "{cmd:3,data:{ip_addr:'127.0.0.11',proto:'tcp',port:443,ipv6_leak:1,kill_switch:1}}");
        run(5, "{cmd:4,data:{}}");
    }

    @Test
    public void afterLogoutConnectStartsNoVpnWithTheOldAccount() {
        logIn();
        // Command 38 signs out; its reply is 46.
        run(46, "{cmd:38,data:{}}");
        run(51, "{cmd:51,data:{vpn_type:0}}");
        // Sent without awaiting a reply; the loop only pumps system(), its result is ignored, and
        // the final check is what counts.
        cmd("{cmd:3,data:{ip_addr:'127.0.0.11',proto:'tcp',port:443,ipv6_leak:1,kill_switch:1}}");
        Loop.until(() -> {
            system();
            return !vpnStarts.isEmpty();
        }, 5);
        // vpnStarts fills only inside system(), so an empty list means no OpenVPNService start was
        // requested.
        assertTrue(vpnStarts.isEmpty());
    }

    @Test
    public void wireGuardConnectTakesTheServerKeyByPosition() {
        logIn();
        run(51, "{cmd:51,data:{vpn_type:2}}");
        // The VPN consent was given before; the service is not started (the tunnel library can't load here).
        ShadowVpnService.setPrepareResult(null);
        // The last argument is passed as the server key; a page reply of 3 or 6 ends the wait, and
        // then 3 is required.
        VPNSDK.CmdProc(3, null, "127.0.0.11", "udp", 51820, 1, 0, "c2VydmVyIHB1YmxpYyBrZXkgb2YgMzIgYnl0ZXMhISE=");
        assertTrue(page.toString(), Loop.until(() -> sent(3) || sent(6), 20));
        assertTrue(page.toString(), sent(3));
        cmd("{cmd:4,data:{}}");
        // Polls only the page: no system() step is needed for this reply.
        assertTrue(Loop.until(() -> sent(5), 20));
    }

    @Test
    public void shadowsocksStopsCountingWhenItsTunnelFails() throws Exception {
        logIn();
        run(51, "{cmd:51,data:{vpn_type:3}}");
        // The system gives no TUN: the session ends without connecting.
        Tun.file = null;
        run(5, "{cmd:3,data:{ip_addr:'127.0.0.11',port:1194}}");
        // Without a tunnel, reply 5 arrives and 4 is never sent.
        assertFalse(sent(4));
        page.clear();
        Tun.file = File.createTempFile("tun", null, app.getCacheDir());
        run(5, "{cmd:3,data:{ip_addr:'127.0.0.13',port:1194}}");
        // Cleared after the second reply, so only broadcasts from the wait below count.
        shadowOf(app).clearBroadcastIntents();
        Loop.run(2500);
        assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> (app.getPackageName() + ".BYTECOUNT").equals(i.getAction())));
    }

    @Test
    public void ikev2RunsThePlatformProfile() {
        logIn();
        run(51, "{cmd:51,data:{vpn_type:1}}");
        // Not awaited; the check below waits on the provisioned profile's state instead.
        cmd("{cmd:3,data:{ip_addr:'127.0.0.11'}}");
        VpnManager manager = app.getSystemService(VpnManager.class);
        assertTrue(Loop.until(() -> manager.getProvisionedVpnProfileState() != null
                && manager.getProvisionedVpnProfileState().getState() == VpnProfileState.STATE_CONNECTED, 20));
        // The system brings the profile's network up: one without NOT_VPN.
        ConnectivityManager networks = app.getSystemService(ConnectivityManager.class);
        Network tunnel = ShadowNetwork.newInstance(100);
        shadowOf(networks).addNetwork(tunnel, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        // The capabilities are attached to the network before command 5 asks for status.
        shadowOf(networks).setNetworkCapabilities(tunnel, vpn);
        run(8, "{cmd:5,data:{}}");
        assertTrue(page.toString().contains("\"VPN_Status\":2"));
        run(5, "{cmd:4,data:{}}");
        // Disconnecting removes the provisioned profile, so its state reads null.
        assertNull(manager.getProvisionedVpnProfileState());
    }

    @Test
    public void notificationServiceSendsItsNoticesToThePageUntilStopped() throws Exception {
        // Seconds since the epoch, the unit of the _ts fields.
        long now = System.currentTimeMillis() / 1000;
        Files.writeString(new File(app.getCacheDir() + "www__notify.json").toPath(), "{\"expired_ts\":1,\"first_request_after\":1,"
                + "\"next_request_ts\":" + (now + 2) + ",\"next_display_ts\":" + now + ",\"next_display_url\":\"https://portal.service.example/n\"}");
        run(31, "{cmd:26,data:{}}");
        run(32, "{cmd:27,data:{next_request_ts:0,next_display_ts:0}}");
        assertTrue(Loop.until(() -> {
            // Main-looper time advances a minute per poll, so the schedule runs without real
            // waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            return sent(45) && sent(43) && sent(33);
        }, 20));
        // Command 37 stops the notification service; its reply is 44.
        run(44, "{cmd:37,data:{}}");
        int seen = page.size();
        // Five more minutes of looper time must add no script to page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(seen, page.size());
    }

    private void logIn() {
        // nanoTime gives a new address on each call, so registration starts from a new account.
        String email = "vpn" + System.nanoTime() + "@test.example";
        // API key, then registration, then sign-in, each waiting for its reply: 13, 25, then 1.
        run(13, "{cmd:10,data:{api_key:'standin-api-key'}}");
        run(25, "{cmd:21,data:{email:'" + email + "',password:'pw',type:'monthly',countrycode:'NL'}}");
        run(1, "{cmd:1,data:{username:'" + email + "',password:'pw'}}");
    }

    private void run(int code, String command) {
        cmd(command);
        await(code);
    }

    private void cmd(String command) {
        // The command is embedded inside a double-quoted string, so it must hold no double quotes;
        // that is why the commands use single quotes.
        android.callHandler("{handler:'CmdProc',data:{data:\"" + command + "\"}}");
    }

    private void await(int code) {
        // Each poll lets system() act first, so consents and services move forward while waiting;
        // on failure, the message shows the whole page.
        assertTrue("code " + code + " in " + page, Loop.until(() -> {
            system();
            return sent(code);
        }, 30));
    }

    private boolean sent(int code) {
        // Matches the start of a reply object, so code 4 matches "code":4, but not 41 or 45,
        // because the comma must follow the number.
        return page.stream().anyMatch(js -> js.contains("executeHandler({\"code\":" + code + ","));
    }

    /** The config the VPN service was last started with. */
    private String config() {
        // Throws IndexOutOfBoundsException when no OpenVPNService start has been seen.
        return vpnStarts.get(vpnStarts.size() - 1).getStringExtra("config");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void system() {
        // Only one started activity is taken per call, so a consent queued behind another activity
        // is handled on a later poll.
        Intent asked = shadowOf(app).getNextStartedActivity();
        if (asked != null && new ComponentName(app, VPNSDK.VPNActivity.class).equals(asked.getComponent())) {
            // Builds the consent activity from the request and answers the prompt it opens with
            // RESULT_OK, as a user who accepts.
            Activity consent = Robolectric.buildActivity(VPNSDK.VPNActivity.class, asked).setup().get();
            ShadowActivity.IntentForResult prompt = shadowOf(consent).getNextStartedActivityForResult();
            shadowOf(consent).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        }
        Intent start = shadowOf(app).getNextStartedService();
        if (start != null) {
            String name = start.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            // A service that stopped itself is rebuilt as a new instance, and create() runs its
            // onCreate once.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                try {
                    services.put(name, service = Robolectric.buildService((Class) Class.forName(name), start).create());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Only OpenVPNService starts are recorded, for config().
            if (name.equals(OpenVPNService.class.getName())) vpnStarts.add(start);
            // Every start uses flags 0 and start id 1.
            service.withIntent(start).startCommand(0, 1);
        }
        Intent stop = shadowOf(app).getNextStoppedService();
        // A stop removes and destroys the controller, so a later start creates a new service.
        if (stop != null) services.remove(stop.getComponent().getClassName()).destroy();
        // Rebuilt from scratch on each call, leaving out services that stopped themselves;
        // setServices replaces what ActivityManager reports.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        services.forEach((name, service) -> {
            if (shadowOf(service.get()).isStoppedBySelf()) return;
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        });
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
    }
}
