/*
 * Robolectric tests of the profile tab: the rows ProfileDataSource offers for each sign-in state,
 * the header, the screen each row opens, saving settings, changing language and colour scheme, TV
 * activation by QR code, logging out and the blocked screen. signIn writes a user into the
 * backend's users table, saves it to the default preferences and sets it on UserRepository, so app
 * and backend agree on it. profileTab builds the tab bar through NewsTest.tabBar and selects
 * tab_map, which holds the profile list. Locale, user and tokens live in statics that outlive a
 * test, hence the locale reset after each test and the re-registered database listener in
 * loadTexts.
 */
package vpn.privateme;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.State;
import vpn.privateme.Utils.ColorSchemeManager;
import vpn.privateme.Utils.ColorSchemeType;
import vpn.privateme.Utils.DeviceManager;
import vpn.privateme.Utils.FirebaseHelper;
import vpn.privateme.Utils.L;
import vpn.privateme.Utils.ProfileAction;
import vpn.privateme.Utils.ProfileDataSource;
import vpn.privateme.Utils.ProfileListObject;
import vpn.privateme.Utils.TokenManager;
import vpn.privateme.Utils.UserRepository;
import vpn.privateme.activities.ActivityResult;
import vpn.privateme.activities.BlockedActivity;
import vpn.privateme.activities.ColorSchemeActivity;
import vpn.privateme.activities.LanguageActivity;
import vpn.privateme.activities.PrivatePolicyActivity;
import vpn.privateme.activities.ProfileActivity;
import vpn.privateme.activities.PurchaseActivity;
import vpn.privateme.activities.QRReaderActivity;
import vpn.privateme.activities.SignChooserActivity;
import vpn.privateme.activities.TabBarActivity;
import vpn.privateme.activities.VPNStatus;
import vpn.privateme.activities.VerifyActivity;
import vpn.privateme.models.User;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static vpn.privateme.Utils.ProfileAction.*;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The id of the user signed in last, so tests can read that user's backend record.
     */
    private String id;

    @After
    public void englishAgain() {
        // The language test switches to de; English is restored so later tests compare English
        // texts.
        L.Companion.setCurrentLocale("en");
    }

    /** A user of the backend, signed in on this device. */
    private User signIn(boolean verified, String expiry) throws Exception {
        // nanoTime gives each call a new id, so several signIns in one test never overwrite one
        // record.
        id = "p" + System.nanoTime();
        Map<String, Object> record = State.record("foreign_id", id, "name", "Anna", "surname", "Smith", "email", id + "@mail.example", "phone", "",
                "phone_code", "", "password", "secret11", "token", verified ? "t" + id : "", "expiry", expiry, "registred_by", "email", "blocked", false);
        State.table("users").put(id, record);
        // The User is built from the same map the backend holds, so both sides hold the same name,
        // password and flags.
        User user = new User(new JSONObject(record));
        user.saveUserToShared(PreferenceManager.getDefaultSharedPreferences(app));
        UserRepository.Companion.setUser(user);
        return user;
    }

    private static List<ProfileAction> actions(List<ProfileListObject> rows) {
        List<ProfileAction> actions = new ArrayList<>();
        // Rows whose action is None are skipped, so the lists compare only rows with an action.
        for (ProfileListObject row : rows) if (row.getAction() != None) actions.add(row.getAction());
        return actions;
    }

    private static ActivityController<TabBarActivity> profileTab() {
        ActivityController<TabBarActivity> tabs = NewsTest.tabBar();
        // The profile list sits under tab_map; the short run lets the tab's view load.
        tabs.get().<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.tab_map);
        Loop.run(200);
        return tabs;
    }

    /** Taps the row with this action; the screen it starts. */
    private static Intent tap(Activity tabs, ProfileAction action) {
        ListView list = tabs.findViewById(R.id.profileList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ProfileListObject) list.getAdapter().getItem(i)).getAction() == action) {
                // A null view is enough because the list listener works from the position; the
                // intent returned is the one that row started.
                list.performItemClick(null, i, i);
                return shadowOf(tabs).getNextStartedActivity();
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no row " + action);
        return null;
    }

    private static String message(Dialog dialog) {
        // The text of the app's dialogs sits in pdlg_tv_message.
        return dialog.<TextView>findViewById(R.id.pdlg_tv_message).getText().toString();
    }

    /** The texts of the database root (statics outlive a test, so the app's listener is asked again). */
    private static void loadTexts() {
        // Adding the app's own listener again makes the database deliver its root once more, so
        // L's texts and language list load; at least two languages mark the load as done.
        FirebaseDatabase.getInstance().getReference().addValueEventListener(FirebaseHelper.Companion.getShared().getListener());
        assertTrue(Loop.until(() -> L.Companion.getLangs().size() >= 2, 30));
    }

    @Test
    public void rowsFollowUserState() throws Exception {
        ProfileDataSource rows = ProfileDataSource.Companion.getShared();
        // Signed out, only LogIn comes before the common rows and there is no LogOut.
        assertEquals(List.of(LogIn, Language, ColorSheme, Support, PrivatePolicy, Version), actions(rows.getList()));
        signIn(false, "");
        // An unverified user gets Settings, Verify and LogOut.
        assertEquals(List.of(Settings, Verify, Language, ColorSheme, Support, PrivatePolicy, LogOut, Version), actions(rows.getList()));
        signIn(true, "");
        // A verified user with no expiry gets Purchase and QR in place of Verify.
        assertEquals(List.of(Settings, Purchase, QR, Language, ColorSheme, Support, PrivatePolicy, LogOut, Version), actions(rows.getList()));
        signIn(true, "2099-01-01T00:00");
        // A future expiry removes the Purchase row.
        assertEquals(List.of(Settings, QR, Language, ColorSheme, Support, PrivatePolicy, LogOut, Version), actions(rows.getList()));
    }

    @Test
    public void headerShowsSignInKindAndExpiry() throws Exception {
        signIn(true, "2030-01-01T10:00");
        TabBarActivity tabs = profileTab().get();
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.board_user).getVisibility());
        // getCreatedFromResId names the drawable resource: an email-registered user shows the
        // email icon and the disabled phone icon.
        assertEquals(R.drawable.email, shadowOf(tabs.<ImageView>findViewById(R.id.email).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.unable_phone, shadowOf(tabs.<ImageView>findViewById(R.id.phone).getDrawable()).getCreatedFromResId());
        // The expiry 2030-01-01T10:00 is shown as 01.01.2030 after the full name; the time is
        // dropped.
        assertEquals("Anna Smith\nExpiry on 01.01.2030", tabs.<TextView>findViewById(R.id.expiry).getText().toString());
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        loadTexts();
        ActivityController<TabBarActivity> controller = profileTab();
        TabBarActivity tabs = controller.get();
        assertEquals(SignChooserActivity.class.getName(), tap(tabs, LogIn).getComponent().getClassName());
        Intent policy = tap(tabs, PrivatePolicy);
        PrivatePolicyActivity text = Robolectric.buildActivity(PrivatePolicyActivity.class, policy).setup().get();
        // The policy text comes from the database texts loaded at the start of the test.
        assertTrue(text.<TextView>findViewById(R.id.textView).getText().toString().startsWith("We keep no logs"));
        // Support starts a chooser; the mail intent itself is wrapped in EXTRA_INTENT.
        Intent mail = tap(tabs, Support).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@mailhost.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        signIn(false, "");
        // The list is rebuilt on resume, so each change of user needs a pause and resume before
        // its new row can be tapped.
        controller.pause().resume();
        assertEquals(VerifyActivity.class.getName(), tap(tabs, Verify).getComponent().getClassName());
        signIn(true, "");
        controller.pause().resume();
        assertEquals(PurchaseActivity.class.getName(), tap(tabs, Purchase).getComponent().getClassName());
    }

    @Test
    public void settingsSaveToBackend() throws Exception {
        signIn(true, "");
        ActivityController<TabBarActivity> tabs = profileTab();
        Intent open = tap(tabs.get(), Settings);
        // Paused as it would be under the settings screen.
        tabs.pause();
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
        screen.<EditText>findViewById(R.id.name).setText("Annette");
        screen.findViewById(R.id.passwordTextBlock).performClick();
        screen.<EditText>findViewById(R.id.curPass).setText("secret11");
        screen.<EditText>findViewById(R.id.newPass).setText("secret22");
        screen.<EditText>findViewById(R.id.confirmPass).setText("secret22");
        screen.findViewById(R.id.save).performClick();
        // Saving runs in the background; UserRepository's working flag marks its end.
        assertTrue(Loop.until(() -> !UserRepository.Companion.isWorkingNow().get(), 30));
        assertEquals("Annette", State.table("users").get(id).get("name"));
        assertEquals("secret22", State.table("users").get(id).get("password"));
        // Both the new name and the new password must reach the backend record before the
        // confirmation shows.
        assertEquals("saved", message(screen.getOkDialog()));

        // The same form with a wrong current password must be refused with the dialog below.
        screen.<EditText>findViewById(R.id.curPass).setText("wrong-one");
        screen.findViewById(R.id.save).performClick();
        assertTrue(Loop.until(() -> !UserRepository.Companion.isWorkingNow().get(), 30));
        assertEquals("Wrong password", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void languageRelocalizesAndTellsBackend() throws Exception {
        loadTexts();
        DeviceManager.Companion.updateToken("lang-device");
        ActivityController<TabBarActivity> tabs = profileTab();
        Intent open = tap(tabs.get(), Language);
        tabs.pause();
        LanguageActivity screen = Robolectric.buildActivity(LanguageActivity.class, open).setup().get();
        // The list shows the languages in the order of L's list, so the index of "de" is its row
        // position.
        int de = L.Companion.getLangs().indexOf("de");
        screen.<ListView>findViewById(R.id.list).performItemClick(null, de, de);
        assertTrue(screen.isFinishing());
        // The locale is stored in the preferences before the screen finishes; the backend's push
        // record is updated later, hence the wait.
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(app).getString("locale", ""));
        assertTrue(Loop.until(() -> "de".equals(State.table("push").get("lang-device").get("locale")), 30));
        tabs.resume();
        ListView list = tabs.get().findViewById(R.id.profileList);
        // Row 3 of the drawn list is the Language row; its label now comes from the de texts.
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("Sprache", row.<TextView>findViewById(R.id.describer).getText().toString());
    }

    @Test
    public void colourSchemeRecolours() {
        ActivityController<TabBarActivity> tabs = profileTab();
        Intent open = tap(tabs.get(), ColorSheme);
        tabs.pause();
        ColorSchemeActivity screen = Robolectric.buildActivity(ColorSchemeActivity.class, open).setup().get();
        // Position 1 is the dark scheme.
        screen.<ListView>findViewById(R.id.list).performItemClick(null, 1, 1);
        assertEquals(ColorSchemeType.Dark, ColorSchemeManager.Companion.getShared().getCurrentScheme());
        // The scheme screen recolours at once; the tab bar picks the scheme up on resume.
        assertEquals(app.getColor(R.color.bg_dark), ((ColorDrawable) screen.findViewById(R.id.main).getBackground()).getColor());
        tabs.resume();
        assertEquals(app.getColor(R.color.panel_dark), ((ColorDrawable) tabs.get().findViewById(R.id.bottom_navigation).getBackground()).getColor());
    }

    @Test
    public void qrReaderActivatesTv() throws Exception {
        signIn(true, "");
        // Camera permission and feature are granted so the QR row opens the reader.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ActivityController<TabBarActivity> tabs = profileTab();
        tap(tabs.get(), QR);
        tabs.pause();
        ShadowActivity.IntentForResult started = shadowOf(tabs.get()).getNextStartedActivityForResult();
        // The request code is checked so the result delivered below routes back to the same
        // handler.
        assertEquals(12342, started.requestCode);
        QRReaderActivity reader = Robolectric.buildActivity(QRReaderActivity.class, started.intent).setup().get();
        // No camera runs here, so the reader's listener is taken by reflection and handed a
        // decoded text directly.
        QRCodeReaderView.OnQRCodeReadListener camera = ReflectionHelpers.getField(reader.findViewById(R.id.qrView), "mOnQRCodeReadListener");
        // The part after the scheme prefix, tv-code-9, becomes a tv table key linked to the
        // signed-in user's id.
        camera.onQRCodeRead("try2catch_sync_app://tv-code-9", null);
        assertTrue(reader.isFinishing());
        assertEquals(ActivityResult.DONE.getValue(), shadowOf(reader).getResultCode());
        assertTrue(Loop.until(() -> State.table("tv").containsKey("tv-code-9"), 30));
        assertEquals(id, State.table("tv").get("tv-code-9").get("user"));
        tabs.resume();
        // Handing the reader's DONE result to the tab bar is what shows the activation dialog.
        shadowOf(tabs.get()).receiveResult(started.intent, ActivityResult.DONE.getValue(), null);
        Loop.run(100);
        assertEquals("TV Activation Start", message(tabs.get().getOkDialog()));
    }

    @Test
    public void logOutFallsBackToNewUser() throws Exception {
        signIn(true, "");
        // An old token is set so the test can see logout fetch a different one.
        TokenManager.Companion.setDeviceToken("old-device");
        ActivityController<TabBarActivity> tabs = profileTab();
        // Marked connected so logout is seen to disconnect the VPN.
        TabBarActivity.Companion.vpnStatus(VPNStatus.Connected);
        tap(tabs.get(), LogOut);
        assertEquals(VPNStatus.Disconnected, TabBarActivity.Companion.getStatus().get());
        assertFalse(UserRepository.Companion.getUser().isUser());
        // After logout a new device token is fetched; the next line shows it differs from the old
        // one.
        assertTrue(Loop.until(() -> !TokenManager.Companion.getDeviceToken().isEmpty(), 30));
        assertFalse(TokenManager.Companion.getDeviceToken().equals("old-device"));
        ListView list = tabs.get().findViewById(R.id.profileList);
        List<ProfileListObject> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add((ProfileListObject) list.getAdapter().getItem(i));
        // The list on screen falls back to the signed-out rows.
        assertEquals(List.of(LogIn, Language, ColorSheme, Support, PrivatePolicy, Version), actions(shown));
    }

    @Test
    public void blockedScreenSupportAndExit() {
        BlockedActivity blocked = Robolectric.buildActivity(BlockedActivity.class).setup().get();
        blocked.findViewById(R.id.actionButton).performClick();
        Intent mail = shadowOf(blocked).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // checkPermission allows everything, while checkExit throws, so System.exit is stopped,
        // the JVM keeps running and the exit status can be read.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            blocked.findViewById(R.id.exit).performClick();
            fail("Exit ends the process");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The manager is removed in finally so no later test has its exits blocked.
            System.setSecurityManager(null);
        }
        // The activity is also finished along with the exit call.
        assertTrue(blocked.isFinishing());
    }
}
