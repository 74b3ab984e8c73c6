/*
 * Bridges a WebView page to native Android features. The page calls callHandler with a JSON
 * envelope holding a handler name, its data and an optional callback id, and most handlers reply
 * later through the JSResponder rather than through the return value. Shared fields let calls
 * arrive in either order: setConfigData and getConfig meet through configData and
 * pendingConfigCallback, and setIconData and createShortcut meet through iconBMP, expectedLabel
 * and forceRequest. Page files are copied from assets into a cache file on first read, so later
 * writeFile changes are what readFile returns. Registry values go through DatabaseHandler, and
 * page passwords are sealed with AES-GCM under a key kept in preferences.
 */
package com.renlalin.vpnsdk;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.gson.Gson;
import com.renlalin.vpnsdk.rest.NotificationsConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Methods marked JavascriptInterface are called from page script on a WebView background thread,
 * not on the UI thread.
 */
public class WebAppInterface {
    Activity mContext;
    private VPNGN.OnReset resetHandler;
    private JSResponder jsResponder;
    private String loginScreen;
    private String projectDomain;
    /**
     * JSON string built by setConfigData; it stays null until that runs, and getConfig uses the
     * null to decide whether to defer.
     */
    private String configData = null;
    /**
     * When true, shortcut requests are refused and the config reports shortcut_supported as false.
     */
    private boolean embedded;
    /**
     * Callback id of a getConfig that arrived before configData existed; only one is held, so a
     * second early request replaces the first.
     */
    private String pendingConfigCallback = null;
    /**
     * Icon for the pinned shortcut; while it is null, createShortcut stores its label and force
     * flag in the next two fields so that setIconData can replay the request.
     */
    private Bitmap iconBMP;
    private String expectedLabel;
    private boolean forceRequest;
    DatabaseHandler db;

    /**
     * Package-private; the DatabaseHandler is built here from the activity, so registry reads work
     * as soon as the object exists.
     */
    WebAppInterface(Activity c, JSResponder jsResponder, String projectDomain, boolean embedded, VPNGN.OnReset resetHandler) {
        mContext = c;
        this.jsResponder = jsResponder;
        db = new DatabaseHandler(mContext);
        this.projectDomain = projectDomain;
        this.resetHandler = resetHandler;
        this.loginScreen = null;
        this.iconBMP = null;
        this.expectedLabel = null;
        this.forceRequest = false;
        this.embedded = embedded;
    }

    /**
     * Set login screen
     *
     * @param name Login screen name
     */
    public void setLoginScreen(String name) {
        this.loginScreen = name;
    }

    /**
     * Set icon data
     *
     * @param icon Icon
     */
    public void setIconData(Bitmap icon) {
        this.iconBMP = icon;
        // A createShortcut call made before any icon existed left its label here, so it is
        // replayed now with the saved force flag and an empty data URI, which createShortcut does
        // not read.
        if(expectedLabel != null)
        {
            createShortcut(expectedLabel,"",forceRequest);
            // Cleared so the parked request is replayed only once.
            expectedLabel = null;
        }
    }

    /**
     * Set config data
     *
     * @param product   Product
     * @param ui_config UI config
     */
    public void setConfigData(String product, String ui_config) {
        try {
            // Packs the values the page asks for with getConfig; shortcut_supported is false when
            // embedded even if the launcher can pin, and subdomain is projectDomain with the fixed
            // domain suffix removed.
            JSONObject data = new JSONObject();
            data.put("product", product);
            data.put("ui_config", ui_config);
            data.put("embedded", this.embedded);
            data.put("shortcut_supported", !this.embedded&&ShortcutManagerCompat.isRequestPinShortcutSupported(mContext));
            data.put("subdomain", projectDomain.replace(".vpngn.com", ""));
            this.configData = data.toString();
        } catch (Exception err) {
        }
        // Answers a getConfig that came in before this point, then clears it so it is answered
        // only once.
        if (pendingConfigCallback != null) {
            Log.d("WEBAPP", this.configData.toString());
            jsResponder.sendResult(pendingConfigCallback, this.configData);
            pendingConfigCallback = null;
        }
    }

