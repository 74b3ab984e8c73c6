/*
 * Robolectric tests of the web front end's start. MainActivity opens PaywallActivity for a result;
 * closing it without buying makes MainActivity sign in with a free account, get a token and load
 * the bundled HTML page in its WebView, which then talks to the app through the "Android"
 * JavaScript interface. The page's getConfig call is answered by the app evaluating JavaScript
 * that calls the named callback. closePaywall drives the result exchange between the two screens,
 * and the other tests cover the paywall's offerings, a refused token and a token request for a
 * password with form characters.
 */
package vpn.privateme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renlalin.vpnsdk.WebAppInterface;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.State;

/** The web front end's start: MainActivity, the paywall, the free account and the SDK's page. */
@RunWith(RobolectricTestRunner.class)
public class WebFrontEndStartTest {

    @Test
    public void closedPaywallLeadsToFreeAccountTokenAndPageConfig() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PaywallActivity paywall = closePaywall(main);
        assertTrue(paywall.isFinishing());
        // Closing the paywall returns no result intent.
        assertNull(shadowOf(paywall).getResultIntent());

        // The page asks for its config as soon as it loads; the SDK answers once it has logged in.
        WebView web = main.mainView;
        // The interface is added only after the login, so the test waits for it before calling the
        // page's handler.
        assertTrue(Loop.until(() -> shadowOf(web).getJavascriptInterface("Android") != null, 60));
        assertEquals("file:///android_asset/vpngn_html/index.html", shadowOf(web).getLastLoadedUrl());
        ((WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).callHandler("{handler:'getConfig',data:{},cb:'cfg'}");
        assertTrue(Loop.until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("window.androidBridge.messageHandlers['cfg']"), 60));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The text between the first '(' and the last ')' is a JSON string literal whose content
        // is itself JSON, so it is read once as a string and parsed again.
        JSONObject config = new JSONObject((String) new JSONTokener(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).nextValue());

        // The free account the stand-in created is the one whose product the page got.
        String user = main.getSharedPreferences("FREE_DATA", Context.MODE_PRIVATE).getString("u", null);
        Map<String, Object> product = ((List<Map<String, Object>>) State.table("accounts").get(user).get("products")).get(0);
        // The product is itself JSON text inside the config.
        JSONObject account = new JSONObject(config.getString("product"));
        assertEquals(product.get("username"), account.getString("username"));
        assertTrue(account.getBoolean("is_free"));
        assertTrue(new JSONObject(config.getString("ui_config")).has("title"));
        assertTrue(config.getBoolean("embedded"));
    }

    @Test
    public void paywallListsOfferingsAndSubscribeIsNotPaid() {
        PaywallActivity paywall = Robolectric.buildActivity(PaywallActivity.class).setup().get();
        TextView product = paywall.findViewById(R.id.txtProduct);
        // The first offering is shown before any choice.
        assertEquals("3 days trial then $4.99 / 1 month", product.getText().toString());
        Spanned legal = (Spanned) ((TextView) paywall.findViewById(R.id.txtLegal)).getText();
        // The legal text carries a URL span.
        assertEquals("https://portal.service.example/urls/?action=terms", legal.getSpans(0, legal.length(), URLSpan.class)[0].getURL());

        product.performClick();
        // Tapping the product opens a list with the four offerings; picking item 3 changes the
        // product text.
        ListView chooser = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, chooser.getCount());
        shadowOf(chooser).performItemClick(3);
        assertEquals("$39.99 / 1 year", product.getText().toString());

        // Without a receipt subscribing does not close the paywall.
        paywall.findViewById(R.id.subscribeBtn).performClick();
        assertFalse(paywall.isFinishing());
        paywall.onBackPressed();
        assertTrue(paywall.isFinishing());
        // Back cancels the paywall and returns no intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(paywall).getResultCode());
        assertNull(shadowOf(paywall).getResultIntent());
    }

    @Test
    public void refusedTokenShowsErrorAndReopensPaywall() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commit writes at once, so MainActivity reads an account the backend does not know when
        // the paywall closes.
        main.getSharedPreferences("FREE_DATA", Context.MODE_PRIVATE).edit().putString("u", "gone@free.service.example").putString("pw", "x").commit();
        closePaywall(main);
        // A refused token shows the error toast and then asks for the paywall again.
        assertTrue(Loop.until(() -> "Error happened".equals(ShadowToast.getTextOfLatestToast()), 60));
        assertEquals(PaywallActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void tokenForPasswordWithFormCharacters() {
        // The password holds +, &, = and %, which change meaning in a form body unless encoded.
        State.table("accounts").put("sym@free.service.example", State.record("email", "sym@free.service.example", "password", "a+b&c=d%", "last_product_change", 1L));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // An array so the callback can write to it; "none" marks that no answer came yet, since
        // null may itself be the answer.
        String[] token = {"none"};
        LoginConnector.getInstance().getShortToken(screen, "sym@free.service.example", "a+b&c=d%", t -> token[0] = t);
        assertTrue(Loop.until(() -> !"none".equals(token[0]), 30));
        // The token must be non-null and exist in the tokens table.
        assertTrue(token[0] != null && State.table("tokens").containsKey(token[0]));
    }

    /** Opens the paywall MainActivity asked for, closes it and hands MainActivity its result. */
    private static PaywallActivity closePaywall(MainActivity main) {
        // The request code is checked so the result goes to the paywall's handler.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(999, request.requestCode);
        PaywallActivity paywall = Robolectric.buildActivity(PaywallActivity.class, request.intent).setup().get();
        paywall.findViewById(R.id.closeButton).performClick();
        // The paywall's code and intent are passed back the way the system would deliver them.
        shadowOf(main).receiveResult(request.intent, shadowOf(paywall).getResultCode(), shadowOf(paywall).getResultIntent());
        return paywall;
    }
}
