/*
 * Runs the sign-up, verification, sign-in, password reset and social sign-in screens end to end.
 * Screens are built with start, fed text with type or typeKeys, and their results are passed back
 * by hand with receiveResult, as the system would do between activities. Requests go to the
 * backend, whose records the tests seed and read through State tables. Because requests finish
 * asynchronously, tests poll either a repository's isWorkingNow flag or visible state with
 * Loop.until. Every controller started is kept and paused in leave, so no screen keeps listening
 * into the next test.
 */
package vpn.privateme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.textfield.TextInputLayout;
import com.jaychang.sa.SocialUser;
import com.jaychang.sa.facebook.SimpleAuth;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.State;
import vpn.privateme.Loop;
import vpn.privateme.Offline;
import vpn.privateme.R;
import vpn.privateme.Utils.ResendCodeManager;
import vpn.privateme.Utils.TutorialManager;
import vpn.privateme.Utils.UserRepository;
import vpn.privateme.models.User;
import vpn.privateme.models.UserSendModel;

/** Sign up, verify, sign in, forgot and change password, social sign-in, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SignTest {
    /**
     * The result code the sign screens set on success; it is compared against each shadow's
     * recorded result code.
     */
    private static final int DONE = ActivityResult.DONE.getValue();

    /**
     * Every controller built by start, in build order, for leave to pause.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** The one-time tips are seen (their 8 s timers would outlive the test). */
    @Before
    public void tipsSeen() {
        TutorialManager.Companion.getShared().setForgotShown();
        TutorialManager.Companion.getShared().setResendShown();
    }

    /** Paused, the screens stop listening to the shared flags and stop their timers, as when they leave. */
    @After
    public void leave() {
        // Only pausing, not destroying, is needed here, since pausing is what detaches the
        // listeners and timers.
        for (ActivityController<?> screen : screens) screen.pause();
    }

    @Test
    public void signUpWithPickedCountryPhoneThenVerifyFromLink() {
        SignChooserActivity chooser = start(SignChooserActivity.class, null).get();
        chooser.findViewById(R.id.signUp).performClick();
        // The chooser starts sign-up for a result; the same intent both builds the screen and keys
        // the result delivered back later.
        Intent toSignUp = shadowOf(chooser).getNextStartedActivityForResult().intent;
        ActivityController<SignUpActivity> controller = start(SignUpActivity.class, toSignUp);
        SignUpActivity up = controller.get();

        up.findViewById(R.id.phone_code).performClick();
        Intent toPicker = shadowOf(up).getNextStartedActivityForResult().intent;
        CountryPickerActivity picker = start(CountryPickerActivity.class, toPicker).get();
        // The search narrows the country list, and the next wait needs exactly one row left.
        type(picker, R.id.search, "united kingdom");
        ListView list = picker.findViewById(R.id.list);
        // Filtering is polled because it may apply after the text change returns.
        assertTrue(Loop.until(() -> list.getAdapter().getCount() == 1, 5));
        // Clicking the only row sets the picker's result intent and result code, which are read
        // just below.
        list.performItemClick(null, 0, 0);
        // The result is delivered between pause and resume, the order in which Android returns to
        // an activity that launched another one for a result.
        controller.pause();
        shadowOf(up).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.resume();
        // The picked country shows as "+44" here, but is stored without the plus sign, as checked
        // below.
        assertEquals("+44", text(up, R.id.phone_code));

        type(up, R.id.name, "Ann");
        type(up, R.id.surname, "Lee");
        // Typed key by key because the form reacts to the phone field on each keystroke, as
        // fieldsAreValidatedBeforeAnyRequest shows.
        typeKeys(up, R.id.phone_number, "7400123456");
        type(up, R.id.password, "secret1");
        type(up, R.id.confirmPassword, "secret1");
        up.findViewById(R.id.signup).performClick();
        // The screen finishes only after the backend accepts the sign-up, so waiting for
        // isFinishing also waits for the request.
        assertTrue(Loop.until(up::isFinishing, 10));
        assertEquals(DONE, shadowOf(up).getResultCode());
        // The new record is looked up by phone; its foreign_id must also be the one saved in the
        // device preferences.
        Map<String, Object> stored = State.find("users", "phone", "7400123456");
        assertEquals("44", stored.get("phone_code"));
        assertEquals(stored.get("foreign_id"), PreferenceManager.getDefaultSharedPreferences(up).getString("foreign_id", ""));

        // DONE from sign-up makes the chooser go on to verification.
        shadowOf(chooser).receiveResult(toSignUp, DONE, null);
        assertEquals(VerifyActivity.class.getName(), shadowOf(chooser).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The link is resolved through the manifest to VerifyActivity, and the code at the end of
        // its path fills the code field.
        VerifyActivity verify = open(VerifyActivity.class, "https://backend.example/user/verify/" + stored.get("code"));
        assertEquals(stored.get("code"), text(verify, R.id.code));
        verify.findViewById(R.id.verify).performClick();
        assertTrue(Loop.until(verify::isFinishing, 10));
        assertEquals(DONE, shadowOf(verify).getResultCode());
        assertTrue(UserRepository.Companion.getUser().isVerifiedUser());
    }

    @Test
    public void signInWithPhoneShowsTheServersErrorThenSucceeds() {
        // The seeded user's password is "secret1", so "wrong12" must be refused.
        seed("in1", "in@mail.example", "2015550142");
        SignInActivity in = start(SignInActivity.class, null).get();
        typeKeys(in, R.id.phone_number, "2015550142");
        type(in, R.id.password, "wrong12");
        // On this screen the sign-in button's id is signup too.
        in.findViewById(R.id.signup).performClick();
        assertDialog("Wrong login or password");
        // A refused sign-in leaves the screen open so the user can try again.
        assertFalse(in.isFinishing());

        type(in, R.id.password, "secret1");
        in.findViewById(R.id.signup).performClick();
        assertTrue(Loop.until(in::isFinishing, 10));
        assertEquals(DONE, shadowOf(in).getResultCode());
        // A successful sign-in makes the seeded id the current user's foreign_id.
        assertEquals("in1", UserRepository.Companion.getUser().getForeign_id());
    }

    @Test
    public void forgotThenChangePasswordFromLink() {
        seed("fp1", "forgot@mail.example", "");
        SignInActivity in = start(SignInActivity.class, null).get();
        type(in, R.id.email, "forgot@mail.example");
        // The forgot request uses only the e-mail field.
        in.findViewById(R.id.forgot).performClick();
        assertDialog("We have sent you a link to change the password");

        // The backend's reset record for that user holds the token that the reset link carries.
        String token = (String) State.find("resets", "user", "fp1").get("token");
        ChangePasswordActivity change = open(ChangePasswordActivity.class, "https://backend.example/password/reset?token=" + token);
        // Matching fields, then a changed password, then restored again: the button's state is
        // recomputed on each edit of either field, so it is disabled while they differ.
        type(change, R.id.password, "newpass1");
        type(change, R.id.confirmPassword, "newpass1");
        type(change, R.id.password, "newpass2");
        assertFalse(change.findViewById(R.id.signup).isEnabled());
        type(change, R.id.password, "newpass1");
        change.findViewById(R.id.signup).performClick();
        assertDialog("Password changed");
        // The first button of the confirmation dialog closes the screen.
        ShadowDialog.getLatestDialog().<android.view.ViewGroup>findViewById(R.id.pdlg_ll_buttons).getChildAt(0).performClick();
        assertTrue(change.isFinishing());
        // Only the matching value typed last is stored.
        assertEquals("newpass1", State.table("users").get("fp1").get("password"));
    }

    @Test
    public void googleSignInFinishesForTheVerifiedUser() {
        SignChooserActivity chooser = start(SignChooserActivity.class, null).get();
        chooser.findViewById(R.id.google).performClick();
        Intent signIn = shadowOf(chooser).getNextStartedActivityForResult().intent;
        // The result carries the account under the key the chooser reads; the account holds only
        // an e-mail address.
        Intent result = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account("g+vpn@mail.example", "com.google")));
        shadowOf(chooser).receiveResult(signIn, Activity.RESULT_OK, result);
        // The chooser finishes once the backend has registered the account, so the user record can
        // be checked right after.
        assertTrue(Loop.until(chooser::isFinishing, 10));
        User user = UserRepository.Companion.getUser();
        assertEquals("socialgoogle", user.getRegistred_by());
        // The current user and the backend record found by that address share one foreign_id.
        assertEquals(user.getForeign_id(), State.find("users", "email", "g+vpn@mail.example").get("foreign_id"));
    }

    @Test
    public void facebookSignInEndsAfterLeavingTheAppMidRequest() {
        // SimpleAuth.user supplies the social user to the click; it is read during the click, so
        // it is cleared right after.
        SimpleAuth.user = new SocialUser("fb-1", "Fay Book", "fay@mail.example");
        ActivityController<SignChooserActivity> chooser = start(SignChooserActivity.class, null);
        chooser.get().findViewById(R.id.facebook).performClick();
        SimpleAuth.user = null;
        // the request starts; the user leaves and comes back before its answer is handled
        shadowOf(Looper.getMainLooper()).runOneTask();
        // A pause and resume while the request is in flight must not stop the screen from
        // finishing with the Facebook user.
        chooser.pause().resume();
        assertTrue(Loop.until(chooser.get()::isFinishing, 10));
        assertEquals("socialfb", UserRepository.Companion.getUser().getRegistred_by());
    }

    @Test
    public void fieldsAreValidatedBeforeAnyRequest() {
        SignUpActivity up = start(SignUpActivity.class, null).get();
        View signup = up.findViewById(R.id.signup);
        // Five digits: the e-mail block stays visible. After the next five, the phone "2015550142"
        // is complete and the block is hidden.
        typeKeys(up, R.id.phone_number, "20155");
        assertEquals(View.VISIBLE, up.findViewById(R.id.emailBlock).getVisibility());
        typeKeys(up, R.id.phone_number, "50142");
        assertEquals(View.GONE, up.findViewById(R.id.emailBlock).getVisibility());
        // With the phone cleared, e-mail becomes the way to sign up, so its validity shows in the
        // hint and the linear block appears.
        type(up, R.id.phone_number, "");
        type(up, R.id.email, "not-an-email");
        assertTrue(up.<TextInputLayout>findViewById(R.id.emailBlock).getHint().toString().contains("Email not valid"));
        assertEquals(View.VISIBLE, up.findViewById(R.id.linear).getVisibility());
        type(up, R.id.password, "12345");
        // Five characters fail the rule that a password must be longer than five; "secret1" has
        // seven.
        assertEquals("Length must be more than 6", up.<EditText>findViewById(R.id.password).getError().toString());
        type(up, R.id.email, "ok@mail.example");
        // A valid e-mail hides the linear block again.
        assertEquals(View.GONE, up.findViewById(R.id.linear).getVisibility());
        type(up, R.id.password, "secret1");
        type(up, R.id.confirmPassword, "secret2");
        // The confirmation is compared with the password on every edit, and the button stays
        // disabled until they match.
        assertEquals("Not match", up.<EditText>findViewById(R.id.confirmPassword).getError().toString());
        assertFalse(signup.isEnabled());
        type(up, R.id.confirmPassword, "secret1");
        assertTrue(signup.isEnabled());
        // "ok@mail" fails the e-mail check, which disables the button again.
        type(up, R.id.email, "ok@mail");
        assertFalse(signup.isEnabled());
    }

    @Test
    public void verifyCodeLengthAndResendCooldown() {
        seed("vr1", "verify@mail.example", "");
        User user = UserRepository.Companion.getUser();
        user.setForeign_id("vr1");
        user.setEmail("verify@mail.example");
        // A resend date at the epoch means the cooldown is long over, so the button offers
        // "Resend".
        UserRepository.Companion.setResend_date(new Date(0));
        VerifyActivity verify = start(VerifyActivity.class, null).get();
        TextView button = verify.findViewById(R.id.verify);
        assertEquals("Resend", button.getText().toString());
        button.performClick();
        // The seeded code is "654321", so a different stored code shows the resend reached the
        // backend.
        assertTrue(Loop.until(() -> !"654321".equals(State.table("users").get("vr1").get("code")), 10));
        assertFalse(button.isEnabled());
        // After a resend the button shows a countdown in the form " 05 : 00 " or " 04 : 59 "; the
        // pattern allows both because a second may pass before the check.
        assertTrue(button.getText().toString().matches(" 0[45] : \\d\\d "));

        // Five digits give the length error; exactly six switch the button to "Next" and enable
        // it, even while the cooldown runs.
        type(verify, R.id.code, "12345");
        assertEquals("Length must be 6", verify.<EditText>findViewById(R.id.code).getError().toString());
        assertFalse(button.isEnabled());
        type(verify, R.id.code, "123456");
        assertEquals("Next", button.getText().toString());
        assertTrue(button.isEnabled());
    }

    @Test
    public void signUpWithPlusInEmail() {
        SignUpActivity up = start(SignUpActivity.class, null).get();
        type(up, R.id.name, "Ann");
        type(up, R.id.surname, "Lee");
        type(up, R.id.email, "ann+vpn@mail.example");
        type(up, R.id.password, "secret1");
        type(up, R.id.confirmPassword, "secret1");
        up.findViewById(R.id.signup).performClick();
        assertTrue(Loop.until(up::isFinishing, 10));
        assertEquals(UserRepository.Companion.getUser().getForeign_id(), State.find("users", "email", "ann+vpn@mail.example").get("foreign_id"));
    }

    /** An e-mail account with the model's default, empty phone code: registers, signs in, asks for a reset. */
    @Test
    public void emailWithoutPhoneCode() {
        UserRepository repo = UserRepository.Companion.getShared();
        // Registered straight through the repository, with every phone-related argument left
        // empty.
        repo.registerUser(new UserSendModel("Ann", "Lee", "secret1", "nocode@mail.example", "", "", "", ""));
        // Each repository call is awaited through isWorkingNow before the next one starts.
        assertTrue(Loop.until(() -> !UserRepository.Companion.isWorkingNow().get(), 10));
        Object id = State.find("users", "email", "nocode@mail.example").get("foreign_id");
        // A fresh User clears the signed-in state, so the foreign_id checked below can only come
        // from authUser.
        UserRepository.Companion.setUser(new User());
        repo.authUser(new UserSendModel("", "", "secret1", "nocode@mail.example", "", "", "", ""));
        assertTrue(Loop.until(() -> !UserRepository.Companion.isWorkingNow().get(), 10));
        assertEquals(id, UserRepository.Companion.getUser().getForeign_id());
        repo.notifyUser(new UserSendModel("", "", "", "nocode@mail.example", "", "", "", ""));
        // The reset request counts as handled once the backend holds a reset record for that user.
        assertTrue(Loop.until(() -> State.find("resets", "user", id) != null, 10));
    }

    @Test
    public void changedPasswordKeepsFormCharacters() {
        seed("cp1", "cp@mail.example", "");
        // The token is put straight into the resets table, so no forgot request is needed.
        State.table("resets").put("cp-token", State.record("token", "cp-token", "user", "cp1"));
        // The new password holds characters that have meaning in form encoding; they must reach
        // the backend unchanged.
        ResendCodeManager.Companion.getShared().changePassword("cp-token", "a&b=c+d%");
        assertTrue(Loop.until(() -> !ResendCodeManager.Companion.isWorkingNow().get(), 10));
        assertEquals("a&b=c+d%", State.table("users").get("cp1").get("password"));
    }

    @Test
    public void changePasswordOfflineEndsWithError() {
        // The password change request fails while the block is open.
        try (Offline offline = new Offline("/password/change_password")) {
            ResendCodeManager.Companion.getShared().changePassword("any", "newpass1");
            assertTrue(Loop.until(() -> !ResendCodeManager.Companion.isWorkingNow().get(), 10));
            // After a failed request the manager ends idle with a non-empty error.
            assertFalse(ResendCodeManager.Companion.getError().isEmpty());
        }
    }

    /** A user the stand-in backend keeps: unverified, with a pending code, password "secret1". */
    private static void seed(String id, String email, String phone) {
        // Fields match what the backend reads; registred_by is "phone" when a phone is given and
        // "email" otherwise.
        State.table("users").put(id, State.record("foreign_id", id, "name", "N", "surname", "S", "email", email, "phone", phone,
                "phone_code", "1", "password", "secret1", "token", "", "expiry", "", "blocked", false,
                "registred_by", phone.isEmpty() ? "email" : "phone", "code", "654321"));
    }

    private <T extends Activity> T open(Class<T> screen, String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Asserts that the manifest routes the link to this screen; setClass then pins the intent
        // to it.
        assertEquals(screen.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return start(screen, view.setClass(RuntimeEnvironment.getApplication(), screen)).get();
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    private static void type(Activity screen, int id, String text) {
        // setText replaces the whole text in a single change.
        screen.<EditText>findViewById(id).setText(text);
    }

    /** Key by key, as a user types. */
    private static void typeKeys(Activity screen, int id, String text) {
        // One append per character, so the text watchers fire once per keystroke.
        for (char c : text.toCharArray()) screen.<EditText>findViewById(id).append("" + c);
    }

    private static String text(Activity screen, int id) {
        return screen.<TextView>findViewById(id).getText().toString();
    }

    /** The dialog shown once the request ends carries the message. */
    private static void assertDialog(String message) {
        // Polls until the latest dialog exists, has a message view and shows this text; the
        // expected message labels the failure.
        assertTrue(message, Loop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pdlg_tv_message) != null
                && message.equals(ShadowDialog.getLatestDialog().<TextView>findViewById(R.id.pdlg_tv_message).getText().toString()), 10));
    }
}
