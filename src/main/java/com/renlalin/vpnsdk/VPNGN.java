/*
 * Hosts a WebView-based VPN screen. start saves the subdomain and token and launches UIActivity,
 * whose onCreate calls initWebView and then initActivity. initActivity routes SDK notifications
 * into the page, exposes WebAppInterface as "Android", loads the bundled index.html and finally
 * calls loadUI. loadUI logs in or reuses the stored account, fetches a config descriptor, then the
 * raw UI config and the icon, and falls back at each step to copies cached in shared preferences
 * under keys ending in the subdomain. errorHandler and ioCounterHandler are static, so the latest
 * start or setIOCounter call applies to every UIActivity instance.
 */
package com.renlalin.vpnsdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.gson.Gson;
import com.renlalin.vpnsdk.interfaces.LoginListener;
import com.renlalin.vpnsdk.interfaces.NotificationPermissionRequest;
import com.renlalin.vpnsdk.interfaces.PermissionRequestHandler;
import com.renlalin.vpnsdk.rest.AmapiClient;
import com.renlalin.vpnsdk.rest.ApiClient;
import com.renlalin.vpnsdk.rest.ApiInterface;
import com.renlalin.vpnsdk.rest.model.AmapiConfigResponse;
import com.renlalin.vpnsdk.rest.model.RefreshTokenResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VPNGN {
    /**
     * Set by start and called from UIActivity's error listener just before the activity finishes;
     * when null, a failure only closes the screen.
     */
    private static OnError errorHandler;
    /**
     * Fed by UIActivity's byte-count receiver; while null, incoming counts are dropped.
     */
    private static OnIOCount ioCounterHandler;

    /**
     * Chains three callbacks. loginListener fetches the config descriptor, configLoader fetches
     * the raw UI config and the icon, and configSetter caches the config and hands it to the page.
     * Every network step falls back to the last value cached for this subdomain, so the UI can
     * start offline once it has loaded before. The errorHandler parameter shadows the static
     * field, and it fires only when neither the network nor the cache yields data.
     */
    private static void loadUI(Activity activity, String subdomain, String token, WebAppInterface webAppInterface, OnError errorHandler) {
        ApiInterface api = ApiClient.getApiInterface("https://" + subdomain + "/");
        VPNSDK.instance.sdkCore.setAPIDomain(subdomain);
        IConfigSetter configSetter = new IConfigSetter() {
            @Override
            public void onConfigSet(AccountDetails accountDetails, String config) {
                // A null config means the download failed, so the cached copy for this subdomain
                // is tried before giving up.
                if (config == null) config = Preferences.getVPNGNSharedPreferences(activity).getString("config_data__" + subdomain, null);
                if (config == null) {
                    if (errorHandler != null) errorHandler.onError();
                    return;
                }
                // A fresh download is saved here, and it becomes the fallback for the next start.
                Preferences.getVPNGNSharedPreferences(activity).edit().putString("config_data__" + subdomain, config).apply();
                // Without account details (no stored login), the page gets an empty JSON object in
                // place of account data.
                if (accountDetails == null) webAppInterface.setConfigData("{}", config);
                else webAppInterface.setConfigData(new Gson().toJson(accountDetails.toMap()), config);
            }
        };

        IConfigLoader configLoader = new IConfigLoader() {
            @Override
            public void onConfigLoad(AccountDetails accountDetails, AmapiConfigResponse response) {
                // The raw config is fetched asynchronously while the icon loads on its own thread
                // below, so setConfigData and setIconData can reach the page in either order.
                AmapiClient.getApiInterface().getRawConfig(response.uiConfigURL).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() == null) {
                            configSetter.onConfigSet(accountDetails, null);
                            return;
                        }

                        try {
                            // string() reads the whole body, and a read error is handled like a
                            // missing body: the cached config is used.
                            String str = response.body().string();
                            configSetter.onConfigSet(accountDetails, str);
                        } catch (IOException e) {
                            configSetter.onConfigSet(accountDetails, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        configSetter.onConfigSet(accountDetails, null);
                    }
                });

                String iconURL = response.iconURL;

                // URLConnection blocks, so the icon is fetched on a separate thread. It is
                // re-encoded as PNG before caching, so the stored Base64 always holds PNG bytes.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL(iconURL);
                            URLConnection connection = url.openConnection();
                            // Failing to connect within five seconds throws an IOException, which
                            // lands in the catch below and uses the saved icon.
                            connection.setConnectTimeout(5000);
                            InputStream input = connection.getInputStream();
                            Bitmap bitmap = BitmapFactory.decodeStream(input);
                            input.close();
                            // Data that is no image is taken like a failed download: the saved icon is used.
                            if (bitmap == null) throw new IOException("The icon is not an image");
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte bytes[] = stream.toByteArray();

                            Preferences.getVPNGNSharedPreferences(activity).edit().putString("config_icon__" + subdomain, Base64.encodeToString(bytes, Base64.DEFAULT)).apply();
                            webAppInterface.setIconData(bitmap);
                        } catch (IOException e) {
                            // Any IOException, including a malformed URL or a timeout, falls back
                            // to the icon cached for this subdomain. With no cached icon,
                            // setIconData is never called.
                            String saved = Preferences.getVPNGNSharedPreferences(activity).getString("config_icon__" + subdomain, null);
                            if (saved != null) {
                                byte[] bytes = Base64.decode(saved.getBytes(), Base64.DEFAULT);
                                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                webAppInterface.setIconData(bmp);
                            }
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        };

        LoginListener loginListener = new LoginListener() {
            @Override
            public void onLoginFailed(boolean accountRequestFailed) {
                // accountRequestFailed is not examined, so every login failure is reported the
                // same way.
                if (errorHandler != null) errorHandler.onError();
            }

            @Override
            public void onLoginSuccess(AccountDetails accountDetails) {
                // The descriptor comes from the subdomain's own API, while the URLs inside it are
                // fetched through AmapiClient.
                api.getConfig().enqueue(new Callback<AmapiConfigResponse>() {
                    @Override
                    public void onResponse(Call<AmapiConfigResponse> call, Response<AmapiConfigResponse> response) {
                        AmapiConfigResponse configResponse = response.body();
                        // A response with no body, such as an HTTP error status, takes the same
                        // path as a network failure, with a null Throwable.
                        if (configResponse == null) onFailure(call, null);
                        else {
                            // The whole descriptor is cached as JSON so that onFailure can rebuild
                            // it with Gson when the network is unavailable.
                            Preferences.getVPNGNSharedPreferences(activity).edit().putString("config__" + subdomain, new Gson().toJson(configResponse)).apply();
                            configLoader.onConfigLoad(accountDetails, configResponse);
                        }
                    }

                    @Override
                    public void onFailure(Call<AmapiConfigResponse> call, Throwable t) {
                        String val = Preferences.getVPNGNSharedPreferences(activity).getString("config__" + subdomain, null);
                        if (val == null) {
                            if (errorHandler != null) errorHandler.onError();
                        }
                        else configLoader.onConfigLoad(accountDetails, new Gson().fromJson(val, AmapiConfigResponse.class));
                    }
                });
            }
        };

        // An empty token means resuming from the stored login. With no stored account, the config
        // still loads with null details; otherwise a short token is requested for the stored long
        // token.
        if ("".equals(token)) {
            AccountDetails details = VPNSDK.instance.sdkCore.getAccountDetails();
            if (details == null) {
                loginListener.onLoginSuccess(null);
            }
            else {
                VPNSDK.instance.sdkCore.getShortToken(details.longToken, new SDKCore.TokenCallback() {
                    @Override
                    public void onGetToken(String token, long productChange) {
                        // A new login happens only when a token arrives and productChange is newer
                        // than the stored lastProductChange. For example, stored 5 and received 7
                        // triggers a login, while received 5 reuses the stored details.
                        if (token == null || productChange <= details.lastProductChange) {
                            loginListener.onLoginSuccess(details);
                        }
                        else {
                            VPNSDK.instance.sdkCore.login("$$short_token$$", token, loginListener);
                        }
                    }
                });
            }
        }
        else {
            VPNSDK.instance.sdkCore.login("$$short_token$$", token, loginListener);
        }
    }

    /**
     * Creates the WebView, makes it the activity's content and enables JavaScript, DOM storage and
     * file-URL access so the bundled HTML page can run. On Android 13 and later it also registers
     * a notification-permission launcher. registerForActivityResult must be called before the
     * activity is started, so this has to run from onCreate.
     */
    public static WebView initWebView(AppCompatActivity activity) {
        WebView mainView = new WebView(activity);
        activity.setContentView(mainView);
        WebSettings webSettings = mainView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setDomStorageEnabled(true);
        // Where supported, forced darkening is limited to the page's own dark-theme styles.
        if (WebViewFeature.isFeatureSupported("FORCE_DARK_STRATEGY")) {
            WebSettingsCompat.setForceDarkStrategy(mainView.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mainView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            mainView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Remote WebView debugging is enabled only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Before Android 13, POST_NOTIFICATIONS needs no runtime request, so no permission bridge
        // is set up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return mainView;
        else {
            HandlerLauncher handlerLauncher = new HandlerLauncher();
            // Whether the permission is granted or denied, the waiting SDK handler is released;
            // the result changes only the log line.
            ActivityResultLauncher<String> requestPermissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    Log.d("PERMISSION", "PERMISSION GRANTED");
                    handlerLauncher.run();
                }
                else {
                    Log.d("PERMISSION", "PERMISSION DENIED");
                    handlerLauncher.run();
                }
            });

            // Exposed to the page as window.Permission. proceed("grant") asks the system for the
            // permission, and any other mode skips the request; both routes end in
            // handlerLauncher.run().
            mainView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void proceed(String mode) {
                    if ("grant".equals(mode))
                        requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
                    else
                        handlerLauncher.run();
                }
            }, "Permission");

            // When sdkCore asks for notification permission, its handler is released at once
            // unless the permission is missing and no rationale is due. In that case the page gets
            // a notification with code 77, and the handler waits in handlerLauncher for the page
            // to call proceed.
            VPNSDK.instance.sdkCore.setPermissionRequestHandler(new NotificationPermissionRequest() {
                @Override
                public void requestPermission(PermissionRequestHandler handler) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        handler.permissionProcessed();
                    }
                    else {
                        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            Log.d("PERMISSION", "PERMISSION GRANTED");
                            handler.permissionProcessed();
                        }
                        else if (activity.shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                            Log.d("PERMISSION", "SHOULD SHOW RATIONALE");
                            handler.permissionProcessed();
                        }
                        else {
                            handlerLauncher.setHandler(handler);
                            // WebView calls must be made on the UI thread, hence runOnUiThread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mainView.evaluateJavascript("window.androidBridge.executeHandler({code: 77})", null);

                                }
                            });
                        }
                    }
                }
            });

            return mainView;
        }
    }

    /**
     * Holds the one SDK permission handler that is waiting for the user's answer. run does nothing
     * until setHandler has been called, and the handler is not cleared afterwards, so a later run
     * calls it again.
     */
    private static class HandlerLauncher {
        private PermissionRequestHandler handler;

        public HandlerLauncher() {

        }

        public void setHandler(PermissionRequestHandler handler) {
            this.handler = handler;
        }

        public void run() {
            if (handler != null) handler.permissionProcessed();
        }
    }

    /**
     * Must follow initWebView on the same WebView. SDK notifications are hooked up first, and the
     * "Android" interface is added before loadUrl so the page sees it on load. loadUI runs last,
     * so its callbacks always have a webAppInterface to deliver to.
     */
    public static void initActivity(AppCompatActivity activity, WebView mainView, String subdomain, String token, String screen, boolean embedded, OnError errorHandler, OnReset resetHandler) {
        JSResponder jsResponder = new JSResponder(activity, mainView);

        VPNSDK.InitOVSCore(
                new VPNSDK.OVSNotifyCB() {
                    @Override
                    public void onNotify(String notification) {
                        Log.d("VPNSDK", notification);
                        // The notification string is inserted into the script unchanged, so it
                        // must be a valid JavaScript expression; below it is also parsed as JSON.
                        mainView.evaluateJavascript("window.androidBridge.executeHandler(" + notification + ")", null);
                        // Only embedded hosts are reset here on logout; UIActivity passes embedded
                        // as false.
                        if (embedded && resetHandler != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(notification);
                                if (jsonObject.has("code")) {
                                    int code = jsonObject.getInt("code");
                                    if (code == VPNSDK.OVS_NOTIFY_CODES.OVS_NOTIFY_LOGOUT) {
                                        resetHandler.reset();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                activity
        );

        WebAppInterface webAppInterface = new WebAppInterface(activity, jsResponder, subdomain, embedded, resetHandler);
        // Any screen other than "user" or "token", including null, falls back to "user".
        if (!"user".equals(screen) && !"token".equals(screen)) screen = "user";
        webAppInterface.setLoginScreen(screen);
        mainView.addJavascriptInterface(webAppInterface, "Android");
        mainView.loadUrl("file:///android_asset/vpngn_html/index.html");

        VPNSDK.CmdProc(VPNSDK.OVS_CMD_CODES.OVS_CMD_SET_LOGGING, null, "enable");

        loadUI(activity, subdomain, token, webAppInterface, errorHandler);
    }

    /**
     * Unpauses the SDK (pause false) and has the page ask for the VPN status again through its
     * command object.
     */
    public static void resumeActivity(WebView mainView) {
        VPNSDK.CmdProc(VPNSDK.OVS_CMD_CODES.OVS_CMD_PAUSE, null, false);
        mainView.evaluateJavascript("command.getVPNStatus()", null);
    }

    /**
     * Sends the SDK pause command with pause true; called from UIActivity.onPause.
     */
    public static void pauseActivity() {
        Thread pauseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                VPNSDK.CmdProc(VPNSDK.OVS_CMD_CODES.OVS_CMD_PAUSE, null, true);
            }
        });
        pauseThread.run();
    }

    /**
     * Posts the email and password to a host built from the subdomain and a fixed domain. The long
     * and short tokens are passed on only when status is "success"; any other status, an empty
     * body or a network failure calls errorHandler. Both handlers must be non-null.
     */
    public static void refreshToken(String subdomain, String email, String password, OnError errorHandler, OnGetToken getTokenHandler) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("email", email);
        parameters.put("password", password);
        ApiInterface api = ApiClient.getApiInterface("https://" + subdomain + ".vpngn.com");
        api.refreshToken(parameters, null).enqueue(new Callback<RefreshTokenResponse>() {
            @Override
            public void onResponse(Call<RefreshTokenResponse> call, Response<RefreshTokenResponse> response) {
                RefreshTokenResponse body = response.body();
                if (body != null && "success".equals(body.status)) {
                    getTokenHandler.onGetToken(body.longToken, body.shortToken);
                }
                else {
                    errorHandler.onError();
                }
            }

            @Override
            public void onFailure(Call<RefreshTokenResponse> call, Throwable t) {
                errorHandler.onError();
            }
        });
    }

    interface IConfigSetter {
        void onConfigSet(AccountDetails details, String config);
    }

    interface IConfigLoader {
        void onConfigLoad(AccountDetails details, AmapiConfigResponse response);
    }

    public interface OnError {
        void onError();
    }

    public interface OnGetToken {
        void onGetToken(String longToken, String shortToken);
    }

    public interface OnReset {
        void reset();
    }

    public interface OnIOCount {
        void OnCount(long bytesIn, long bytesOut);
    }

    /**
     * Replaces any earlier counter; passing null stops byte counts from being forwarded.
     */
    public static void setIOCounter(OnIOCount ioCounter) {
        ioCounterHandler = ioCounter;
    }

    /**
     * Full-screen host launched by start. It reads the parameters that start saved and runs
     * initWebView and initActivity in non-embedded mode.
     */
    public static class UIActivity extends AppCompatActivity {
        JSResponder jsResponder;
        PermissionRequestHandler permissionRequestHandler;
        WebView mainView;
        WebAppInterface webAppInterface;

        @Override
        protected void onResume() {
            super.onResume();
            if (mainView != null) {
                resumeActivity(mainView);
            }
            // The receiver is registered only while the activity is resumed, and its action is
            // scoped by package name, for example com.example.app.BYTECOUNT. A failed registration
            // is ignored.
            try {
                String byteCountBR = getPackageName() + ".BYTECOUNT";
                registerReceiver(byteCountBroadcastReceiver, new IntentFilter(byteCountBR));
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPause() {
            super.onPause();
            pauseActivity();
            // onResume drops a failed registration, so there may be nothing to unregister.
            try {
                unregisterReceiver(byteCountBroadcastReceiver);
            } catch (IllegalArgumentException e) {
            }
        }

        /**
         * Missing extras read as 0, so a broadcast without counts reports 0 bytes in and 0 bytes
         * out.
         */
        private BroadcastReceiver byteCountBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ioCounterHandler != null) {
                    long in, out;
                    in = intent.getLongExtra("bytesIn", 0);
                    out = intent.getLongExtra("bytesOut", 0);
                    ioCounterHandler.OnCount(in, out);
                }
            }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Wraps the static errorHandler so that any load failure also closes the screen.
            OnError errorListener = new OnError() {
                @Override
                public void onError() {
                    if (errorHandler != null) errorHandler.onError();
                    finish();
                }
            };

            StartParameters parameters = Preferences.getVPNGNParameters(this);
            mainView = initWebView(this);

            // The reset handler clears all of this SDK's shared preferences, including the cached
            // configs, descriptors and icons, and then closes the screen.
            initActivity(this, mainView, parameters.subdomain, parameters.token, "user", false, errorListener, new OnReset() {
                @Override
                public void reset() {
                    Preferences.getVPNGNSharedPreferences(UIActivity.this).edit().clear().apply();
                    finish();
                }
            });
        }
    }

    /**
     * Saves the subdomain, with a fixed domain suffix, and the token for UIActivity to read, then
     * launches it. REORDER_TO_FRONT brings an existing instance forward. A non-Activity context
     * needs NEW_TASK, and in that case the screen is also kept out of recents. An empty token
     * makes loadUI reuse the stored login.
     */
    public static void start(Context context, String subdomain, String token, OnError errorListener) {
        Preferences.setVPNGNParameters(context, new StartParameters(subdomain + ".vpngn.com", token));
        errorHandler = errorListener;

        Intent intent = new Intent(context, UIActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if(!(context instanceof Activity))  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }
}