    /**
     * Convert stream to string
     *
     * @param is Input stream
     * @return String
     * @throws IOException Exception
     */
    protected String convertStreamToString(InputStream is)
            throws IOException {
        // Joins lines with a newline but adds none after the last, so "a\nb\n" comes back as
        // "a\nb"; readLine also drops carriage returns, and bytes are read in the default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        Boolean firstLine = true;
        while ((line = reader.readLine()) != null) {
            if (firstLine) {
                sb.append(line);
                firstLine = false;
            } else {
                sb.append("\n").append(line);
            }
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Returns a page file named by its path in the assets, or an empty string when it cannot be
     * read.
     */
    public String readFile(String fname) {
        boolean readFresh = false;
        // The language table is always read straight from assets, under html/ instead of www/, and
        // is never cached, so a written copy can never mask it.
        if ("www/lang.json".equals(fname)) {
            readFresh = true;
        }

        // Slashes are flattened so the path becomes one file name, e.g. "www/notify.json" becomes
        // "www__notify.json"; writeFile applies the same rule, so both reach the same file.
        String cacheName = fname.replaceAll("/", "__");
        File cf = new File(this.mContext.getCacheDir() + cacheName);

        try {
            if (readFresh) {
                InputStream is = this.mContext.getAssets().open(fname.replace("www/", "html/"));
                String content = this.convertStreamToString(is);
                is.close();
                return content;
            }

            // The first read copies the asset into the cache, and every read after that uses the
            // cached copy, so content stored by writeFile takes the place of the asset.
            if (!cf.exists()) {
                InputStream is = this.mContext.getAssets().open(fname);
                FileOutputStream fileOutputStream = new FileOutputStream(cf);
                int size = 1024;
                byte[] buffer = new byte[size];
                int len;
                // Copies in chunks of up to 1024 bytes until read reports no more data.
                while ((len = is.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, len);
                }
                is.close();
                fileOutputStream.close();
            }

            FileInputStream cis = new FileInputStream(cf);
            String content = this.convertStreamToString(cis);
            cis.close();

            return content;
        } catch (IOException e) {
        }

        // Any IOException, such as a path with no asset behind it, yields an empty string rather
        // than null.
        return "";
    }

    private void writeFile(String fname, String content) {
        fname = fname.replaceAll("/", "__");
        // Same flattened name as readFile, so the page's next readFile of this path returns this
        // content instead of the asset.
        File cf = new File(this.mContext.getCacheDir() + fname);
        try {
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(cf));
            out.write(content);
            out.close();
        } catch (IOException e) {
        }
    }

    @JavascriptInterface
    public boolean isTV() {
        UiModeManager uiModeManager = (UiModeManager) mContext.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public String getProperty(String name) {
        // Same registry store that the getRegValue and updateRegValue handlers use, but callable
        // synchronously from script.
        return this.db.getRegistryValue(name);
    }

    @JavascriptInterface
    public void setProperty(String name, String value) {
        this.db.setRegistryValue(name, value);
    }

    public static String readRawTextFile(Context ctx, int resId) {
        // Unlike convertStreamToString, every line including the last gets a trailing newline, and
        // an IOException yields null instead of propagating.
        InputStream inputStream = ctx.getResources().openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    @JavascriptInterface
    public String subdomain() {
        // Every dot becomes an underscore, e.g. "a.b.c" gives "a_b_c"; unlike the config's
        // subdomain value, no suffix is stripped.
        return projectDomain.replace(".", "_");
    }

    private Bitmap getBitmapFromDrawable(AdaptiveIconDrawable drawable) {
        // Renders the drawable into a new ARGB bitmap of its intrinsic size, with bounds set to
        // the full canvas.
        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * Builds a launcher shortcut for this project and asks to pin it, once per project unless
     * forced.
     */
    public void createShortcut(String expectedLabel, String dataUri, boolean forceRequest) {
        // The id is projectDomain without the fixed suffix, and it is also the path of the
        // shortcut's view URI, so each push for a project updates the same shortcut.
        String shortcutId = this.projectDomain.replace(".vpngn.com", "");

        // Without an icon the request is parked until setIconData supplies one; only the latest
        // parked request survives.
        if(this.iconBMP == null)
        {
            this.expectedLabel = expectedLabel;
            this.forceRequest = forceRequest;
            return;
        }

        IconCompat icon;
        float density = mContext.getResources().getDisplayMetrics().density;
        // The icon side is 32 dp in pixels and the margin is 2 dp: at density 2.0 that gives 64 px
        // with a 4 px margin, leaving a 56 px image drawn at (4,4); at density 3.0 the numbers are
        // 96, 6 and 84.
        int iconSize = (int) (64 * density / 2);
        int roundedWidth = (int)  (2 * density);

        Bitmap background = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.WHITE);

        // Foreground layer, also on a white background
        Bitmap foreground = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        foreground.eraseColor(Color.WHITE);

        // Now add the foreground. Scale the selected icon and draw it on the canvas with a bit of margin around all the edges
        Bitmap scale = this.iconBMP;
        // Rescales only when the image is not already the inner size, so a 56x56 bitmap at density
        // 2.0 is drawn unchanged.
        if( scale.getWidth() != (iconSize - roundedWidth*2) || scale.getHeight() != (iconSize - roundedWidth*2) ){
            scale = Bitmap.createScaledBitmap(scale, (iconSize - roundedWidth*2), (iconSize - roundedWidth*2), true);
        }
        Canvas iconCanvas = new Canvas(foreground);
        iconCanvas.drawBitmap( scale,roundedWidth,roundedWidth, new Paint());

        BitmapDrawable backgroundDr = new BitmapDrawable(this.mContext.getResources(),background);
        BitmapDrawable foregroundDr = new BitmapDrawable(this.mContext.getResources(),foreground);

        // On API 26 and later the icon is the white-backed foreground as an adaptive bitmap; on
        // earlier versions it is the bare scaled image, without the white margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AdaptiveIconDrawable bitmapDrawable = new AdaptiveIconDrawable(backgroundDr, foregroundDr);
            icon = IconCompat.createWithAdaptiveBitmap(foreground);
        }else{
            icon = IconCompat.createWithBitmap(scale);
        }

        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(this.mContext, shortcutId)
                .setShortLabel(expectedLabel)
                .setLongLabel(expectedLabel)
                .setIcon(icon)
                .setIntent(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("app://open.vpngn.com/"+shortcutId)))
                .build();

        SharedPreferences prefs = Preferences.getVPNGNSharedPreferences(mContext);
        // The per-project preference flag limits the push and pin request to the first call, and
        // force repeats it; the flag is set even when pinning is not supported.
        if(forceRequest || !prefs.getBoolean("shortcut_"+this.projectDomain, false))
        {
            ShortcutManagerCompat.pushDynamicShortcut(mContext, shortcut);
            if(ShortcutManagerCompat.isRequestPinShortcutSupported(mContext))
            {
                ShortcutManagerCompat.requestPinShortcut(mContext, shortcut, null);
            }
            prefs.edit().putBoolean("shortcut_"+this.projectDomain,true).apply();
        }
    }

    /**
     * Call handler by JS
     *
     * @param data JSON data
     * @return Callback string
     */
    @JavascriptInterface
    public String callHandler(String data) {
        try {
            // The envelope needs handler and data, and data must be an object; otherwise
            // getJSONObject throws and, like any JSONException in a handler, the call ends
            // returning null.
            JSONObject jObject = new JSONObject(data);
            if (!jObject.has("handler") || !jObject.has("data")) {
                return null;
            }
            String handler = jObject.getString("handler");

            Log.d("MIDDLEWARE", handler);

            JSONObject cmdData = jObject.getJSONObject("data");

            // cb stays null when the envelope has none, and handlers still pass it on to
            // jsResponder.
            String cb = null;
            if (jObject.has("cb")) {
                cb = jObject.getString("cb");
            }

            // Most cases reply through jsResponder with cb and return null; only updateRegValue
            // uses the return value, with "1".
            switch (handler) {
                case "setShortCut":
                    // Embedded hosts never create shortcuts, which matches shortcut_supported
                    // being false in their config.
                    if (this.embedded) return null;
                    // All three keys are required; the image string is passed along but the icon
                    // itself comes from setIconData.
                    if (cmdData.has("name") && cmdData.has("image") && cmdData.has("force")) {
                        this.createShortcut(cmdData.getString("name"), cmdData.getString("image"),cmdData.getBoolean("force"));
                    }
                    return null;
                case "updateRegValue":
                    /*
                    data = {"name": "lang", "value": "en"}
                     */
                    if (!cmdData.has("name") || !cmdData.has("value")) {
                        return null;
                    }

                    this.db.setRegistryValue(cmdData.getString("name"), cmdData.getString("value"));

                    // A synchronous acknowledgement; no callback is sent for this handler.
                    return "1";

                case "getRegValue":
                    /*
                    data = {"name": "lang"}
                    */
                    JSONObject result = new JSONObject();
                    // A missing name still gets a reply, and because org.json's put with a null
                    // value leaves the key out, the page receives an empty object.
                    if (cmdData.has("name")) {
                        result.put("value", this.db.getRegistryValue(cmdData.getString("name")));
                    } else {
                        result.put("value", null);
                    }
                    jsResponder.sendResult(cb, result);
                    return null;

                case "getInstalledApplicationsList":
                    /*
                     Sample:
                    [ {"name"="","value"=""} ]
                    */
                    try {
                        // Lists launcher activities rather than packages, so an app with two
                        // launcher entries appears twice.
                        Intent main = new Intent(Intent.ACTION_MAIN, null);
                        main.addCategory(Intent.CATEGORY_LAUNCHER);
                        PackageManager packageManager = mContext.getPackageManager();
                        List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(main, 0);

                        JSONArray results = new JSONArray();
                        for (ResolveInfo info : pkgAppsList) {
                            JSONObject itemResult = new JSONObject();
                            // The value has the form "package:activityClass", which
                            // GetDisplayIconBase64ImageForAddRemoveApp splits on the colon to
                            // rebuild the component.
                            itemResult.put("value", info.activityInfo.applicationInfo.packageName + ":" + info.activityInfo.name);
                            itemResult.put("name", info.loadLabel(packageManager));
                            results.put(itemResult);
                        }
                        jsResponder.sendResult(cb, results);
                    } catch (JSONException e) {

                    }

                    return null;

                case "GetDisplayIconBase64ImageForAddRemoveApp":
                    /*
                     Sample:
                    {"DisplayIcon" : ""}
                    */

                    JSONObject imageResult = new JSONObject();
                    if (cmdData.has("DisplayIcon")) {
                        // Expects the "package:activityClass" value from
                        // getInstalledApplicationsList: part 0 is the package and part 1 the
                        // activity class.
                        String[] componentParts = cmdData.getString("DisplayIcon").split(":");
                        PackageManager packageManager = mContext.getPackageManager();
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(componentParts[0], componentParts[1]));
                        ResolveInfo resolveinfo = packageManager.resolveActivity(intent, 0);
                        // A component that does not resolve leaves dataUri out, so the page
                        // receives an empty object.
                        if (resolveinfo != null) {
                            Bitmap image = drawableToBitmap(resolveinfo.loadIcon(packageManager));
                            // PNG compression ignores the quality value, and the Base64 text keeps
                            // the line breaks that DEFAULT encoding adds.
                            imageResult.put("dataUri", "data:image/png;base64," + encodeToBase64(image, Bitmap.CompressFormat.PNG, 100));
                        }
                    }

                    jsResponder.sendResult(cb, imageResult);

                    return null;

                case "closeApp":
                    // Delegates to the reset handler given at construction; with none set, the
                    // command does nothing.
                    if (this.resetHandler != null)
                        this.resetHandler.reset();
                    return null;

                case "closeNotification":
                    // Both closeNotification and openLoginScreen simply finish the hosting
                    // activity.
                    this.mContext.finish();
                    return null;

                case "openLoginScreen":
                    this.mContext.finish();
                    return null;

                case "disableNotification":
                    if (!cmdData.has("id")) {
                        return null;
                    }

                    /*
                     sample:
                     json
                     {
                         "id":"test",
                     }
                    */

                    String id = cmdData.getString("id");

                    // The skip list lives in the cached copy of notify.json, so the first disable
                    // copies the asset into the cache and later disables build on that copy.
                    NotificationsConfig config = NotificationsConfig.fromJson(this.readFile("www/notify.json"));
                    // An id that is already listed returns without writing, which keeps the list
                    // free of duplicates.
                    for (String skip_id : config.skip_notifications) {
                        if (skip_id.equals(id)) {
                            return null;
                        }
                    }

                    // Grows the array by one: with two ids already listed, a new array of three
                    // holds them at 0 and 1 and the new id at 2.
                    String[] skip_notifications = new String[config.skip_notifications.length + 1];
                    System.arraycopy(config.skip_notifications, 0, skip_notifications, 0, config.skip_notifications.length);
                    skip_notifications[config.skip_notifications.length] = id;
                    config.skip_notifications = skip_notifications;

                    this.writeFile("www/notify.json", config.toJson());
                    return null;

                case "loggingJS":
                    /*
                     sample:
                     json
                     {
                        "data":"Test message"
                     }
                    */
                    if (cmdData.has("data")) {
                        String message = cmdData.getString("data");
                        Log.d("JS", message);
                    }
                    return null;

                case "openUrl":
                    if (cmdData.has("url")) {
                        // The fixed placeholder host in the URL is swapped for projectDomain
                        // before the view intent is started from the activity.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(cmdData.getString("url").replace("app_name.vpngn.com",this.projectDomain)));
                        this.mContext.startActivity(browserIntent);
                    }
                    return null;

                case "CmdProc":
                    /*
                     sample:
                     json
                     { "data":"Test message" }
                    */
                    if (cmdData.has("data")) {
                        String message = cmdData.getString("data");
                        VPNSDK.CmdProc(message);
                    }
                    return null;

                case "getConfig":
                    // Before setConfigData has run, the callback is parked and answered there;
                    // after that, it is answered at once with the same string.
                    if (this.configData == null) {
                        pendingConfigCallback = cb;
                        return null;
                    }

                    jsResponder.sendResult(cb, this.configData);

                    return null;

                case "restoreIAP":
                    // Replies with a fixed string; no other work happens here.
                    jsResponder.sendResult(cb, "restored");

                    return null;

                case "encryptPassword":
                    Log.d("JS", "EncryptPassword");
                    if (cmdData.has("password")) {
                        JSONObject passwordResult = new JSONObject();
                        // A fresh 12-byte IV for each call, the size GCM works with directly, so
                        // encrypting the same password twice gives different output.
                        byte[] iv = new byte[12];
                        new SecureRandom().nextBytes(iv);
                        try {
                            byte[] encrypted = passwordCipher(Cipher.ENCRYPT_MODE, iv).doFinal(cmdData.getString("password").getBytes());
                            // The result is "===" + Base64(IV followed by ciphertext and its
                            // 16-byte tag) + "==="; an 8-byte password gives 12 + 8 + 16 = 36
                            // bytes before Base64.
                            passwordResult.put("password", "===" + Base64.encodeToString(ByteBuffer.allocate(12 + encrypted.length).put(iv).put(encrypted).array(), Base64.DEFAULT) + "===");
                        } catch (GeneralSecurityException e) {
                            return null;
                        }
                        jsResponder.sendResult(cb, passwordResult);
                    }

                    return null;

                case "decryptPassword":
                    Log.d("JS", "DecryptPassword");
                    if (cmdData.has("password")) {
                        JSONObject passwordResult = new JSONObject();
                        // Element 1 of the split is the Base64 payload between the markers; its
                        // first 12 decoded bytes are the IV and the rest goes to the cipher.
                        String[] passwordEncParts = cmdData.getString("password").split("===");
                        byte[] password = Base64.decode(passwordEncParts[1], Base64.DEFAULT);
                        try {
                            // GCM checks the tag while decrypting, so a changed or foreign payload
                            // throws instead of producing wrong bytes.
                            password = passwordCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(password, 12)).doFinal(password, 12, password.length - 12);
                        } catch (GeneralSecurityException | IllegalArgumentException e) {
                            // A password stored before passwords were encrypted is its Base64 alone: read as it is.
                        }
                        try {
                            // The plaintext bytes are read back as UTF-8.
                            passwordResult.put("password", new String(password, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            return null;
                        }
                        jsResponder.sendResult(cb, passwordResult);
                    }

                    return null;

                case "getLoginScreen":
                    // Answers "user" until setLoginScreen supplies a name.
                    if (this.loginScreen == null) {
                        jsResponder.sendResult(cb, "user");
                    } else {
                        jsResponder.sendResult(cb, this.loginScreen);
                    }

                    return null;

                case "setDaysLeft":
                    String notifyCfg = this.readFile("www/notify.json");
                    Gson gson = new Gson();
                    // Gson parses JSON numbers as Double, so expired_ts, in seconds since the
                    // epoch, is read as a double and truncated to long.
                    Map<String, Object> notifyRaw = gson.fromJson(notifyCfg, Map.class);
                    Object expiredTs = notifyRaw.get("expired_ts");
                    // With no expiry in the file, no reply is sent at all.
                    if (expiredTs == null) {
                        return null;
                    }

                    Long seconds = (long) Double.parseDouble(expiredTs.toString()) - System.currentTimeMillis() / 1000L;

                    JSONObject daysLeftResult = new JSONObject();
                    // Integer division truncates toward zero: 200000 seconds left gives 2 days,
                    // and 90000 seconds past expiry gives -1.
                    daysLeftResult.put("days_left", seconds / 60 / 60 / 24);
                    jsResponder.sendResult(cb, daysLeftResult);

                    return null;

                case "getOSVersion":
                    JSONObject osVersionResult = new JSONObject();
                    osVersionResult.put("os", "android");
                    // version is the API level as a number, e.g. 33, not a release name.
                    osVersionResult.put("version", Build.VERSION.SDK_INT);
                    jsResponder.sendResult(cb, osVersionResult);

                    return null;

                case "getVersion":
                    Date buildDate = new Date();
                    JSONObject resultVersion = new JSONObject();
                    resultVersion.put("version", "2.0 Build 1");
                    // compiled_date is the time of this call in seconds, not a build time.
                    resultVersion.put("compiled_date", buildDate.getTime() / 1000L);
                    jsResponder.sendResult(cb, resultVersion);

                    return null;

                case "getScreenSize":
                    Display display = ((WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    // The reply is width and height in pixels joined by an x, e.g. "1080x1920".
                    jsResponder.sendResult(cb, size.x + "x" + size.y);

                    return null;

                case "readFile":
                    if (!cmdData.has("file")) {
                        return null;
                    }
                    String fname = cmdData.getString("file");
                    // Follows readFile's cache and fresh-read rules, so a failed read replies with
                    // an empty string.
                    jsResponder.sendResult(cb, this.readFile(fname));
                    return null;
                case "writeFile":
                    if (cmdData.has("file") && cmdData.has("content")) {
                        String content = cmdData.getString("content");
                        this.writeFile(cmdData.getString("file"), content);
                    }

                    // Sends success even when file or content is missing and nothing was written.
                    jsResponder.sendSimpleResult(cb, "success");
                    return null;

                case "setStatusBarColor":
                    try {
                        if (cmdData.has("color")) {
                            String color = cmdData.getString("color");
                            String rgbaColor = "";
                            if (color.startsWith("rgba(")) {
                                // "rgba(255, 128, 0, 0.5)" splits into 255, 128, 0 and 0.5, and
                                // the first three become "#FF8000".
                                String[] parts = color.replace("rgba(", "").replace(")", "").split(",");
                                rgbaColor = "#";
                                // Only the red, green and blue components are used
                                for (int i = 0; i < 3; i++) {
                                    rgbaColor += String.format("%02X", Integer.parseInt(parts[i].trim()));
                                }
                            } else {
                                // Other strings go to Color.parseColor unchanged, such as
                                // "#RRGGBB" or a color name.
                                rgbaColor = color;
                            }
                            this.mContext.getWindow().setStatusBarColor(Color.parseColor(rgbaColor));
                        }
                    } catch (Exception err) {
                        // Bad input, such as a component above 255 that gives three hex digits or
                        // an unknown color name, ends here and the status bar keeps its color.
                        err.printStackTrace();
                    }
                    return null;

                default:
                    // An unknown handler name is logged with the whole envelope, and the call
                    // returns null.
                    Log.d("Unknown handler", data);
            }

        } catch (JSONException err) {
        }

        return null;
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned without copying; any other drawable is
        // rendered into a new bitmap.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        // Drawables without an intrinsic size, such as a plain color, which reports -1, get a 1x1
        // bitmap, because createBitmap rejects zero or negative sizes.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * AES-GCM with the IV given, under the page passwords' key: random, made at first use and kept in the
     * default preferences, apart from the page's own storage.
     */
    private synchronized Cipher passwordCipher(int mode, byte[] iv) throws GeneralSecurityException {
        // Synchronized so that two first calls on this instance cannot each create and store a
        // different key.
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(mContext);
        String key = prefs.getString("password_key", null);
        if (key == null) {
            // 32 random bytes, so the cipher runs as AES-256.
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            key = Base64.encodeToString(random, Base64.NO_WRAP);
            // commit writes synchronously, so the key is stored before anything is encrypted with
            // it.
            prefs.edit().putString("password_key", key).commit();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is added to the ciphertext on encrypt and checked on decrypt, and the IV
        // passed in must be the one used to encrypt.
        cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        // Compresses the bitmap in memory and Base64-encodes it with DEFAULT flags, which wrap
        // lines; the icon handler puts this text into a data URI.
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }
}
