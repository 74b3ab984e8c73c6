/*
 * Runs a client-side VPN controller that keeps one shared instance holding the app context, the
 * signed-in account, a VpnConfig and the last known connection state. initializeSDK must come
 * first: it stores the context, derives broadcast action names from the package, restores the
 * saved account and registers receivers. login exchanges credentials or tokens over Retrofit,
 * picks an active product and rebuilds the VpnConfig from it. connect gates on a permission
 * handler and then runs doConnect on a new thread, which fetches keys or configs per protocol and
 * announces progress by status broadcasts. Those broadcasts, and byte-count broadcasts, come back
 * through the receivers, which update mCurrentState, mBytesIn and mBytesOut and forward them to
 * the registered listeners.
 */
package com.renlalin.vpnsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Ikev2VpnProfile;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsano.openvpn.OpenVPNService;
import com.renlalin.vpnsdk.interfaces.AddClientListener;
import com.renlalin.vpnsdk.interfaces.BandwidthListener;
import com.renlalin.vpnsdk.interfaces.BytesUpdatedListener;
import com.renlalin.vpnsdk.interfaces.ConfigListener;
import com.renlalin.vpnsdk.interfaces.ConnectStatusChangedListener;
import com.renlalin.vpnsdk.interfaces.LoginListener;
import com.renlalin.vpnsdk.interfaces.NotificationListener;
import com.renlalin.vpnsdk.interfaces.NotificationPermissionRequest;
import com.renlalin.vpnsdk.interfaces.PermissionRequestHandler;
import com.renlalin.vpnsdk.interfaces.ProductsListener;
import com.renlalin.vpnsdk.interfaces.ResultListener;
import com.renlalin.vpnsdk.interfaces.ServerListListener;
import com.renlalin.vpnsdk.rest.ApiClient;
import com.renlalin.vpnsdk.rest.ApiInterface;
import com.renlalin.vpnsdk.rest.model.AccountDetailsResponse;
import com.renlalin.vpnsdk.rest.model.AddKeyResponse;
import com.renlalin.vpnsdk.rest.model.AddWgKeyResponse;
import com.renlalin.vpnsdk.rest.model.BandwidthResponse;
import com.renlalin.vpnsdk.rest.model.CommonResponse;
import com.renlalin.vpnsdk.rest.model.GetProductsResponse;
import com.renlalin.vpnsdk.rest.model.Product;
import com.renlalin.vpnsdk.rest.model.RefreshTokenResponse;
import com.renlalin.vpnsdk.rest.model.ServerInfo;
import com.renlalin.vpnsdk.rest.model.ServerListStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The object registers itself in the static instance field when constructed, and NetworkCallback
 * reaches it only through that field.
 */
class SDKCore {
    /**
     * Used only by finalizeSDK's log lines; the other logs pass literal tags.
     */
    private static String TAG = "VPNSDK";

    private Context mContext;
    private VpnConfig mVPNConfig;
    /**
     * Non-null exactly while the default-network callback is registered; initializeSDK checks it
     * to avoid registering twice, and finalizeSDK unregisters it and sets it back to null.
     */
    private NetworkCallback mNetworkCallback;


    /**
     * Written by the status receiver, disconnect and updateState; isVpnActive treats any state
     * whose level is above zero as active.
     */
    private OpenVPNState mCurrentState = OpenVPNState.NOT_CONNECTED;
    /**
     * Wall-clock time of the previous byte-count broadcast; it starts at 0, so the first rate is
     * divided by the whole time since the epoch and comes out close to zero.
     */
    private long mLastTick;
    /**
     * Cumulative counts from the last byte-count broadcast; doConnect resets both to 0, so the
     * first delta after a connect equals the full count reported.
     */
    private long mBytesIn;
    private long mBytesOut;
    /**
     * Null means logged out; isLoggedIn and the getAccount* getters depend on this.
     */
    private AccountDetails accountDetails;
    private NotificationPermissionRequest mPermissionRequest;

    private ConnectStatusChangedListener mStatusChangedListener;
    private BytesUpdatedListener mBytesUpdatedListener = null;
    /**
     * An empty key makes createAccount, closeAccount, changePlan, getProducts and newProduct fail
     * at once with "No API key provided"; initializeSDK overwrites it with its configKey argument.
     */
    private String mAPIKey = "";
    /**
     * Read by the two-argument-plus-listener login, which derives the domain argument from it.
     */
    private String mAPIDomain = "";
    /**
     * Passed unchanged to every generateConfigFileForClient call in doConnect.
     */
    private String mDisallowedPackages;

    public long getBytesIn() {
        return mBytesIn;
    }

    public long getBytesOut() {
        return mBytesOut;
    }


    /**
     * These three action names stay null until initializeSDK builds them from the package name.
     */
    private String BROADCAST_CONTROL;
    private String BROADCAST_STATUS;
    private String BROADCAST_BYTECOUNT;

    /**
     * Each constructor call overwrites this, so the most recently constructed object is the one
     * NetworkCallback and getInstance use.
     */
    public static SDKCore instance;

    /**
     * Storing this here is what lets getInstance return the same object on its next call.
     */
    public SDKCore() {
        super();
        instance = this;
    }

    /**
     * If no instance exists yet, the new object stores itself through the constructor, so later
     * calls return it.
     */
    public static SDKCore getInstance() {
        if (SDKCore.instance != null)
            return SDKCore.instance;
        return new SDKCore();
    }


    /**
     * Consulted by connect only on API 33 and later; without a handler the connection proceeds
     * immediately.
     */
    public void setPermissionRequestHandler(NotificationPermissionRequest permissionRequest) {
        mPermissionRequest = permissionRequest;
        Log.d("PERMISSION", "PERMISSION HANDLER ASSIGNED");
    }

    public void setBytesUpdatedListener(BytesUpdatedListener bytesUpdatedListener) {
        mBytesUpdatedListener = bytesUpdatedListener;
    }

    public void setStatusChangedListener(ConnectStatusChangedListener connectStatusChangedListener) {
        mStatusChangedListener = connectStatusChangedListener;
    }


    /**
     * Fires with no listener, so the outcome is visible only through the stored account and
     * isLoggedIn.
     */
    public void login(String username, String password) {

        login(username, password, "keenow", null);
    }

    /**
     * The domain argument is derived from mAPIDomain, e.g. "Example.com" becomes "Example" and
     * then "example".
     */
    public void login(String username, String password, LoginListener loginListener) {
        login(username, password, mAPIDomain.replace(".com", "").toLowerCase(), loginListener);
    }

