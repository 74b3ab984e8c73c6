/*
 * Hosts the web view created by VPNGN and decides how the user gets a token for it. On start,
 * login() checks for an active paid entitlement. With one, the purchaser id becomes an email for a
 * short-token request; without one, the paywall opens. A purchaser id returned by the paywall
 * follows the same path, while an empty return falls back to free credentials from LoginConnector.
 * Any token failure reopens the paywall, and VPNGN errors or resets rerun login().
 */
package vpn.privateme;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renlalin.vpnsdk.VPNGN;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate and passed to every VPNGN call.
     */
    WebView mainView;

    @Override
    protected void onResume() {
        super.onResume();
        // VPNGN is resumed only once a web view exists.
        if(mainView!=null) {
            VPNGN.resumeActivity(mainView);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        VPNGN.pauseActivity();
    }


    @Override
    public void onBackPressed() {
        // Asks the page's bridge to handle the back action with code 99. evaluateJavascript passes
        // the result JSON-encoded, so the page handled it only when the value is the quoted string
        // "true". Any other value, including null, sends the app to the background rather than
        // finishing it.
        mainView.evaluateJavascript("window.androidBridge.executeHandler({\"code\": 99})", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (!"\"true\"" .equals(value)) {
                    moveTaskToBack(true);
                }
            }
        });
    }

    /**
     * Request code 999 ties the paywall's result to the branch in onActivityResult.
     */
    private void startPaywallActivity() {
        Intent intent = new Intent(this, PaywallActivity.class);
        startActivityForResult(intent, 999);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 999) {
            // The paywall sets a result extra only after a successful purchase. Closing it leaves
            // this branch, which gets free credentials (fetched or cached) and exchanges them
            // through the token_refresh form.
            if (data == null || !data.hasExtra("result")) {
                LoginConnector.getInstance().getFreeLoginData(this, new LoginConnector.LoginDataCallback() {
                    @Override
                    public void onCallback(String user, String password) {
                        if (user == null) {
                            Toast.makeText(MainActivity.this, "Error happened", Toast.LENGTH_LONG).show();
                            startPaywallActivity();
                        } else {
                            LoginConnector.getInstance().getShortToken(MainActivity.this, user, password, new LoginConnector.TokenCallback() {
                                @Override
                                public void onResponse(String token) {
                                    if (token == null) {
                                        Toast.makeText(MainActivity.this, "Error happened", Toast.LENGTH_LONG).show();
                                        startPaywallActivity();
                                    } else {
                                        startVPNGN(token);
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                // The extra holds the purchaser id returned by the purchase.
                loadActiveSubscription(data.getStringExtra("result"));
            }

        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        mainView = VPNGN.initWebView(this);
        login();
    }

    private void loadActiveSubscription(final String data) {
        LoginConnector.getInstance().getShortToken(MainActivity.this, data + "@rc.portal.service.example", null, new LoginConnector.TokenCallback() {
            @Override
            public void onResponse(String token) {
                if (token == null) {
                    Toast.makeText(MainActivity.this, "Error happened", Toast.LENGTH_LONG).show();
                    startPaywallActivity();
                } else {
                    startVPNGN(token);
                }
            }
        });
    }

    /**
     * When IAPEnabled is false, nothing happens here: no token is requested and the paywall is not
     * opened.
     */
    private void login() {
        if (PurchasesHelper.IAPEnabled) {
            PurchasesHelper.getIAPData(new PurchasesHelper.LoginCallback() {
                @Override
                public void onComplete(String data) {
                    if (data == null) {
                        startPaywallActivity();
                    } else {
                        loadActiveSubscription(data);
                    }
                }
            });
        }
    }

    /**
     * Hands the token and web view to VPNGN. Its error and reset callbacks, and any exception
     * thrown here, all rerun login(), which may open the paywall again.
     */
    private void startVPNGN(String token) {
        try {
            Log.d("VPNGN", "StartVPNGN");
            VPNGN.initActivity(this, mainView, "portal.service.example", token, "user", true, new VPNGN.OnError() {
                @Override
                public void onError() {
                    login();
                }
            }, new VPNGN.OnReset() {
                @Override
                public void reset() {
                    login();
                }
            });
        } catch (Exception e) {
            login();
        }
    }

}
