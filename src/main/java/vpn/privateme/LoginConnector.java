/*
 * Gets login material for the app from two HTTP endpoints: free-tier user credentials and a short
 * token. Every call goes through runRequest, which executes the request on a new background thread
 * with one shared OkHttpClient. It then hands the response body, or null on any failure, to the
 * callback on the Activity's UI thread. getFreeLoginData keeps the credentials it receives in
 * private SharedPreferences, so later calls answer at once without any network request.
 * getShortToken sends an email plus either a country or a password and reads back a token.
 */
package vpn.privateme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginConnector {

    /**
     * Content type of the JSON body sent by getFreeLoginData.
     */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Created lazily by getInstance; every caller then shares this instance and its client.
     */
    private static LoginConnector shared;
    private OkHttpClient client;

    private LoginConnector() {
        client = new OkHttpClient();
    }

    public static LoginConnector getInstance() {
        if (shared == null) shared = new LoginConnector();
        return shared;
    }

    /**
     * Internal callback that receives the raw response body string, or null when the request
     * failed.
     */
    private interface RequestCallback {
        void onResponse(String response);
    }

    /**
     * Runs off the main thread because execute() blocks. A 2xx response has its body read fully
     * before switching threads, because try-with-resources closes the response when the block
     * ends. Non-2xx responses and IOExceptions, including one thrown while reading the body, both
     * fall through to the null delivery, so the callback fires once either way.
     */
    private void runRequest(final Activity context, final Request.Builder builder, final RequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Response response = client.newCall(builder.build()).execute()) {
                    if (response.isSuccessful()) {
                        final String res = response.body().string();
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(res);
                            }
                        });
                        // Returning here skips the null delivery below.
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(null);
                    }
                });

            }
        }).start();
    }


    /**
     * Receives the free-tier user and password, both null on any failure.
     */
    public interface LoginDataCallback {
        void onCallback(String user, String password);
    }

    /**
     * Receives the short token, or null on failure.
     */
    public interface TokenCallback {
        void onResponse(String token);
    }

    /**
     * Stored values under the keys u and pw skip the request. In that case the callback runs
     * synchronously on the calling thread instead of after a post to the UI thread.
     */
    public void getFreeLoginData(final Activity context, final LoginDataCallback callback) {
        final SharedPreferences prefs = context.getSharedPreferences("FREE_DATA", Context.MODE_PRIVATE);
        if (prefs.contains("u") && prefs.contains("pw")) {
            callback.onCallback(prefs.getString("u", ""), prefs.getString("pw", ""));
            return;
        }

        try {
            JSONObject json = new JSONObject();
            // The default locale's country code, for example "US", is the only field sent.
            json.put("country", Locale.getDefault().getCountry());
            Request.Builder builder = new Request.Builder()
                    .url("https://validation.service.example/create-free-user")
                    .post(RequestBody.create(json.toString(), MEDIA_TYPE_JSON));

            runRequest(context, builder, new RequestCallback() {
                @Override
                public void onResponse(String res) {
                    if (res == null) {
                        callback.onCallback(null, null);
                        return;
                    }

                    try {
                        JSONObject responseJson = new JSONObject(res);
                        String user = responseJson.getString("user");
                        String password = responseJson.getString("password");
                        // commit() writes synchronously, so the credentials are stored before the
                        // callback runs and the next call takes the cached branch.
                        prefs.edit().putString("u", user).putString("pw", password).commit();
                        callback.onCallback(user, password);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body without user or password lands here, and nothing is stored.
                        callback.onCallback(null, null);
                    }

                }
            });

        } catch (JSONException e) {
            // Reached only if building the request JSON fails; no request is made in that case.
            callback.onCallback(null, null);
        }
    }

    /**
     * A null password selects the mobilelogin endpoint with email and country. A non-null password
     * selects token_refresh with email and password. Both send the fields as a URL-encoded form.
     */
    public void getShortToken(final Activity context, final String email, final String password, final TokenCallback callback) {

        Request.Builder builder = new Request.Builder();
        // Parallel key and value lists in which index i of each forms one form field, so they must
        // be appended in step.
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("email");
        ArrayList<String> values = new ArrayList<String>();
        values.add(email);
        if (password == null) {
            // short token
            keys.add("country");
            values.add(Locale.getDefault().getCountry());
            builder.url("https://portal.service.example/api/public/mobilelogin");
        } else {
            builder.url("https://portal.service.example/api/public/token_refresh");
            keys.add("password");
            values.add(password);
        }
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keys.size(); i++) form.add(keys.get(i), values.get(i));
        builder.post(form.build());

        runRequest(context, builder, new RequestCallback() {
            @Override
            public void onResponse(String res) {
                if (res == null) {
                    callback.onResponse(null);
                    return;
                }

                try {
                    JSONObject responseJson = new JSONObject(res);
                    // Only the short_token field is read; any body without it yields null.
                    callback.onResponse(responseJson.getString("short_token"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResponse(null);
                }

            }
        });


    }

}
