/*
 * Drives the SDK's page bridge under Robolectric. Each test builds the standalone UI activity,
 * takes the JavaScript interface it registered as "Android", and calls callHandler with the JSON a
 * page would send. Replies come back as scripts the SDK evaluates in the WebView, not as return
 * values. So the helpers note the last evaluated script before a call, then step the main looper
 * until a later script with the wanted prefix appears, and parse its argument. CmdProc commands
 * answer through executeHandler notifications keyed by a code that differs from the command
 * number; other handlers answer through the named callback.
 */
package com.renlalin.vpnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.renlalin.vpnsdk.rest.ApiClient;
import com.sun.net.httpserver.HttpServer;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The page's calls into Java (Android.callHandler with the page's JSON) on the standalone SDK screen
 * against the stand-in portal, with the replies read from the scripts Java sends to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    /**
     * Prefix of every notification script; notified strips it and the closing parenthesis to leave
     * the {code, err, data} object.
     */
    private static final String NOTIFY = "window.androidBridge.executeHandler(";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt by open() before each test and again inside closingHandlers, so these always refer
     * to the current screen.
     */
    private VPNGN.UIActivity activity;
    private WebAppInterface android;

    @Before
    public void open() {
        // The parameters are stored before the activity is built; getConfig later reports this
        // subdomain, and closingHandlers checks that closeApp clears them.
        Preferences.setVPNGNParameters(app, new StartParameters("portal.service.example", ""));
        activity = Robolectric.buildActivity(VPNGN.UIActivity.class).setup().get();
        // The interface is read back from the WebView's shadow under the name the page calls, so
        // the tests call exactly the object the page would.
        android = (WebAppInterface) shadowOf(activity.mainView).getJavascriptInterface("Android");
    }

    @Test
    public void account() throws Exception {
        // login creates and signs in a fresh monthly client, so the account commands below run
        // with a session.
        String email = login();
        // Command numbers and notification codes differ: 18 answers with code 22, 19 with 23 and
        // 20 with 24; the account type, a username beginning with vpn and a yyyy-mm-dd expiry date
        // are read from their data.
        assertEquals("Premium Monthly", command(18, "{}", 22).getJSONObject("data").getString("account_type"));
        JSONObject credentials = command(19, "{}", 23).getJSONObject("data");
        assertTrue(credentials.getString("username").startsWith("vpn"));
        assertTrue(command(20, "{}", 24).getJSONObject("data").getString("exp_date").matches("\\d{4}-\\d\\d-\\d\\d"));
        // Command 62 stores new credentials, and command 19 then reports the new username.
        assertEquals(0, command(62, json("user", "u2", "password", "p2"), 62).getInt("err"));
        assertEquals("u2", command(19, "{}", 23).getJSONObject("data").getString("username"));
        // After command 38 succeeds, command 18 answers err 4, and logging in with a wrong
        // password answers 99.
        assertEquals(0, command(38, "{}", 46).getInt("err"));
        assertEquals(4, command(18, "{}", 22).getInt("err"));
        assertEquals(99, command(1, json("username", email, "password", "wrong"), 1).getInt("err"));
    }

    @Test
    public void servers() throws Exception {
        // With premium false the list holds Amsterdam with its server but no London; an empty
        // request includes London.
        JSONObject free = command(2, json("premium", false), 2).getJSONObject("data");
        assertEquals("127.0.0.11", free.getJSONArray("Amsterdam").getJSONObject(0).getString("ip"));
        assertFalse(free.has("London"));
        assertTrue(command(2, "{}", 2).getJSONObject("data").has("London"));
        // Commands 24 and 25 key servers by IP; filtering by country GB leaves exactly the one
        // London address.
        assertEquals("London", command(24, "{}", 29).getJSONObject("data").getJSONObject("127.0.0.12").getString("name"));
        JSONObject british = command(25, json("country", "GB"), 30).getJSONObject("data");
        assertEquals("[\"127.0.0.12\"]", british.names().toString());
        // The portal's timestamp is unchanged, so the list comes from the registry's cache.
        android.setProperty("SERVER_LIST", "[{\"ip\":\"10.0.0.1\",\"name\":\"Cached\"}]");
        assertTrue(command(2, "{}", 2).getJSONObject("data").has("Cached"));
    }

    @Test
    public void checks() throws Exception {
        assertEquals(0, command(6, "{}", 9).getInt("err"));
        // ANDROID_ID is set before command 7 so the reported device id can be compared with a
        // known value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        assertEquals("device1", command(7, "{}", 10).getJSONObject("data").getString("device_id"));
        // Command 8 probes the given server: TCP to the first address on port 1194 succeeds,
        // another address answers 7, and the same address over UDP answers 1.
        assertEquals(0, command(8, json("ip_addr", "127.0.0.11", "port", 1194, "proto", "tcp"), 11).getInt("err"));
        assertEquals(7, command(8, json("ip_addr", "127.0.0.13", "port", 1194, "proto", "tcp"), 11).getInt("err"));
        assertEquals(1, command(8, json("ip_addr", "127.0.0.11", "port", 1194, "proto", "udp"), 11).getInt("err"));
        // No ping program on this machine: answered as a failure.
        assertEquals(2, command(11, json("ip_addr", "127.0.0.11"), 14).getInt("err"));
        assertTrue(command(12, "{}", 15).getJSONObject("data").has("AES_Support"));
        assertTrue(command(13, json("ip_addr", "127.0.0.11"), 16).getJSONObject("data").getString("bandwidth").matches("\\d+"));
    }

    @Test
    public void settings() throws Exception {
        // Each row holds command, data and expected notification code; the command number doubles
        // as the assertion message, so a failing row is named. The domain change in command 9 must
        // stay last, because every later web API call goes to the new host.
        String[][] commands = {{"10", "{\"api_key\":\"k\"}", "13"}, {"14", "{\"cipher\":\"AES-256-GCM\"}", "17"},
                {"29", "{\"status\":true}", "34"}, {"33", "{\"status\":\"enable\"}", "35"}, {"42", "{\"packages\":\"a;b\"}", "55"},
                {"51", "{\"vpn_type\":0}", "51"}, {"9", "{\"api_domain\":\"service.example\"}", "12"}};
        for (String[] c : commands) assertEquals(c[0], 0, command(Integer.parseInt(c[0]), c[1], Integer.parseInt(c[2])).getInt("err"));
        // Command 33 accepts "enable" but answers 1 for "on".
        assertEquals(1, command(33, json("status", "on"), 35).getInt("err"));
        // The API domain now names client-api.service.example, which does not answer: a web API failure.
        assertEquals(2, command(2, "{}", 2).getInt("err"));
    }

    @Test
    public void partnerAccounts() throws Exception {
        // nanoTime makes the email new on every run, so the first creation succeeds and the
        // immediate repeat answers 9.
        String email = "partner" + System.nanoTime() + "@mail.example";
        String client = json("email", email, "password", "pw1", "countrycode", "NL", "type", "monthly");
        // Without an API key, creation is refused with a message in data.err; command 10 then
        // supplies the key.
        assertEquals("No API key provided", command(21, client, 25).getJSONObject("data").getString("err"));
        command(10, json("api_key", "standin-api-key"), 13);
        assertEquals(0, command(21, client, 25).getInt("err"));
        assertEquals(9, command(21, client, 25).getInt("err"));
        String products = json("email", email, "password", "pw1");
        // Command 57 lists the client's products; field collects one attribute across them, e.g.
        // type gives ["monthly"] right after creation.
        assertEquals("[\"monthly\"]", field(command(57, products, 57), "type"));
        assertEquals("Invalid credentials", command(57, json("email", email, "password", "x"), 57).getJSONObject("data").getString("message"));
        // Command 58 adds a free product; command 50 with yearly then leaves the list as monthly,
        // yearly, so the second product's type is the one changed.
        assertEquals(0, command(58, json("email", email, "password", "pw1", "type", "free"), 58).getInt("err"));
        assertEquals("[\"monthly\",\"free\"]", field(command(57, products, 57), "type"));
        assertEquals(0, command(1, json("username", email, "password", "pw1"), 1).getInt("err"));
        assertEquals(0, command(50, json("email", email, "type", "yearly"), 50).getInt("err"));
        assertEquals("[\"monthly\",\"yearly\"]", field(command(57, products, 57), "type"));
        // Command 22 cancels every product; afterwards logging in answers 99, and command 23
        // answers Not supported in data.err.
        assertEquals(0, command(22, json("email", email), 26).getInt("err"));
        assertEquals("[\"Cancelled\",\"Cancelled\"]", field(command(57, products, 57), "status"));
        assertEquals(99, command(1, json("username", email, "password", "pw1"), 1).getInt("err"));
        assertEquals("Not supported", command(23, json("email", email), 27).getJSONObject("data").getString("err"));
    }

    @Test
    public void logsAndCounters() throws Exception {
        assertEquals(0, command(15, json("status", true), 18).getInt("err"));
        // The script last evaluated before the broadcast bounds the search, so only a code-19
        // notification sent after it is accepted.
        String before = shadowOf(activity.mainView).getLastEvaluatedJavascript();
        // setPackage sends the broadcast explicitly to the app's own package; the extras come back
        // as data_in 1000 in the notification and data_out 500 from command 34.
        app.sendBroadcast(new Intent(app.getPackageName() + ".BYTECOUNT").setPackage(app.getPackageName())
                .putExtra("bytesIn", 1000L).putExtra("bytesOut", 500L));
        assertEquals(1000, notified(before, 19).getJSONObject("data").getLong("data_in"));
        assertEquals(500, command(34, "{}", 52).getJSONObject("data").getLong("data_out"));
        // The log is written into the cache dir as openvpn.log; command 40 returns its text
        // unchanged, newline included.
        try (FileWriter log = new FileWriter(new File(app.getCacheDir(), "openvpn.log"))) {
            log.write("engine started\n");
        }
        assertEquals("engine started\n", command(40, "{}", 53).getJSONObject("data").getString("data"));
        // Command 39 is sent only after login; with data it answers 0, and with an empty object it
        // answers 1.
        login();
        assertEquals(0, command(39, json("data", "engine started"), 54).getInt("err"));
        assertEquals(1, command(39, "{}", 54).getInt("err"));
    }

    @Test
    public void errors() throws Exception {
        // "nonsense" makes the inner command text invalid JSON; the SDK still answers, with err 1
        // under notification code 0.
        assertEquals(1, command(-1, "nonsense", 0).getInt("err"));
        assertEquals(1, command(25, "{}", 30).getInt("err"));
        assertEquals(1, command(1, json("username", "a@mail.example"), 1).getInt("err"));
        assertEquals(2, command(13, json("ip_addr", "192.0.2.1"), 16).getInt("err"));
    }

    @Test
    public void pageHandlers() throws Exception {
        // ui_config arrives as a JSON string inside the config, so it is parsed a second time.
        JSONObject config = new JSONObject(reply("getConfig", "{}"));
        assertEquals("PrivateMe VPN", new JSONObject(config.getString("ui_config")).getString("title"));
        assertEquals("portal.service.example", config.getString("subdomain"));
        // updateRegValue answers "1" as the return value of callHandler itself, with no callback;
        // the stored value reads back through getProperty.
        assertEquals("1", android.callHandler("{\"handler\":\"updateRegValue\",\"data\":{\"name\":\"lang\",\"value\":\"de\"}}"));
        assertEquals("de", android.getProperty("lang"));
        android.setProperty("theme", "dark");
        assertEquals("{\"value\":\"dark\"}", reply("getRegValue", json("name", "theme")));
        assertTrue(reply("readFile", json("file", "www/lang.json")).contains("\"connect\""));
        // The expiry is in Unix seconds, three days and one minute ahead: 3*86400+60 = 259260
        // seconds. The extra minute keeps the whole days left at 3 even if seconds pass before
        // setDaysLeft reads the file.
        long expires = System.currentTimeMillis() / 1000 + 3 * 86400 + 60;
        assertEquals("{\"result\":\"success\"}", reply("writeFile", json("file", "www/notify.json", "content", "{\"expired_ts\":" + expires + "}")));
        assertEquals("{\"days_left\":3}", reply("setDaysLeft", "{}"));
        // disableNotification has no callback; its id then shows up in skip_notifications of the
        // same notify.json.
        android.callHandler("{\"handler\":\"disableNotification\",\"data\":{\"id\":\"promo\"}}");
        assertEquals("[\"promo\"]", new JSONObject(reply("readFile", json("file", "www/notify.json"))).getJSONArray("skip_notifications").toString());
        // The encrypted form only has to round-trip through decryptPassword back to the original
        // text.
        String hidden = new JSONObject(reply("encryptPassword", json("password", "secret"))).getString("password");
        assertEquals("secret", new JSONObject(reply("decryptPassword", json("password", hidden))).getString("password"));
        // The login screen reads "user" until setLoginScreen changes it.
        assertEquals("user", reply("getLoginScreen", "{}"));
        android.setLoginScreen("token");
        assertEquals("token", reply("getLoginScreen", "{}"));
        assertEquals("restored", reply("restoreIAP", "{}"));
        // loggingJS writes the page's text to the log under tag JS, which ShadowLog captures.
        android.callHandler("{\"handler\":\"loggingJS\",\"data\":{\"data\":\"hello\"}}");
        assertTrue(ShadowLog.getLogsForTag("JS").stream().anyMatch(log -> log.msg.equals("hello")));
    }

    @Test
    public void encryptedPasswordIsNotItsBase64() throws Exception {
        String hidden = new JSONObject(reply("encryptPassword", json("password", "secret"))).getString("password");
        // The encrypted value has the form ===payload===, so element 1 of the split is the
        // payload; decoding it as Base64 must not reveal the password.
        assertFalse(new String(Base64.decode(hidden.split("===")[1], Base64.DEFAULT)).contains("secret"));
        // One stored before passwords were encrypted is still read.
        assertEquals("secret", new JSONObject(reply("decryptPassword", json("password", "===c2VjcmV0\n==="))).getString("password"));
    }

    @Test
    public void quotedBodyKeepsItsEscapedSlashes() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body is a quoted JSON string holding an object whose URL has escaped slashes;
        // getConfig must unwrap the string and unescape them.
        byte[] body = "\"{\\\"iconURL\\\":\\\"https:\\/\\/portal.service.example\\/ui\\/icon.png\\\"}\"".getBytes();
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String api = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            assertEquals("https://portal.service.example/ui/icon.png", ApiClient.getApiInterface(api).getConfig().execute().body().iconURL);
        } finally {
            // Stopped in finally with no delay, so a failed assertion does not leave the server
            // bound.
            server.stop(0);
        }
    }

    @Test
    public void deviceHandlers() throws Exception {
        assertEquals("{\"os\":\"android\",\"version\":35}", reply("getOSVersion", "{}"));
        assertEquals("2.0 Build 1", new JSONObject(reply("getVersion", "{}")).getString("version"));
        // The size is answered as digits, x, digits.
        assertTrue(reply("getScreenSize", "{}").matches("\\d+x\\d+"));
        JSONArray apps = new JSONArray(reply("getInstalledApplicationsList", "{}"));
        // App list entries take the form package:activity; the icon handler accepts the same form
        // and answers a PNG data URI.
        String main = app.getPackageName() + ":vpn.privateme.MainActivity";
        assertTrue(apps.toString().contains("\"" + main + "\""));
        assertTrue(new JSONObject(reply("GetDisplayIconBase64ImageForAddRemoveApp", json("DisplayIcon", main))).getString("dataUri").startsWith("data:image/png;base64,"));
        // The rgba colour loses its alpha: 16, 32 and 48 become 0x10, 0x20 and 0x30, and the
        // status bar becomes opaque 0xFF102030.
        android.callHandler("{\"handler\":\"setStatusBarColor\",\"data\":{\"color\":\"rgba(16, 32, 48, 0.5)\"}}");
        assertEquals(0xFF102030, activity.getWindow().getStatusBarColor());
        // openUrl replaces the URL's host with the configured subdomain, keeps the path /help, and
        // starts an activity for the result.
        android.callHandler("{\"handler\":\"openUrl\",\"data\":{\"url\":\"https://app_name.vpngn.com/help\"}}");
        assertEquals("https://portal.service.example/help", shadowOf(activity).getNextStartedActivity().getDataString());
        android.callHandler("{\"handler\":\"setShortCut\",\"data\":{\"name\":\"VPN\",\"image\":\"\",\"force\":true}}");
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        // The shortcut appears later, so the test waits for a pinned one before checking that its
        // id equals the subdomain.
        await(() -> !shortcuts.getPinnedShortcuts().isEmpty());
        assertEquals("portal.service.example", shortcuts.getPinnedShortcuts().get(0).getId());
    }

    @Test
    public void closingHandlers() {
        // closeApp finishes the activity and clears the stored parameters, so open() runs again
        // before each remaining handler to restore them and build a fresh screen.
        android.callHandler("{\"handler\":\"closeApp\",\"data\":{}}");
        assertTrue(activity.isFinishing());
        assertNull(Preferences.getVPNGNParameters(app));
        for (String handler : new String[]{"closeNotification", "openLoginScreen"}) {
            open();
            android.callHandler("{\"handler\":\"" + handler + "\",\"data\":{}}");
            assertTrue(handler, activity.isFinishing());
        }
    }

    @Test
    public void startOpensTheStandaloneScreen() throws Exception {
        // start stores the given subdomain and starts UIActivity; the activity is then built with
        // that very intent, so the screen is known to open from it and load the bundled index
        // page.
        VPNGN.start(app, "privateme", "", () -> { });
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VPNGN.UIActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(VPNGN.UIActivity.class, intent).setup().get();
        android = (WebAppInterface) shadowOf(activity.mainView).getJavascriptInterface("Android");
        assertEquals("file:///android_asset/vpngn_html/index.html", shadowOf(activity.mainView).getLastLoadedUrl());
        assertEquals("privateme", new JSONObject(reply("getConfig", "{}")).getString("subdomain"));
    }

    /** A new monthly portal client, logged in through the page's commands; returns its email. */
    private String login() throws Exception {
        // nanoTime keeps each client new; the key is set first because creation is refused without
        // one.
        String email = "page" + System.nanoTime() + "@mail.example";
        command(10, json("api_key", "standin-api-key"), 13);
        assertEquals(0, command(21, json("email", email, "password", "pw1", "countrycode", "NL", "type", "monthly"), 25).getInt("err"));
        assertEquals(0, command(1, json("username", email, "password", "pw1"), 1).getInt("err"));
        return email;
    }

    /** The field of each product that GetProducts (cmd 57) answered, as a JSON array. */
    private static String field(JSONObject answer, String name) throws JSONException {
        // getString throws if a product lacks the field, which fails the calling test.
        JSONArray products = answer.getJSONArray("data"), values = new JSONArray();
        for (int i = 0; i < products.length(); i++) values.put(products.getJSONObject(i).getString(name));
        return values.toString();
    }

    /**
     * Arguments alternate key and value, and values keep their Java type, so json("premium",
     * false) gives {"premium":false} and a port stays a number; an odd count throws on the missing
     * value.
     */
    private static String json(Object... pairs) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        return object.toString();
    }

    /** Sends {cmd, data} as the page does (handler CmdProc); returns the SDK's next notification {code, err, data} of the code. */
    private JSONObject command(int cmd, String data, int code) throws Exception {
        // The inner command is embedded as a string value, so the bridge receives escaped JSON
        // text. E.g. command(18, "{}", 22) sends CmdProc with {"data":"{\"cmd\":18,\"data\":{}}"}
        // and waits for a script beginning executeHandler({"code":22,.
        return notified(call("CmdProc", json("data", "{\"cmd\":" + cmd + ",\"data\":" + data + "}")), code);
    }

    /** Calls the handler as the page does; returns the text the page's callback gets. */
    private String reply(String handler, String data) throws Exception {
        String prefix = "window.androidBridge.messageHandlers['cb'](";
        // The callback script carries one JavaScript string literal; wrapping it in brackets and
        // reading element 0 of a JSONArray unescapes it.
        String js = await(call(handler, data), s -> s.startsWith(prefix));
        return new JSONArray("[" + js.substring(prefix.length(), js.length() - 1) + "]").getString(0);
    }

    private String call(String handler, String data) {
        // The last script is taken before calling, so any reply evaluated during callHandler
        // itself already counts as later.
        String before = shadowOf(activity.mainView).getLastEvaluatedJavascript();
        android.callHandler("{\"handler\":\"" + handler + "\",\"data\":" + data + ",\"cb\":\"cb\"}");
        return before;
    }

    /** The first notification {code, err, data} of the code sent to the page after the script `before`. */
    private JSONObject notified(String before, int code) throws JSONException {
        // Matching on the code prefix skips other notifications sent in the meantime.
        String js = await(before, s -> s.startsWith(NOTIFY + "{\"code\":" + code + ","));
        return new JSONObject(js.substring(NOTIFY.length(), js.length() - 1));
    }

    /** The first script sent to the page after `before` that is wanted, running the main looper one task at a time. */
    private String await(String before, Predicate<String> wanted) {
        // A one-element array lets the lambda hand the match out.
        String[] found = {null};
        await(() -> {
            String js = shadowOf(activity.mainView).getLastEvaluatedJavascript();
            // before is compared by identity, so a new script whose text equals the earlier one
            // still counts; null means nothing has been evaluated yet.
            if (js != null && js != before && wanted.test(js)) found[0] = js;
            return found[0] != null;
        });
        return found[0];
    }

    private static void await(BooleanSupplier done) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The condition is tested before each step; after 60 seconds of real time the test fails
        // with timed out.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When the main looper has nothing queued, a short sleep lets background threads post
            // their results; otherwise exactly one task runs, so the condition is checked between
            // tasks.
            if (looper.isIdle()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else looper.runOneTask();
        }
    }
}