    /**
     * Returns the country code of the resources' current locale, such as "US".
     */
    private String getCountry() {
        return mContext.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Posts email and password with an empty authorization value; the callback gets both tokens on
     * an HTTP success, and (null, null) on an HTTP error or network failure.
     */
    private void getLongToken(String realEmail, String realPassword, LongTokenCallback callback) {
        HashMap<String, String> request = new HashMap<>();
        request.put("email", realEmail);
        request.put("password", realPassword);
        ApiClient.getApiInterface().refreshToken(request, "").enqueue(new Callback<RefreshTokenResponse>() {
            @Override
            public void onResponse(Call<RefreshTokenResponse> call, Response<RefreshTokenResponse> response) {
                if (response.isSuccessful())
                    callback.onGetToken(response.body().shortToken, response.body().longToken);
                else callback.onGetToken(null, null);
            }

            @Override
            public void onFailure(Call<RefreshTokenResponse> call, Throwable t) {
                callback.onGetToken(null, null);
            }
        });
    }

    /**
     * Sends the long token as a bearer header with an empty body; the callback gets the short
     * token and lastProductChange on success, otherwise (null, 0).
     */
    public void getShortToken(String token, TokenCallback callback) {

        ApiClient.getApiInterface().refreshToken(new HashMap<>(), "Bearer "+token).enqueue(new Callback<RefreshTokenResponse>() {
            @Override
            public void onResponse(Call<RefreshTokenResponse> call, Response<RefreshTokenResponse> response) {
                if (response.isSuccessful())
                    callback.onGetToken(response.body().shortToken, response.body().lastProductChange);
                else callback.onGetToken(null, 0);
            }

            @Override
            public void onFailure(Call<RefreshTokenResponse> call, Throwable t) {
                callback.onGetToken(null, 0);
            }
        });
    }

    /**
     * Picks one of three routes by the username marker, and all three end in a getAccountDetails
     * request handled by the same responseHandler, which stores the account and builds the
     * VpnConfig.
     */
    public void login(String username, String password, String realDomain, LoginListener loginListener) {
        // A mutable holder is needed because anonymous callbacks can only capture effectively
        // final variables, yet the token routes rewrite the credentials before responseHandler
        // builds AccountDetails from them.
        UserData userData = new UserData(username, password);
        Callback<AccountDetailsResponse> responseHandler = new Callback<AccountDetailsResponse>() {
            @Override
            public void onResponse(Call<AccountDetailsResponse> call, Response<AccountDetailsResponse> response) {
                if (response.isSuccessful()) {
                    AccountDetailsResponse accountDetailsResponse = response.body();

                    // A body whose result is not "success" is reported like an HTTP error, with
                    // onLoginFailed(true).
                    if (accountDetailsResponse.result.equals("success")) {
                        Product product = null;
                        // Selection among products whose status is "active" in any case: the
                        // candidate replaces the current pick if there is none yet, if the current
                        // pick's billing cycle is "free account", or if the candidate's id is
                        // higher. Trace [id 7 free account, id 4 monthly]: 7 is taken first, then
                        // 4 replaces it because 7 is free. Trace [id 4 monthly, id 7 free
                        // account]: 4 is taken, then 7 replaces it by its higher id.
                        if (accountDetailsResponse.products != null) {
                            for (Product productCurr : accountDetailsResponse.products.productList) {
                                if (productCurr.status.toLowerCase().equals("active")) {
                                    if ((product == null) || (product.billingCycle.toLowerCase().equals("free account")) || (product.id < productCurr.id))
                                        product = productCurr;
                                }
                            }
                        }

                        // The VPN credentials come from the chosen product, not from the login
                        // username or password.
                        if (product != null) {
                            mVPNConfig = new VpnConfig(product.vpnUserName, product.vpnUserPassword, mContext.getPackageName());

                            // After a short-token login the stored identity becomes the long-token
                            // marker holding the longToken from this response, so a later login
                            // from the stored details takes the "$$token$$" route.
                            if ("$$short_token$$".equals(userData.getUserName())) {
                                userData.setUserName("$$token$$");
                                userData.setPassword(accountDetailsResponse.longToken);
                            }

                            // isFree is true for any productType other than "1", and debug is true
                            // only when the response's debug field is "on".
                            AccountDetails accDetails = new AccountDetails(userData.getUserName(), userData.getPassword(), product.vpnUserName, product.vpnUserPassword,
                                    product.name, product.nextDueDate, product.status, !"1".equals(product.productType), "on".equals(accountDetailsResponse.debug),
                                    product.expiredTs, product.id, accountDetailsResponse.clientId,  accountDetailsResponse.lastProductChange, accountDetailsResponse.longToken);
                            setAccountDetails(accDetails);

                            if (loginListener != null) {
                                loginListener.onLoginSuccess(accDetails);
                            }
                        } else {
                            if (loginListener != null) {
                                loginListener.onLoginFailed(false);
                            }
                        }
                    } else {
                        if (loginListener != null) {
                            loginListener.onLoginFailed(true);
                        }
                    }
                } else {
                    if (loginListener != null) {
                        loginListener.onLoginFailed(true);
                    }
                }
            }

            @Override
            public void onFailure(Call<AccountDetailsResponse> call, Throwable t) {
                if (loginListener != null) {
                    loginListener.onLoginFailed(true);
                }
            }
        };

        // In this route the password argument holds a long token, which is exchanged for a short
        // token before fetching the account details.
        if ("$$token$$".equals(username)) {
            getShortToken(password, new TokenCallback() {
                @Override
                public void onGetToken(String token, long lastProductChange) {
                    if (token == null) {
                        if (loginListener != null) loginListener.onLoginFailed(false);
                    }
                    else ApiClient.getApiInterface().getAccountDetails("Bearer "+token).enqueue(responseHandler);
                }
            });
        }  else {
            // Here the password argument is already a short token and is used directly as the
            // bearer value.
            if ("$$short_token$$".equals(username)) {
                ApiClient.getApiInterface().getAccountDetails("Bearer "+password).enqueue(responseHandler);
            } else {
                // For plain email and password, both tokens are fetched first; the holder is then
                // rewritten so the stored AccountDetails carries the marker and the long token
                // instead of the entered password.
                getLongToken(username, password, new LongTokenCallback() {
                    @Override
                    public void onGetToken(String shortToken, String longToken) {
                        if (shortToken==null || longToken==null) {
                            if (loginListener != null) loginListener.onLoginFailed(false);
                        }
                        else {
                            userData.setUserName("$$token$$");
                            userData.setPassword(longToken);
                            ApiClient.getApiInterface().getAccountDetails("Bearer "+ shortToken).enqueue(responseHandler);
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces the in-memory account with whatever Preferences has stored for this context.
     */
    private void loadAccountDetails() {
        accountDetails = Preferences.getAccountDetails(mContext);
    }

    /**
     * Persists first, then updates the cached field, so the stored copy and isLoggedIn agree.
     */
    private void setAccountDetails(AccountDetails accountDetails) {
        Preferences.setAccountDetails(mContext, accountDetails);
        this.accountDetails = accountDetails;
    }


    /**
     * Rebuilds the VpnConfig from the account's getUserName and getPassword values.
     */
    void setAccountDetailsAndVPNConfig(AccountDetails accountDetails) {
        setAccountDetails(accountDetails);
        mVPNConfig = new VpnConfig(accountDetails.getUserName(), accountDetails.getPassword(), mContext.getPackageName());
    }

    /**
     * Clearing mVPNConfig as well makes doConnect and postLogs do nothing until the next login or
     * initialization restores an account.
     */
    private void clearAccountDetails() {
        Preferences.clearAccountDetails(mContext);
        accountDetails = null;
        mVPNConfig = null;
    }

    /**
     * Copies the current account with new VPN credentials and a product id of 0; fails through the
     * listener when nobody is logged in, and resultListener must not be null on either path.
     */
    public void setAccountDetails(String vpnUserName, String vpnUserPassword, ResultListener resultListener) {
        if(accountDetails == null){
            resultListener.onFailed();
        }else{
            AccountDetails accDetails = new AccountDetails(accountDetails.getEmail(), accountDetails.getAccountPassword(), vpnUserName, vpnUserPassword,
                    accountDetails.getAccountType(), accountDetails.getExpDate(), accountDetails.getAccountStatus(), accountDetails.isFree(),
                    accountDetails.isDebug(), accountDetails.getExpired(), 0, accountDetails.getClientId(), accountDetails.getLastProductChange(), accountDetails.getLongToken());
            setAccountDetails(accDetails);
            accountDetails = accDetails;
            resultListener.onSuccess();
        }
    }

    /**
     * Uses the separate bandwidth interface and reports only the first element's bandwidth; an
     * HTTP error yields no body, so it lands in onFailed just like an empty list.
     */
    public void getBandwidth(String ip, BandwidthListener resultListener) {
        ApiClient.getBandwidthInterface().getBandwidth(ip).enqueue(new Callback<List<BandwidthResponse>>() {
            @Override
            public void onResponse(Call<List<BandwidthResponse>> call, Response<List<BandwidthResponse>> response) {
                List<BandwidthResponse> bandwidthList = response.body();
                if(bandwidthList != null && bandwidthList.size() > 0){
                    resultListener.onSuccess(bandwidthList.get(0).getBandwidth());
                }else{
                    resultListener.onFailed();
                }
            }

            @Override
            public void onFailure(Call<List<BandwidthResponse>> call, Throwable t) {
                resultListener.onFailed();
            }
        });
    }

    /**
     * runCall executes the request synchronously, so the listener fires on the calling thread
     * before this method returns, and Android rejects network I/O on the main thread.
     */
    public void createAccount(String email, String password, String accountType, String country, AddClientListener resultListener){
        if("".equals(mAPIKey)){
            if(resultListener!=null)   resultListener.onFailed("No API key provided");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("country", country);
        params.put("type", accountType);
        params.put("apikey", mAPIKey);
        params.put("use_insecured_passwords", 1);

        Call<? extends CommonResponse> call = ApiClient.getApiInterface().addClient(params);
        runCall(call, new ResponseListener() {
            @Override
            public void onSuccess(CommonResponse response) {
                if(resultListener!=null)   resultListener.onSuccess();
            }

            @Override
            public void onFailed(String message) {
                if(resultListener!=null)   resultListener.onFailed(message);
            }
        });
    }

    /**
     * Same synchronous pattern as createAccount, sending only the email and the API key.
     */
    public void closeAccount(String email, AddClientListener resultListener){
        if("".equals(mAPIKey)){
            if(resultListener!=null)   resultListener.onFailed("No API key provided");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("apikey", mAPIKey);

        Call<CommonResponse> call = ApiClient.getApiInterface().closeClient(params);
        runCall(call, new ResponseListener() {
            @Override
            public void onSuccess(CommonResponse response) {
                if(resultListener!=null)   resultListener.onSuccess();
            }

            @Override
            public void onFailed(String message) {
                if(resultListener!=null)   resultListener.onFailed(message);
            }
        });
    }

    /**
     * Always reports "Not supported" without a request; the listener here must be non-null.
     */
    public void resetPassword(String email, AddClientListener resultListener){
        resultListener.onFailed("Not supported");
    }


    /**
     * Sends the log read by getVPNLog, which is an empty string when there is no context or no log
     * file.
     */
    public void postLogs(ResultListener resultListener){
        postLogs(getVPNLog(), resultListener);
    }

    /**
     * Cuts the string into consecutive slices of partitionSize characters, the last one shorter.
     * Example: length 2,500,000 with size 1,000,000 gives slices of 1,000,000, 1,000,000 and
     * 500,000; an empty string gives an empty list. partitionSize must be positive or the loop
     * never advances.
     */
    private static List<String> getParts(String string, int partitionSize) {
        List<String> parts = new ArrayList<String>();
        int len = string.length();
        for (int i=0; i<len; i+=partitionSize)
        {
            parts.add(string.substring(i, Math.min(len, i + partitionSize)));
        }
        return parts;
    }

    /**
     * Does nothing, with no callback at all, when mVPNConfig is null. Otherwise each slice goes as
     * its own request and the listener is called once per slice, so a large log may report several
     * results; an empty log sends nothing. getAccountDetails must be non-null here.
     */
    public void postLogs(String vpnLog, ResultListener resultListener){
        if(mVPNConfig!=null){
            List<String> parts = getParts(vpnLog, 1000000);
            for(String data: parts) {
                HashMap<String, Object> params = new HashMap<>();
                // Server name and port are included only when the VpnConfig holds them.
                if (mVPNConfig.getServerName() != null)
                    params.put("server_ip", mVPNConfig.getServerName());
                if (mVPNConfig.getServerPort() != null)
                    params.put("server_port", mVPNConfig.getServerPort());
                // Each slice gets its own millisecond timestamp taken when its request is built.
                params.put("timestamp", System.currentTimeMillis());
                params.put("client_email", getAccountDetails().getEmail());
                params.put("data", data);

                ApiClient.getApiInterface().postLog(params).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if(response.isSuccessful()){
                            if(resultListener!=null)  resultListener.onSuccess();
                        }else{
                            if(resultListener!=null)  resultListener.onFailed();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if(resultListener!=null)  resultListener.onFailed();
                    }
                });
            }
        }
    }

    /**
     * Removes the persisted account as well as the in-memory copy and VpnConfig.
     */
    public void logout(){
        clearAccountDetails();
    }

    public AccountDetails getAccountDetails(){
        return accountDetails;
    }

    /**
     * These getters return an empty string rather than null while nobody is logged in.
     */
    public String getAccountEmail(){
        return accountDetails!=null?accountDetails.email:"";
    }

    public String getAccountType(){
        return accountDetails!=null?accountDetails.accountType:"";
    }

    public String getAccountExpDate(){
        return accountDetails!=null?accountDetails.expDate:"";
    }

    public String getAccountStatus(){
        return accountDetails!=null?accountDetails.accountStatus:"";
    }

    /**
     * The server list is cached in the registry under "SERVER_LIST" and "SERVER_LIST_TS", with a
     * "_NP" suffix for the non-premium list. If the cached ts is 1000 and the status reports 1200,
     * the list is fetched again. If it reports 1000, the cached list is returned.
     */
    public void getServerList(Boolean premium, ServerListListener serverListListener){


        // Both calls are built up front from the fixed base URL, but the list call is only
        // enqueued if the status check decides a refetch is needed.
        ApiInterface api = ApiClient.getApiInterface(ApiClient.BASE_URL);
        Call<ServerListStatus> callStatus = api.getServerListStatus();
        Call<List<ServerInfo>> serverListCall;
        // The "_NP" postfix keeps the premium and non-premium caches in separate registry keys.
        String postfix = "";
        if(premium){
            serverListCall = api.getServerList();
        }else{
            serverListCall = api.getNPServerList();
            postfix = "_NP";
        }

        // The registry read here holds the cached timestamp, which the status callback compares
        // against later.
        DatabaseHandler db = new DatabaseHandler(mContext);
        String last_ts = db.getRegistryValue("SERVER_LIST_TS"+postfix);
        final String postfixFinal = postfix;

        Call<List<ServerInfo>> serverListCallFinal = serverListCall;


        callStatus.enqueue(new Callback<ServerListStatus>() {
            @Override
            public void onResponse(Call<ServerListStatus> call, Response<ServerListStatus> response) {
                // A missing cached timestamp counts as 0, so any positive lastUpdate triggers a
                // refetch.
                long last_modify = last_ts!=null?Long.parseLong(last_ts):0;
                ServerListStatus status = null;
                if(response.isSuccessful() && response.code()==200){
                    status = response.body();
                }
                // When no status was returned, new_ts below becomes 0, so the refetched list is
                // stored with timestamp 0 and the next valid status with any positive lastUpdate
                // fetches again.
                long last_update = status!=null?status.lastUpdate:0;
                // Without a valid status the list is fetched again; otherwise only when it changed
                if(status==null || last_update>last_modify){
                    final long new_ts = last_update;
                    serverListCallFinal.enqueue(new Callback<List<ServerInfo>>() {
                        @Override
                        public void onResponse(Call<List<ServerInfo>> call, Response<List<ServerInfo>> response) {
                            if(response.isSuccessful()) {
                                List<ServerInfo> res = response.body();
                                // The timestamp is written together with the list only on success,
                                // so a failed fetch leaves the previous cache and timestamp
                                // untouched.
                                db.setRegistryValue("SERVER_LIST_TS"+postfixFinal, Long.toString(new_ts));
                                db.setRegistryValue("SERVER_LIST"+postfixFinal, new Gson().toJson(res));
                                if (serverListListener != null)
                                    serverListListener.onSuccess(res);
                            }else{
                                if (serverListListener != null)
                                    serverListListener.onFailed();
                            }
                        }

                        @Override
                        public void onFailure(Call<List<ServerInfo>> call, Throwable t) {
                            if (serverListListener != null)
                                serverListListener.onFailed();
                        }
                    });
                }else{
                    // With an unchanged timestamp the cached JSON is decoded; if nothing was ever
                    // cached, onFailed is reported.
                    if(serverListListener!=null){
                        String res_json = db.getRegistryValue("SERVER_LIST"+ postfixFinal);
                        if(res_json==null){
                            serverListListener.onFailed();
                        }else{
                            Type type = new TypeToken<ArrayList<ServerInfo>>() {}.getType();
                            List<ServerInfo> res = new Gson().fromJson(res_json, type);
                            serverListListener.onSuccess(res);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerListStatus> call, Throwable t) {
                // If the status request itself fails, the cached list of the same kind is served
                // instead of reporting an error.
                if(serverListListener!=null){
                    String res_json = db.getRegistryValue("SERVER_LIST"+ postfixFinal);
                    if(res_json==null){
                        serverListListener.onFailed();
                    }else{
                        Type type = new TypeToken<ArrayList<ServerInfo>>() {}.getType();
                        List<ServerInfo> res = new Gson().fromJson(res_json, type);
                        serverListListener.onSuccess(res);
                    }
                }
            }
        });
    }

    /**
     * Requires a non-null mVPNConfig; its username serves both as the IKE identity and as the auth
     * username, and the server root certificate argument is null.
     */
    @TargetApi(Build.VERSION_CODES.R)
    public Ikev2VpnProfile generateIkev2Profile(String host){
        Ikev2VpnProfile.Builder builder = new Ikev2VpnProfile.Builder(host, mVPNConfig.getUserName());
        builder.setAuthUsernamePassword(mVPNConfig.getUserName(), mVPNConfig.getPassword(), null);
        return builder.build();
    }

    /**
     * Connects with no config file and dropAllNetworks set to false.
     */
    public void connect(String server, String protocol, String port, ConnectStatusChangedListener connectStatusChangedListener){
        connect(server, protocol, port, null, false, connectStatusChangedListener);
    }

    /**
     * The broadcast is restricted to this package, and statusBroadcastReceiver turns the string
     * into mCurrentState through OpenVPNState.fromString and notifies the listener.
     */
    private void sendStatusUpdate(String status){
        Intent vpnIntent = new Intent();
        vpnIntent.setAction(BROADCAST_STATUS);
        vpnIntent.setPackage(mContext.getPackageName());
        vpnIntent.putExtra("status", status);
        mContext.sendBroadcast(vpnIntent);
    }

    /**
     * doConnect always runs on a new thread started from permissionProcessed; on API 33 and later
     * with a handler set, the handler decides when, or whether, that happens.
     */
    public void connect(final String serverName, final String serverProtocol, final String serverPort, final String configFile, final boolean dropAllNetworks, final ConnectStatusChangedListener statusChangedListener){

        PermissionRequestHandler doConnectProcess = new PermissionRequestHandler() {
            @Override
            public void permissionProcessed() {
                Thread thread = new Thread(new Runnable(){
                    public void run() {
                        doConnect(serverName, serverProtocol, serverPort, configFile, dropAllNetworks, statusChangedListener);
                    }
                });
                thread.start();
            }
        };

        Log.d("PERMISSION", "CONNECT STARTED");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if(mPermissionRequest==null){
                Log.d("PERMISSION", "REQUESTER IS NULL");
                doConnectProcess.permissionProcessed();
            }else{
                Log.d("PERMISSION", "PERMISSION REQUEST INVOKED");
                mPermissionRequest.requestPermission(doConnectProcess);
            }
        }else{
            Log.d("PERMISSION", "OLD ANDROID");
            doConnectProcess.permissionProcessed();
        }
    }

    /**
     * Stores the listener before anything else, so an early return still changes which listener
     * later broadcasts reach; nothing is broadcast when mVPNConfig is null.
     */
    @SuppressLint("WrongConstant")
    private void doConnect(final String serverName, final String serverProtocol, final String serverPort, final String configFile, final boolean dropAllNetworks, ConnectStatusChangedListener statusChangedListener) {
        Log.d("PERMISSION", "DO CONNECT INVOKED");
        mStatusChangedListener = statusChangedListener;

        if(mVPNConfig==null){
            return;
        }
        // Resetting the counters makes the first byte-count delta after this connect equal the
        // full count reported.
        mBytesIn = 0;
        mBytesOut = 0;
        if ("wg".equals(serverProtocol)){
            // Free accounts get FINISHED without any request; accountDetails must be non-null on
            // this path and the ss2 path.
            if (accountDetails.isFree()) {
                sendStatusUpdate("FINISHED");
                return;
            }
            else {
                // The Settings.Secure ANDROID_ID value identifies this device to the key endpoint.
                String uuid = getUUID();
                Callback<AddWgKeyResponse> getWgKeyCallback = new Callback<AddWgKeyResponse>() {
                    @Override
                    public void onResponse(Call<AddWgKeyResponse> call, Response<AddWgKeyResponse> response) {
                        // A missing body or a status other than "success" ends the attempt;
                        // otherwise CONNECTING is announced before the config is built.
                        if ((response.body() == null) || (!"success".equals(response.body().getStatus()))) {
                            sendStatusUpdate("FINISHED");
                            return;
                        }
                        else {
                            sendStatusUpdate("CONNECTING");
                        }

                        // Config generation is asynchronous and receives the key and address the
                        // server issued; a null config ends the attempt with FINISHED.
                        mVPNConfig.generateWgConfig(mContext, serverName, serverPort, configFile, response.body().getKey(), response.body().getIp(), new ConfigListener() {
                            @Override
                            public void onConfigReceived(String wgConfig) {
                                if (wgConfig == null) {
                                    sendStatusUpdate("FINISHED");
                                    return;
                                }
                                // Server name and port are passed empty because the generated
                                // WireGuard config already carries them.
                                mVPNConfig.generateConfigFileForClient(mContext, "", "wg", "", dropAllNetworks, wgConfig, mDisallowedPackages);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<AddWgKeyResponse> call, Throwable t) {
                        sendStatusUpdate("FINISHED");
                    }
                };

                // Accounts stored under the long-token marker need a fresh short token before
                // asking for a key; others send the stored email and password directly.
                if ("$$token$$".equals(accountDetails.getEmail())) {
                    getShortToken(accountDetails.getLongToken(), new TokenCallback() {
                        @Override
                        public void onGetToken(String token, long lastProductChange) {
                           if (token==null) sendStatusUpdate("FINISHED");
                           else ApiClient.getApiInterface().getWgKey("Bearer "+token, uuid).enqueue(getWgKeyCallback);
                        }
                    });
                } else ApiClient.getApiInterface().getWgKey(accountDetails.getEmail(), accountDetails.getAccountPassword(), uuid).enqueue(getWgKeyCallback);

            }

        } else if ("ss2".equals(serverProtocol)) {
            if (accountDetails.isFree()) {
                sendStatusUpdate("FINISHED");
                return;
            }
            else {
                // The same device id as the wg branch is sent to the key endpoint.
                String uuid = getUUID();

                Callback<AddKeyResponse> getSSKeyCallback = new Callback<AddKeyResponse>() {
                    @Override
                    public void onResponse(Call<AddKeyResponse> call, Response<AddKeyResponse> response) {
                        if ((response.body() == null) || (!"success".equals(response.body().getStatus()))) {
                            sendStatusUpdate("FINISHED");
                            return;
                        }
                        else {
                            sendStatusUpdate("CONNECTING");
                        }

                        // The password from the key response is the only per-session value handed
                        // to getSS2Config.
                        final String password = response.body().getPassword();

                        mVPNConfig.getSS2Config(mContext, serverName, serverPort, password,  new ConfigListener() {
                            @Override
                            public void onConfigReceived(String ss2Config) {
                                mVPNConfig.generateConfigFileForClient(mContext, "", "ss2", "", dropAllNetworks, ss2Config, mDisallowedPackages);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<AddKeyResponse> call, Throwable t) {
                        sendStatusUpdate("FINISHED");
                    }
                };

                // Same token split as the wg branch, applied to the SS2 key request.
                if ("$$token$$".equals(accountDetails.getEmail())) {
                    getShortToken(accountDetails.getLongToken(), new TokenCallback() {
                        @Override
                        public void onGetToken(String token, long lastProductChange) {
                           if (token==null) sendStatusUpdate("FINISHED");
                           else ApiClient.getApiInterface().getSS2Key("Bearer "+token, uuid).enqueue(getSSKeyCallback);
                        }
                    });
                } else ApiClient.getApiInterface().getSS2Key(accountDetails.getEmail(), accountDetails.getAccountPassword(), uuid).enqueue(getSSKeyCallback);
            }
        } else {

            // The platform IKEv2 path is used only for "ipsec" on API 30 and later, and never on
            // the one excluded manufacturer; every other protocol, or ipsec elsewhere, falls
            // through to config file generation.
            if((!"Amazon".equals(Build.MANUFACTURER))
                    && ("ipsec".equals(serverProtocol))
                    && (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)) {
                VpnManager vpnManager = (VpnManager) mContext.getSystemService(Context.VPN_MANAGEMENT_SERVICE);
                // Starts the profile the app provisioned earlier; no CONNECTING broadcast is sent
                // on this path, and the state comes from NetworkCallback calling updateState.
                vpnManager.startProvisionedVpnProfile();
            }
            else {
                // The status is broadcast only after the config file has been generated.
                mVPNConfig.generateConfigFileForClient(mContext, serverName, serverProtocol, serverPort, dropAllNetworks, configFile, mDisallowedPackages);
                sendStatusUpdate("CONNECTING");
            }
        }
    }

    /**
     * The integer travels in the "CMD" extra on the control action; disconnect sends 0x01 and
     * updateState sends 0x02.
     */
    private void sendServiceCommand(int command){
        Intent cmdIntent = new Intent(BROADCAST_CONTROL);
        cmdIntent.setPackage(mContext.getPackageName());
        cmdIntent.putExtra("CMD", command);
        mContext.sendBroadcast(cmdIntent);
    }

    /**
     * When the service runs, only a command is sent and the new state arrives later by broadcast;
     * otherwise the state is set to NOT_CONNECTED here and reported directly.
     */
    public void disconnect(){
        if(isServiceRunning(OpenVPNService.class)){
            sendServiceCommand(0x01);
        }else{
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
                // isIkev2Up is true for any network lacking NOT_VPN, so any active VPN network
                // leads to stopping and deleting the provisioned profile.
                if (isIkev2Up()) {
                    VpnManager vpnManager = (VpnManager) mContext.getSystemService(Context.VPN_MANAGEMENT_SERVICE);
                    vpnManager.stopProvisionedVpnProfile();
                    // After deletion, a later ipsec connect needs a profile provisioned again.
                    vpnManager.deleteProvisionedVpnProfile();
                }
            }
            mCurrentState = OpenVPNState.NOT_CONNECTED;
            if(mStatusChangedListener!=null){
                mStatusChangedListener.onStatusChanged(mCurrentState);
            }
        }
    }

    /**
     * This must run before any method that uses mContext. Action names derive from the package, so
     * "com.example.app" gives "com.example.app.VPN_STATUS". The default-network callback is
     * registered once, until finalizeSDK.
     */
    public String initializeSDK(Context context, String configKey) {
        // The context is stored first because every step below, and most other methods, read
        // mContext.
        mContext = context;
        String packageName = mContext.getPackageName();
        // The config key replaces any key set earlier through setAPIKey.
        mAPIKey = configKey;
        BROADCAST_STATUS = packageName + ".VPN_STATUS";
        BROADCAST_BYTECOUNT = packageName + ".BYTECOUNT";
        BROADCAST_CONTROL = packageName + ".VPNSERVICE";
        // A saved account restores both the logged-in state and the VpnConfig, so connect works
        // without a new login.
        loadAccountDetails();
        if(accountDetails!=null){
            mVPNConfig = new VpnConfig(accountDetails.getUserName(), accountDetails.getPassword(), packageName);
        }else{
            mVPNConfig = null;
        }
        // Any exception from registering is swallowed, so initialization still reaches the network
        // callback step.
        try{
            registerAppReceiver(statusBroadcastReceiver, new IntentFilter(BROADCAST_STATUS));
            registerAppReceiver(byteCountBroadcastReceiver, new IntentFilter(BROADCAST_BYTECOUNT));
            registerAppReceiver(notificationReceiver, new IntentFilter("com.keenow.openvpn.NOTIFICATION"));
        }catch(Exception e){ }

        // The mNetworkCallback check keeps repeated initialization from registering a second
        // callback.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R && mNetworkCallback == null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerDefaultNetworkCallback(mNetworkCallback = new NetworkCallback());
        }

        // Always returns null.
        return null;
    }

    public boolean isVpnActive(){
        return mCurrentState.getLevel()>0;
    }

    public boolean isLoggedIn() {
        return accountDetails!=null;
    }

    /**
     * Scans running processes, skipping names that contain this app's package, and reports true if
     * any remaining name equals Constants.PROCESS_NAME.
     */
    public boolean isRunningOtherKenowVPNProcess(){
        ActivityManager am = (ActivityManager) mContext.getSystemService(mContext.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo info: processes){
            if(!info.processName.contains(mContext.getPackageName())){
                if(info.processName.equals(Constants.PROCESS_NAME)){
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    private boolean isNetworkAvailableDeprecated(ConnectivityManager connectivityManager) {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @TargetApi( Build.VERSION_CODES.M)
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) return false;
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if((networkCapabilities == null)
                    || !(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))) return false;

        } else {
            //Old implementation
            return isNetworkAvailableDeprecated(connectivityManager);
        }
        return true;
    }

    /**
     * Returns the Settings.Secure ANDROID_ID string, used by doConnect as the device id for key
     * requests.
     */
    public String getUUID() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /**
     * Runs cat on /proc/cpuinfo and appends each chunk read, decoded with the default charset; on
     * an IOException it returns whatever was collected so far, possibly an empty string.
     */
    public String getCPUInfo(){
        String[] DATA = {"/system/bin/cat", "/proc/cpuinfo"};
        ProcessBuilder processBuilder = new ProcessBuilder(DATA);
        Process process = null;
        InputStream is = null;
        String output = "";
        byte[] buffer = new byte[1024];

        try {
            process = processBuilder.start();
            is = process.getInputStream();
            int read;
            while ((read = is.read(buffer)) != -1) {
                output = output + new String(buffer, 0, read);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * True whenever "aes" appears anywhere in the lowercased text, e.g. in a features line such as
     * "fp asimd aes pmull".
     */
    public boolean isAESSupported() {
        String cpuInfo = getCPUInfo();
        return cpuInfo.toLowerCase().contains("aes");
    }

    /**
     * Returns three slots: [0] the average time, [1] the whole min/avg/max/mdev figure, [2] the
     * loss percentage digits; any slot stays null when its text was not found. Output "rtt
     * min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" and "0% packet loss" give "12.3",
     * "10.1/12.3/15.0/1.2" and "0".
     */
    public String[] getLatencyAndPacketLost(String serverName){
        final String timeRegex = "\\s\\S+/\\S+/\\S+/\\S+\\s";
        final String packetLossRegex = "\\d+%\\spacket\\sloss";
        final String digitalRegex = "\\d+";
        int packetCount = 4;
        double timeout = Constants.MAX_LATENCY;
        String result = "";
        String latency = "";
        String packetLost = "";
        String lossRate = "";

        // Both the count option and its value are passed as one argument to ping.
        result = executeCMD("/system/bin/ping", "-c " + packetCount, serverName);

        Pattern timePattern = Pattern.compile(timeRegex);
        Pattern lossPattern = Pattern.compile(packetLossRegex);
        Pattern digitalPattern = Pattern.compile(digitalRegex);
        String[] resultSet = new String[3];

        if (!TextUtils.isEmpty(result)) {
            Matcher matcher = timePattern.matcher(result);
            // The header "min/avg/max/mdev" also matches, but the loop keeps the last match, which
            // is the numeric figure after it.
            while (matcher.find()) {
                latency = matcher.group();
            }

            if (!TextUtils.isEmpty(latency)) {
                resultSet[1] = latency.trim();
                // Splitting the untrimmed match keeps surrounding spaces only on the outer fields,
                // so times[1], the average, comes out clean.
                String[] times = latency.split("/");

                if (times != null && times.length > 2) {
                    resultSet[0] = times[1];
                }
            }

            Matcher lossMatcher = lossPattern.matcher(result);
            while (lossMatcher.find()) {
                packetLost = lossMatcher.group();
            }

            if (!TextUtils.isEmpty(packetLost)) {
                Matcher lossRateMatcher = digitalPattern.matcher(packetLost);
                // The last run of digits wins, so "25% packet loss" yields "25".
                while (lossRateMatcher.find()) {
                    lossRate = lossRateMatcher.group();
                }

                if (!TextUtils.isEmpty(lossRate)) {
                    resultSet[2] = lossRate;
                }
            }
        }

        return resultSet;
    }

    /**
     * Collects the command's standard output line by line, each followed by "\n"; standard error
     * is not read, and an IOException returns whatever was read so far.
     */
    public String executeCMD(String... cmdline) {
        String result = "";
        ProcessBuilder builder = new ProcessBuilder(cmdline);
        Process process = null;
        BufferedReader buf = null;
        InputStreamReader reader = null;

        try {
            process = builder.start();
            reader = new InputStreamReader(process.getInputStream());
            buf = new BufferedReader(reader);
            String line = "";

            while ((line = buf.readLine()) != null) {
                result = result + line + "\n";
            }
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void setAPIKey(String apiKey) {
        mAPIKey = apiKey;
    }

    /**
     * The domain is also kept locally, because one login overload derives its domain argument from
     * it.
     */
    public void setAPIDomain(String apiDomain) {
        ApiClient.setApiDomain(apiDomain);
        mAPIDomain = apiDomain;
    }

    public void setLogging(boolean logging_enabled) {
            ApiClient.setLogging(logging_enabled);
    }

    /**
     * Reads openvpn.log from the app's cache directory; returns an empty string when there is no
     * context, no file or a read error.
     */
    public String getVPNLog() {
        String res = "";
        if(mContext != null){
            String path = mContext.getCacheDir().getAbsolutePath();
            path  = path + File.separator + "openvpn.log";
            File file = new File(path);
            if(file.exists()){
                try {
                    res = getStringFromFile(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * Every line, including the last, ends with "\n", so CRLF input comes back with plain LF
     * endings.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * The stream is closed by convertStreamToString's reader as well; the second close is
     * harmless.
     */
    public static String getStringFromFile (String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }


    /**
     * Opens a blocking TCP connection with no timeout set; any exception, such as a refused
     * connection or an unknown host, returns false.
     */
    public boolean isPortOpened(String address, int port) {
        Socket socket = null;
        boolean result = false;

        try {
            socket = new Socket(address, port);
            socket.close();
            result = true;
        }
        catch(Exception e) {
            return result;
        }
        return result;
    }

    /**
     * Despite the name, this reports true for any network lacking NET_CAPABILITY_NOT_VPN, that is
     * any VPN network the app can see.
     */
    private boolean isIkev2Up() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();
        for (Network network : networks) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if ((networkCapabilities!=null) && (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))) {
                return true;
            }
        }
        return false;
    }



    /**
     * Matches a running service by its fully qualified class name.
     */
    private boolean isServiceRunning(Class<?> serviceClass){
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * On failure the callback receives a null token and 0.
     */
    public interface TokenCallback {
        void onGetToken(String token, long lastProductChange);
    }

    /**
     * On failure both tokens arrive as null.
     */
    private interface LongTokenCallback {
        void onGetToken(String shortToken, String longToken);
    }

    /**
     * Any capability change on the default network triggers a fresh IKEv2 state check through the
     * static instance, which must already be set.
     */
    public static class NetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
           SDKCore.instance.updateState(VPNSDK.VPN_TYPES.IKEv2);
        }
    }

    /**
     * Only IKEv2 on API 30 or later probes for a VPN network. Any other VPN type reports
     * NOT_CONNECTED unless OpenVPNService runs, in which case command 0x02 is sent and the service
     * answers by broadcast. Always returns null.
     */
    public String updateState(int vpnType){
        if(isServiceRunning(OpenVPNService.class)){
            sendServiceCommand(0x02);
        }else{
            if ((vpnType==VPNSDK.VPN_TYPES.IKEv2) && (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)) {
                    if (isIkev2Up()) {mCurrentState=OpenVPNState.CONNECTED;}
                    else {mCurrentState=OpenVPNState.NOT_CONNECTED;}
	        }
            else {
                mCurrentState = OpenVPNState.NOT_CONNECTED;
            }
            // The listener is notified even when the state did not change, so every capability
            // change produces a report.
            if(mStatusChangedListener!=null){
                mStatusChangedListener.onStatusChanged(mCurrentState);
            }
        }
        return null;
    }

    /**
     * Ignores receivers that are not registered and does nothing before initializeSDK has set the
     * context.
     */
    private void unregisterReceiver(BroadcastReceiver receiver) {
        try{
            if (mContext != null) {
                mContext.unregisterReceiver(receiver);
            }
        }catch (IllegalArgumentException ignored){ }
    }

    /**
     * Leaves the network callback registered; only the three receivers are removed until
     * resumeSDK.
     */
    public void pauseSDK(){
        unregisterReceiver(statusBroadcastReceiver);
        unregisterReceiver(byteCountBroadcastReceiver);
        unregisterReceiver(notificationReceiver);
    }

    /**
     * Reuses the action names from initializeSDK, so it must not run before it.
     */
    public void resumeSDK(){
        registerAppReceiver(statusBroadcastReceiver, new IntentFilter(BROADCAST_STATUS));
        registerAppReceiver(byteCountBroadcastReceiver, new IntentFilter(BROADCAST_BYTECOUNT));
        registerAppReceiver(notificationReceiver, new IntentFilter("com.keenow.openvpn.NOTIFICATION"));
    }

    /**
     * On API 33 and later the receivers are not exported, so they get only broadcasts from this
     * app, which sendStatusUpdate and sendServiceCommand already restrict by package.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
    }
    /**
     * Each receiver is removed in its own try, so an unregistered one does not stop the rest;
     * clearing mNetworkCallback lets a later initializeSDK register the callback again.
     */
    public void finalizeSDK(){
        try{
            mContext.unregisterReceiver(statusBroadcastReceiver);
        }catch(IllegalArgumentException e){
            Log.d(TAG, "Receiver not registered");
        }
        try{
            mContext.unregisterReceiver(byteCountBroadcastReceiver);
        }catch(IllegalArgumentException e){
            Log.d(TAG, "Receiver not registered");
        }
        try{
            mContext.unregisterReceiver(notificationReceiver);
        }catch(IllegalArgumentException e){
            Log.d(TAG, "Receiver not registered");
        }
        if (mNetworkCallback != null) {
            ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }
    }

    /**
     * Stored as given and passed as-is to config generation on each connect.
     */
    public void setDisallowedPackages(String packages){
        this.mDisallowedPackages = packages;
    }

    /**
     * Starts and stops NotificationService with an explicit intent for the stored context.
     */
    public void startNotifications(){
        Log.d("NOTIFICATIONS", "Attempt to start alarm manager");
        Intent i = new Intent(mContext, NotificationService.class);
        mContext.startService(i);
    }

    public void stopNotifications(){
        Log.d("NOTIFICATIONS", "Attempt to stop alarm manager");
        Intent i = new Intent(mContext, NotificationService.class);
        mContext.stopService(i);
    }

    public void writeNotificationsConfig( long start_time, long interval){
        Log.e("NOTIFICAtIONS", "Write notification config");
    }

    public void setNotificationListener(NotificationListener listener){
        mNotificationListener = listener;
    }
    /**
     * Read by notificationReceiver; broadcasts that arrive before a listener is set are dropped.
     */
    private NotificationListener mNotificationListener;



    /**
     * Needs both an API key and a logged-in account; the product id sent is the stored one, which
     * is 0 after the credential-only setAccountDetails.
     */
    public void changePlan(String email, String newProductPlan, AddClientListener resultListener){

        if("".equals(mAPIKey)){
            if(resultListener!=null)   resultListener.onFailed("No API key provided");
            return;
        }
        if(accountDetails == null){
            if(resultListener!=null)   resultListener.onFailed("User is not logged in");
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("product_id", accountDetails.getProductId());
        params.put("email", email);
        params.put("new_product_plan", newProductPlan);
        params.put("apikey", mAPIKey);

        Call<CommonResponse> call = ApiClient.getApiInterface().upgradeProduct(params);
        runCall(call, new ResponseListener() {
            @Override
            public void onSuccess(CommonResponse response) {
                if(resultListener!=null)   resultListener.onSuccess();
            }

            @Override
            public void onFailed(String message) {
                if(resultListener!=null)   resultListener.onFailed(message);
            }
        });

    }

    /**
     * Executes synchronously. An IOException gives onFailed(""); an HTTP success whose result is
     * "success" gives onSuccess, otherwise the body's message. An error body parsed as JSON
     * supplies its "message" field, e.g. {"message":"Email taken"} gives "Email taken", and
     * anything unparsable gives "".
     */
    private void runCall(Call<? extends CommonResponse> call, ResponseListener responseListener){
        Response<? extends CommonResponse> response = null;

        try {
            response = call.execute();
        } catch (IOException e) {
            responseListener.onFailed("");
            return;
        }

        if(response!=null && response.isSuccessful()){
            CommonResponse body = response.body();
            if("success".equals(body.getResult())){
                responseListener.onSuccess(body);
            }else{
                String message = body.getMessage();
                responseListener.onFailed(message);
            }
        }else if(response!=null && response.errorBody()!=null){
            try {
                JSONObject responseObject = new JSONObject(response.errorBody().string());
                responseListener.onFailed(responseObject.getString("message"));
            }catch(Exception ignored){
                responseListener.onFailed("");
            }
        }else{
            responseListener.onFailed("");
        }
    }


    /**
     * The bridge between runCall and the public listener types; the message may be an empty
     * string.
     */
    interface ResponseListener{
        void onSuccess(CommonResponse response);
        void onFailed(String message);
    }

    /**
     * The success body is cast to GetProductsResponse, so the interface's getProducts call must
     * return that type.
     */
    public void getProducts(String email, String password, ProductsListener resultListener){
        if("".equals(mAPIKey)){
            if(resultListener!=null)   resultListener.onFailed("No API key provided");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("apikey", mAPIKey);

        Call<? extends CommonResponse> call = ApiClient.getApiInterface().getProducts(params);
        runCall(call, new ResponseListener() {
            @Override
            public void onSuccess(CommonResponse response) {
                if(resultListener!=null)   resultListener.onSuccess(((GetProductsResponse)response).products);
            }

            @Override
            public void onFailed(String message) {
                if(resultListener!=null)   resultListener.onFailed(message);
            }
        });
    }

    /**
     * Same synchronous pattern, sending the plan as the "type" field.
     */
    public void newProduct(String email, String password, String plan, AddClientListener resultListener){
        if("".equals(mAPIKey)){
            if(resultListener!=null)   resultListener.onFailed("No API key provided");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("type", plan);
        params.put("apikey", mAPIKey);

        Call<CommonResponse> call = ApiClient.getApiInterface().newProduct(params);
        runCall(call, new ResponseListener() {
            @Override
            public void onSuccess(CommonResponse response) {
                if(resultListener!=null)   resultListener.onSuccess();
            }

            @Override
            public void onFailed(String message) {
                if(resultListener!=null)   resultListener.onFailed(message);
            }
        });
    }

    private class UserData {
        String userName;
        String password;

        public String getPassword() {
            return password;
        }

        public String getUserName() {
            return userName;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public UserData(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }
    }


    /**
     * Forwards the "action" and "data" extras; nothing happens without a listener.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mNotificationListener!=null){
                mNotificationListener.onNotify(intent.getStringExtra("action"), intent.getStringExtra("data"));
            }
        }
    };

    /**
     * Every status broadcast, including those from sendStatusUpdate, ends up here as the single
     * place mCurrentState is set from a string.
     */
    private BroadcastReceiver statusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            mCurrentState = OpenVPNState.fromString(status);
            if(mStatusChangedListener!=null){
                mStatusChangedListener.onStatusChanged(mCurrentState);
            }
        }
    };

    /**
     * Turns cumulative counts into rates in bytes per second. Example: the last counts were
     * 1,000,000 in, the new count is 1,500,000, and 2,000 ms have passed, so deltaIn is 500,000
     * and bpsIn is 500,000 * 1000 / 2000 = 250,000. A difference of 0 leaves both rates at 0, and
     * a count lower than the previous one gives a negative rate.
     */
    private BroadcastReceiver byteCountBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            long bytesIn = intent.getLongExtra("bytesIn", 0);
            long bytesOut = intent.getLongExtra("bytesOut", 0);
            long ticksNow = System.currentTimeMillis();
            long difference = ticksNow - mLastTick;
            long deltaIn = bytesIn - mBytesIn;
            long deltaOut = bytesOut - mBytesOut;
            mBytesIn = bytesIn;
            mBytesOut = bytesOut;
            mLastTick = ticksNow;
            long bpsOut = 0;
            long bpsIn = 0;
            if (difference != 0) {
                bpsIn = (deltaIn * 1000) / difference;

                bpsOut = (deltaOut * 1000) / difference;
            }
            if(mBytesUpdatedListener!=null){
                mBytesUpdatedListener.updateByteCount(bytesIn, bytesOut, bpsIn, bpsOut);
            }
        }
    };
}
