/*
 * Provides a VPN control layer that is driven by numeric commands and answered by numeric
 * notifications. A caller first registers a sink through InitOVSCore, then issues commands either
 * as a code plus positional arguments or as a JSON string. Each command runs on a fresh worker
 * thread, where executeCommand extracts named parameters through processCommand and calls into
 * sdkCore. Results, VPN state changes and notification events all funnel through notify, which
 * posts to the main looper and fans out to the JSON sink, the typed sink and any per-command
 * callbacks registered by CmdProc. Connecting first asks Android for VPN consent through
 * VPNActivity whenever VpnService.prepare or VpnManager returns an Intent, and the chosen start
 * helper then reads the server fields stored by the last connect command.
 */
package com.renlalin.vpnsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.google.gson.Gson;
import com.renlalin.vpnsdk.SDKClasses.CommandProcessor;
import com.renlalin.vpnsdk.SDKClasses.CommandResult;
import com.renlalin.vpnsdk.SDKClasses.SDKCommand;
import com.renlalin.vpnsdk.interfaces.AddClientListener;
import com.renlalin.vpnsdk.interfaces.BandwidthListener;
import com.renlalin.vpnsdk.interfaces.BytesUpdatedListener;
import com.renlalin.vpnsdk.interfaces.ConnectStatusChangedListener;
import com.renlalin.vpnsdk.interfaces.LoginListener;
import com.renlalin.vpnsdk.interfaces.NotificationListener;
import com.renlalin.vpnsdk.interfaces.ProductsListener;
import com.renlalin.vpnsdk.interfaces.ResultListener;
import com.renlalin.vpnsdk.interfaces.ServerListListener;
import com.renlalin.vpnsdk.rest.model.ProductInfo;
import com.renlalin.vpnsdk.rest.model.ServerInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_NOTIFY_CODES.*;

/**
 * All state lives on the single static instance, and the public static entry points forward to it.
 * There is therefore one command pipeline, one set of stored connect parameters and one list of
 * pending callbacks per process.
 */
class VPNSDK {

    /**
     * Created during static initialisation, before notificationListener and statusChangedListener
     * below are assigned. Those static fields are read only inside initialize, executeCommand and
     * the start helpers, and those run only after class initialisation has completed.
     */
    static protected VPNSDK instance = new VPNSDK();


    /**
     * Receives every notification as a JSON object with code, err and data keys, which notify
     * builds with Gson.
     */
    public interface OVSNotifyCB {
        void onNotify(String notifyData);
    }
    /**
     * Receives the same notifications without serialisation: data is whatever object the command
     * produced, such as a Map, a List of ProductInfo or null.
     */
    public interface CommandNotifyCB {
        void onNotify(int code, int err, Object data);
    }
    /**
     * Set by the OVSNotifyCB overload of InitOVSCore. While it is null, notify skips the JSON
     * path.
     */
    private OVSNotifyCB callback;
    /**
     * Set by the CommandNotifyCB overload. It receives every notification, unlike the entries in
     * commandCallbacks, which receive only the codes they registered for.
     */
    private CommandNotifyCB commandCallback;

    /**
     * Serves as the Intent source for VPNActivity, as the argument to VpnService.prepare and as
     * the source of the main looper in notify. notify falls back to Looper.getMainLooper() while
     * it is still null, but the connect paths pass it on directly.
     */
    private Context mContext;

    //VPN Variables
    private String mServerName, mServerPort, mServerProtocol, mCipher = "BF-CBC", mVPNConfigPath;
    /**
     * The string fields above hold the cipher and the parameters of the last connect command. The
     * start helpers read them later, possibly from VPNActivity after the consent dialog, and
     * GET_CURRENT_PROFILE reports the server, protocol and port from them.
     */
    private boolean mXor;
    /**
     * Both are stored as ints through toInt. startVPN and startVPNWithConfig pass mKillSwitch == 1
     * to connect, so 1 turns the kill switch on and any other value, such as 0 or 2, turns it off.
     */
    private int mKillSwitch, mIpv6Leak;

    /**
     * Holds the per-command callbacks that CmdProc adds and that notify removes once a matching
     * code arrives. All access is synchronized on the list itself, because CmdProc adds from the
     * caller's thread while notify iterates on the main thread.
     */
    private final List<CommandCallback> commandCallbacks = new ArrayList<>();

    /**
     * Request codes for the consent activity. Each is passed as the VPN extra, reused as the
     * startActivityForResult request code, and matched in onActivityResult to choose which start
     * helper runs. VPN_REQUEST is also the default when the extra is absent, which is how the
     * plain OpenVPN connect reaches startVPN.
     */
    private final static int VPN_REQUEST = 999;
    private final static int VPN_WITH_CONFIG_REQUEST = 996;
    private final static int VPN_IPSEC_REQUEST = 998;
    private final static int VPN_SHADOWSOCKS_REQUEST = 997;
    private final static int VPN_WIREGUARD_REQUEST = 995;

    /**
     * Turns sdkCore notification events into OVS notifications. A request event carries a JSON
     * object that is parsed into a Map. A display event carries a URL, which is wrapped together
     * with an empty window_size. An expire event sends an empty map. Any other type string is
     * dropped without a notification.
     */
    private static NotificationListener notificationListener = new NotificationListener() {
        @Override
        public void onNotify(String type, String data) {
            if ("request".equals(type)) {
                instance.notify(OVS_NOTIFY_CODES.OVS_NOTIFY_SEND_NOTIFICATION, OVS_ERROR_CODES.OVS_ERR_OK, new Gson().fromJson(data, Map.class));
            } else if ("display".equals(type)) {
                Map<String, String> notification = new HashMap<>();
                notification.put("url", data);
                notification.put("window_size", "");
                instance.notify(OVS_NOTIFY_CODES.OVS_NOTIFY_SHOW_NOTIFICATION, OVS_ERROR_CODES.OVS_ERR_OK, notification);
            } else if ("expire".equals(type)) {
                instance.notify(OVS_NOTIFY_CODES.OVS_NOTIFY_EXPIRED, OVS_ERROR_CODES.OVS_ERR_OK, new HashMap<String, String>());
            }
        }
    };

    /**
     * Translates OpenVPNState levels into notifications, treating a null state as level 0. When
     * GET_STATUS has armed updateStateRequested, exactly one change is reported as
     * OVS_NOTIFY_GET_STATUS with a VPN_Status value, and the flag is cleared. Otherwise level 0
     * becomes a disconnected event, levels 1 and 2 a connecting event and level 3 a connected
     * event; any other level produces nothing.
     */
    private static ConnectStatusChangedListener statusChangedListener = new ConnectStatusChangedListener() {
        @Override
        public void onStatusChanged(OpenVPNState state) {
            Log.d("VPNSDK", "State changed: "+state);
            if (instance.updateStateRequested) {
                // The checks run in order: levels 0 and 3 are tested before the state names. A
                // state at level 1 or 2 named AUTH therefore gives VPN_NOTIFY_AUTH (5), while any
                // level-3 state gives VPN_NOTIFY_CONNECTED (2) whatever its name. Names that match
                // no branch stay VPN_NOTIFY_CONNECTING (1).
                int status = VPN_NOTIFY_STATUS.VPN_NOTIFY_CONNECTING;
                if (state == null || state.getLevel() == 0) {
                    status = VPN_NOTIFY_STATUS.VPN_NOTIFY_DISCONNECTED;
                } else if  (state.getLevel() == 3) {
                    status = VPN_NOTIFY_STATUS.VPN_NOTIFY_CONNECTED;
                } else if ("AUTH".equals(state.toString())) {
                    status = VPN_NOTIFY_STATUS.VPN_NOTIFY_AUTH;
                } else if ("ASSIGN_IP".equals(state.toString())) {
                    status = VPN_NOTIFY_STATUS.VPN_NOTIFY_ASSIGNIP;
                } else if ("GET_CONFIG".equals(state.toString())) {
                    status = VPN_NOTIFY_STATUS.VPN_NOTIFY_GETCONFIG;
                }
                instance.notify(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_STATUS, OVS_ERROR_CODES.OVS_ERR_OK, instance.toMap("VPN_Status", status));
                // Cleared after the single reply, so later transitions go back to the event branch
                // below.
                instance.updateStateRequested = false;
            } else {
                // Levels outside 0 to 3 match no case and send nothing.
                switch (state == null ? 0 : state.getLevel()) {
                    case 0:
                        instance.notify(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_DISCONNECTED, OVS_ERROR_CODES.OVS_ERR_OK, null);
                        break;
                    case 1:
                    case 2:
                        instance.notify(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECTING, OVS_ERROR_CODES.OVS_ERR_OK, null);
                        break;
                    case 3:
                        instance.notify(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECTED, OVS_ERROR_CODES.OVS_ERR_OK, null);
                        break;
                }
            }
        }
    };

    /**
     * Created together with the instance. initialize calls initializeSDK on it and installs both
     * listeners; every command delegates its VPN, account and REST work here.
     */
    protected SDKCore sdkCore = new SDKCore();

    /**
     * Checks only that the singleton reference exists. It does not tell whether InitOVSCore has
     * been called.
     */
    protected static boolean isInitialized() {
        return instance != null;
    }

    /**
     * These are the values stored in vpnType. OVS_CMD_SET_VPN_TYPE writes them, and
     * OVS_CMD_CONNECT branches on them, answering Unknown VPN type for anything outside 0 to 3.
     */
    public static class VPN_TYPES {
        public static final int OPENVPN = 0;
        public static final int IKEv2 = 1;
        public static final int WIREGUARD = 2;
        public static final int SHADOWSOCKS = 3;
    }

    /**
     * Defaults to OpenVPN. CONNECT_WITH_CONFIG forces it back to OpenVPN, and GET_STATUS passes it
     * to sdkCore.updateState.
     */
    private int vpnType = VPN_TYPES.OPENVPN;

    /**
     * Values for the VPN_Status key of a GET_STATUS reply. Of these, statusChangedListener
     * produces only 0, 1, 2, 5, 6 and 7.
     */
    public static class VPN_NOTIFY_STATUS {
        public static final int VPN_NOTIFY_DISCONNECTED = 0;
        public static final int VPN_NOTIFY_CONNECTING = 1;
        public static final int VPN_NOTIFY_CONNECTED = 2;
        public static final int VPN_NOTIFY_CONN_FAILED = 3;
        public static final int VPN_NOTIFY_ABNORMALLY_DISCONNECTED = 4;
        public static final int VPN_NOTIFY_AUTH = 5;
        public static final int VPN_NOTIFY_ASSIGNIP = 6;
        public static final int VPN_NOTIFY_GETCONFIG = 7;
    }

    /**
     * Sent as the err field of every notification, where 0 means success.
     */
    public static class OVS_ERROR_CODES {
        public static final int OVS_ERR_OK = 0;
        public static final int OVS_ERR_MISSING_PARAMS = 1;
        public static final int OVS_ERR_WEB_API = 2;
        public static final int OVS_ERR_RESP_INVALID = 3;
        public static final int OVS_ERR_LOGIN_FAILED = 4;
        public static final int OVS_ERR_INTERNET_DISCONNECTED = 5;
        public static final int OVS_ERR_FAILED_GET_DEVICEID = 6;
        public static final int OVS_ERR_PORT_CLOSED = 7;
        public static final int OVS_ERR_SET_FAILED = 8;
        public static final int OVS_ERR_FAILED_ADD_CLIENT = 9;
        public static final int OVS_ERR_VPN_DISCONNECTED = 10;
        public static final int OVS_ERR_NO_PERMISSION = 99; //For User Denied
    }

    /**
     * Notification codes are numbered separately from command codes. CMD_LOGIN and NOTIFY_LOGIN
     * are both 1, but CMD_CONNECT (3) is answered by notify codes 3 to 7. getAssoc records which
     * notify codes answer each command.
     */
    public static class OVS_NOTIFY_CODES {
        public static final int OVS_NOTIFY_UNKNOWN = 0;
        public static final int OVS_NOTIFY_LOGIN = 1;
        public static final int OVS_NOTIFY_GET_SERVLIST = 2;
        public static final int OVS_NOTIFY_VPN_CONNECTING = 3;
        public static final int OVS_NOTIFY_VPN_CONNECTED = 4;
        public static final int OVS_NOTIFY_VPN_DISCONNECTED = 5;
        public static final int OVS_NOTIFY_VPN_CONNECT_FAILED = 6;
        public static final int OVS_NOTIFY_VPN_ABNORMALLY_DISCONNECTED = 7;
        public static final int OVS_NOTIFY_GET_STATUS = 8;
        public static final int OVS_NOTIFY_CHECK_INTERNET = 9;
        public static final int OVS_NOTIFY_GET_DEVICEID = 10;
        public static final int OVS_NOTIFY_CHECK_PORT = 11;
        public static final int OVS_NOTIFY_SET_API_DOMAIN = 12;
        public static final int OVS_NOTIFY_SET_API_KEY = 13;
        public static final int OVS_NOTIFY_GET_PING_RESULT = 14;
        public static final int OVS_NOTIFY_CHECK_AES = 15;
        public static final int OVS_NOTIFY_GET_BANDWIDTH = 16;
        public static final int OVS_NOTIFY_SET_ENCRYPTION = 17;
        public static final int OVS_NOTIFY_SET_IOCOUNT = 18;
        public static final int OVS_NOTIFY_VPN_IOCOUNT = 19;
        public static final int OVS_NOTIFY_GET_CONNECTION_SPEED = 20;
        public static final int OVS_NOTIFY_GET_CURRENT_PROFILE = 21; //Returns ProfileInfo
        public static final int OVS_NOTIFY_GET_ACCOUNT_TYPE = 22; //Returns AccountType
        public static final int OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL = 23; //Returns Account Credential
        public static final int OVS_NOTIFY_GET_ACCOUNT_EXP_DATE = 24; //Returns Account Exp Date
        public static final int OVS_NOTIFY_ADD_CLIENT = 25;
        public static final int OVS_NOTIFY_CLOSE_CLIENT = 26;
        public static final int OVS_NOTIFY_RESET_PASSWORD = 27;
        public static final int OVS_NOTIFY_LOGIN_REQUEST = 28;
        public static final int OVS_NOTIFY_GET_SERVLIST_BYGEO = 29;
        public static final int OVS_NOTIFY_GET_SERVLIST_BYCOUNTRY = 30;
        public static final int OVS_NOTIFY_START_NOTIFICATIONS = 31;
        public static final int OVS_NOTIFY_WRITE_NOTIFICATION_CONFIG = 32;
        public static final int OVS_NOTIFY_SEND_NOTIFICATION = 33;

        public static final int OVS_NOTIFY_ENABLE_XOR = 34;
        public static final int OVS_NOTIFY_SET_LOGGING = 35;
        public static final int OVS_NOTIFY_WAKEUP = 36;
        public static final int OVS_NOTIFY_UNSECURE_WIFI = 37;

        public static final int OVS_NOTIFY_LOGOUT = 46;
        public static final int OVS_NOTIFY_SHOW_NOTIFICATION = 43;
        public static final int OVS_NOTIFY_STOP_NOTIFICATIONS = 44;
        public static final int OVS_NOTIFY_EXPIRED = 45;

        public static final int OVS_NOTIFY_GET_LOGS = 53;
        public static final int OVS_NOTIFY_IOCOUNT = 52;
        public static final int OVS_NOTIFY_POST_LOGS = 54;
        public static final int OVS_NOTIFY_CHANGE_PLAN = 50;
        public static final int OVS_NOTIFY_SET_VPN_TYPE = 51;
        public static final int OVS_NOTIFY_DISALLOW_PACKAGES = 55;
        public static final int OVS_NOTIFY_PAUSE = 56;
        public static final int OVS_NOTIFY_GET_PRODUCTS = 57;
        public static final int OVS_NOTIFY_NEW_PRODUCT = 58;
        public static final int OVS_NOTIFY_SET_VPN_CREDENTIALS = 62;
    }

    /**
     * These are the command codes accepted by CmdProc and executeCommand. The int form of CmdProc
     * runs only codes present in getAssoc. The JSON form passes any code to executeCommand, where
     * a code without a case is ignored and no notification is sent.
     */
    public static class OVS_CMD_CODES {
        public static final int OVS_CMD_UNKNOWN = 0;
        public static final int OVS_CMD_LOGIN = 1;
        public static final int OVS_CMD_GET_SERVLIST = 2;
        public static final int OVS_CMD_CONNECT = 3;
        public static final int OVS_CMD_DISCONNECT = 4;
        public static final int OVS_CMD_GET_STATUS = 5;
        public static final int OVS_CMD_CHECK_INTERNET = 6;
        public static final int OVS_CMD_GET_DEVICEID = 7;
        public static final int OVS_CMD_CHECK_PORT = 8;
        public static final int OVS_CMD_SET_API_DOMAIN = 9;
        public static final int OVS_CMD_SET_API_KEY = 10;
        public static final int OVS_CMD_GET_PING_RESULT = 11;
        public static final int OVS_CMD_CHECK_AES = 12;
        public static final int OVS_CMD_GET_BANDWIDTH = 13;
        public static final int OVS_CMD_SET_ENCRYPTION = 14;
        public static final int OVS_CMD_SET_IOCOUNT = 15;
        public static final int OVS_CMD_GET_CONNECTION_SPEED = 16;
        public static final int OVS_CMD_GET_CURRENT_PROFILE = 17;
        public static final int OVS_CMD_GET_ACCOUNT_TYPE = 18;
        public static final int OVS_CMD_GET_ACCOUNT_CREDENTIAL = 19;
        public static final int OVS_CMD_GET_ACCOUNT_EXP_DATE = 20;
        public static final int OVS_CMD_ADD_CLIENT = 21;
        public static final int OVS_CMD_CLOSE_CLIENT = 22;
        public static final int OVS_CMD_RESET_PASSWORD = 23;
        public static final int OVS_CMD_GET_SERVLIST_BYGEO = 24;
        public static final int OVS_CMD_GET_SERVLIST_BYCOUNTRY = 25;
        public static final int OVS_CMD_START_NOTIFICATIONS = 26;
        public static final int OVS_CMD_WRITE_NOTIFICATION_CONFIG = 27;
        public static final int OVS_CMD_ENABLE_XOR = 29;
        public static final int OVS_CMD_SET_LOGGING = 33;

        public static final int OVS_CMD_STOP_NOTIFICATIONS = 37;
        public static final int OVS_CMD_LOGOUT = 38;


        public static final int OVS_CMD_POST_LOGS = 39;
        public static final int OVS_CMD_GET_LOGS = 40;
        public static final int OVS_CMD_IOCOUNT = 34;
        public static final int OVS_CMD_CHANGE_VPN_SERVER = 41;
        public static final int OVS_CMD_DISALLOW_PACKAGES = 42;
        public static final int OVS_CMD_PAUSE = 28;
        public static final int OVS_CMD_SET_VPN_TYPE = 51;
        public static final int OVS_CMD_CHANGE_PLAN = 50;
        public static final int OVS_CMD_GET_PRODUCTS = 57;
        public static final int OVS_CMD_NEW_PRODUCT = 58;
        public static final int OVS_CMD_CONNECT_WITH_CONFIG = 61;
        public static final int OVS_CMD_SET_VPN_CREDENTIALS = 62;
    }


    /**
     * Stores the JSON sink and the context, initializes sdkCore and then installs the listeners.
     * An error string from initializeSDK is reported as OVS_NOTIFY_UNKNOWN with
     * OVS_ERR_RESP_INVALID only after the listeners are set, so setup completes either way.
     */
    private void initialize(OVSNotifyCB cb, Context context) {
        callback = cb;
        mContext = context;
        String error = sdkCore.initializeSDK(context, "");
        sdkCore.setStatusChangedListener(statusChangedListener);
        sdkCore.setNotificationListener(notificationListener);
        if (error != null) {
            notify(OVS_NOTIFY_CODES.OVS_NOTIFY_UNKNOWN, OVS_ERROR_CODES.OVS_ERR_RESP_INVALID, toMap("error", error));
        }
    }

    /**
     * Hands the account details to sdkCore without changing any stored connect parameter, and
     * sends no notification.
     */
    public static void setAccountDetails(AccountDetails ad) {
        instance.sdkCore.setAccountDetailsAndVPNConfig(ad);
    }

    /**
     * Runs the same sequence as the OVSNotifyCB overload but fills commandCallback instead.
     * Calling both overloads keeps both sinks, and each notification then reaches both.
     */
    private void initialize(CommandNotifyCB cb, Context context) {
        commandCallback = cb;
        mContext = context;
        String error = sdkCore.initializeSDK(context, "");
        sdkCore.setStatusChangedListener(statusChangedListener);
        sdkCore.setNotificationListener(notificationListener);
        if (error != null) {
            notify(OVS_NOTIFY_CODES.OVS_NOTIFY_UNKNOWN, OVS_ERROR_CODES.OVS_ERR_RESP_INVALID, toMap("error", error));
        }
    }

    /**
     * Always returns OVS_ERR_OK. An initialization failure arrives only as a notification posted
     * to the main looper, so the sink must be ready before the call.
     */
    public static int InitOVSCore(OVSNotifyCB cb, Context context) {
        instance.initialize(cb, context);
        return OVS_ERROR_CODES.OVS_ERR_OK;
    }

    public static int InitOVSCore(CommandNotifyCB cb, Context context) {
        instance.initialize(cb, context);
        return OVS_ERROR_CODES.OVS_ERR_OK;
    }

    /**
     * Only delegates to sdkCore. The sinks, the pending callbacks and the stored connect
     * parameters are left as they were.
     */
    public static void FinalizeOVSCore() {
        instance.sdkCore.finalizeSDK();
    }

    /**
     * The null checks make this callable before InitOVSCore; the answer then comes from sdkCore
     * alone.
     */
    public static boolean isVpnActive() {
        return instance != null && instance.sdkCore != null && instance.sdkCore.isVpnActive();
    }

    /**
     * Builds an explicit Intent for clazz and copies the varargs into it as extras. args must have
     * an even length, because index i + 1 is read on every step. Only Integer and String values
     * are copied; values of other types are skipped without notice.
     */
    private void startActivity(Class clazz, Object... args) {
        Intent intent = new Intent(mContext, clazz);
        // args are key/value pairs passed as intent extras
        for (int i = 0; i < args.length; i += 2) {
            if (args[i + 1] instanceof Integer) {
                intent.putExtra(args[i].toString(), (int) args[i + 1]);
            } else if (args[i + 1] instanceof String) {
                intent.putExtra(args[i].toString(), (String) args[i + 1]);
            }
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context such as the application context. Excluding the activity from recents keeps this
        // short-lived consent step out of the task list.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    /**
     * codes are the notification codes that answer a command. params are the argument names in the
     * positional order that CmdProc expects.
     */
    private static class AssocParams {
        Integer[] codes;
        String[] params;

        public AssocParams(Integer[] codes, String[] params) {
            this.codes = codes;
            this.params = params;
        }
    }

    /**
     * One pending registration: its callback receives only notifications whose code appears in
     * notifications. equals is not overridden, so notify's remove deletes exactly this entry, even
     * when the same callback is registered twice.
     */
    private static class CommandCallback {
        CommandNotifyCB callback;
        Integer[] notifications;

        public CommandCallback(CommandNotifyCB callback, Integer[] notifications) {
            this.callback = callback;
            this.notifications = notifications;
        }
    }

    // Maps each command to the notification codes that answer it and the names of its positional arguments
    private static Map<Integer, AssocParams> getAssoc() {
        Map<Integer, AssocParams> assoc = new HashMap<>();

        assoc.put(OVS_CMD_LOGIN, new AssocParams(new Integer[]{OVS_NOTIFY_LOGIN}, new String[]{"username", "password"}));
        assoc.put(OVS_CMD_SET_VPN_CREDENTIALS, new AssocParams(new Integer[]{OVS_NOTIFY_SET_VPN_CREDENTIALS}, new String[]{"user", "password"}));
        assoc.put(OVS_CMD_GET_SERVLIST, new AssocParams(new Integer[]{OVS_NOTIFY_GET_SERVLIST}, new String[]{"premium"}));
        // The connect-style commands list every connection outcome, so a registration outlives the
        // connecting notification and is released by connected, failed or either disconnect code.
        // Their names are a superset of what the types use: OpenVPN reads the first five,
        // WireGuard reads ip_addr, port and wg_pubkey, and IKEv2 reads only ip_addr.
        assoc.put(OVS_CMD_CONNECT, new AssocParams(new Integer[]{OVS_NOTIFY_VPN_CONNECTING, OVS_NOTIFY_VPN_CONNECTED, OVS_NOTIFY_VPN_CONNECT_FAILED, OVS_NOTIFY_VPN_DISCONNECTED, OVS_NOTIFY_VPN_ABNORMALLY_DISCONNECTED},
                new String[]{"ip_addr", "proto", "port", "ipv6_leak", "kill_switch", "wg_pubkey"}));
        assoc.put(OVS_CMD_CONNECT_WITH_CONFIG, new AssocParams(new Integer[]{OVS_NOTIFY_VPN_CONNECTING, OVS_NOTIFY_VPN_CONNECTED, OVS_NOTIFY_VPN_CONNECT_FAILED, OVS_NOTIFY_VPN_DISCONNECTED, OVS_NOTIFY_VPN_ABNORMALLY_DISCONNECTED},
                new String[]{"config"}));
        assoc.put(OVS_CMD_DISCONNECT, new AssocParams(new Integer[]{OVS_NOTIFY_VPN_DISCONNECTED}, new String[]{}));
        assoc.put(OVS_CMD_GET_STATUS, new AssocParams(new Integer[]{OVS_NOTIFY_GET_STATUS}, new String[]{}));
        assoc.put(OVS_CMD_CHECK_INTERNET, new AssocParams(new Integer[]{OVS_NOTIFY_CHECK_INTERNET}, new String[]{}));
        assoc.put(OVS_CMD_GET_DEVICEID, new AssocParams(new Integer[]{OVS_NOTIFY_GET_DEVICEID}, new String[]{}));
        assoc.put(OVS_CMD_CHECK_PORT, new AssocParams(new Integer[]{OVS_NOTIFY_CHECK_PORT}, new String[]{"ip_addr", "proto", "port"}));
        assoc.put(OVS_CMD_SET_API_DOMAIN, new AssocParams(new Integer[]{OVS_NOTIFY_SET_API_DOMAIN}, new String[]{"api_domain"}));
        assoc.put(OVS_CMD_SET_API_KEY, new AssocParams(new Integer[]{OVS_NOTIFY_SET_API_KEY}, new String[]{"api_key"}));
        assoc.put(OVS_CMD_GET_PING_RESULT, new AssocParams(new Integer[]{OVS_NOTIFY_GET_PING_RESULT}, new String[]{"ip_addr"}));
        assoc.put(OVS_CMD_CHECK_AES, new AssocParams(new Integer[]{OVS_NOTIFY_CHECK_AES}, new String[]{}));
        assoc.put(OVS_CMD_GET_BANDWIDTH, new AssocParams(new Integer[]{OVS_NOTIFY_GET_BANDWIDTH}, new String[]{"ip_addr"}));
        assoc.put(OVS_CMD_SET_ENCRYPTION, new AssocParams(new Integer[]{OVS_NOTIFY_SET_ENCRYPTION}, new String[]{"cipher"}));
        assoc.put(OVS_CMD_SET_IOCOUNT, new AssocParams(new Integer[]{OVS_NOTIFY_SET_IOCOUNT}, new String[]{"status"}));
        assoc.put(OVS_CMD_GET_CURRENT_PROFILE, new AssocParams(new Integer[]{OVS_NOTIFY_GET_CURRENT_PROFILE}, new String[]{}));
        assoc.put(OVS_CMD_GET_ACCOUNT_TYPE, new AssocParams(new Integer[]{OVS_NOTIFY_GET_ACCOUNT_TYPE}, new String[]{}));
        assoc.put(OVS_CMD_GET_ACCOUNT_CREDENTIAL, new AssocParams(new Integer[]{OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL}, new String[]{}));
        assoc.put(OVS_CMD_GET_ACCOUNT_EXP_DATE, new AssocParams(new Integer[]{OVS_NOTIFY_GET_ACCOUNT_EXP_DATE}, new String[]{}));
        // executeCommand looks these parameters up by name, so its own order of email, password,
        // type and countrycode does not have to match this one.
        assoc.put(OVS_CMD_ADD_CLIENT, new AssocParams(new Integer[]{OVS_NOTIFY_ADD_CLIENT}, new String[]{"email", "password", "countrycode", "type"}));
        assoc.put(OVS_CMD_CLOSE_CLIENT, new AssocParams(new Integer[]{OVS_NOTIFY_CLOSE_CLIENT}, new String[]{"email"}));
        assoc.put(OVS_CMD_RESET_PASSWORD, new AssocParams(new Integer[]{OVS_NOTIFY_RESET_PASSWORD}, new String[]{"email"}));
        assoc.put(OVS_CMD_GET_SERVLIST_BYGEO, new AssocParams(new Integer[]{OVS_NOTIFY_GET_SERVLIST_BYGEO}, new String[]{"premium"}));
        assoc.put(OVS_CMD_GET_SERVLIST_BYCOUNTRY, new AssocParams(new Integer[]{OVS_NOTIFY_GET_SERVLIST_BYCOUNTRY}, new String[]{"country", "premium"}));
        assoc.put(OVS_CMD_START_NOTIFICATIONS, new AssocParams(new Integer[]{OVS_NOTIFY_START_NOTIFICATIONS}, new String[]{}));
        assoc.put(OVS_CMD_WRITE_NOTIFICATION_CONFIG, new AssocParams(new Integer[]{OVS_NOTIFY_WRITE_NOTIFICATION_CONFIG}, new String[]{"next_request_ts", "next_display_ts"}));
        assoc.put(OVS_CMD_LOGOUT, new AssocParams(new Integer[]{OVS_NOTIFY_LOGOUT}, new String[]{}));
        assoc.put(OVS_CMD_STOP_NOTIFICATIONS, new AssocParams(new Integer[]{OVS_NOTIFY_STOP_NOTIFICATIONS}, new String[]{}));
        assoc.put(OVS_CMD_ENABLE_XOR, new AssocParams(new Integer[]{OVS_NOTIFY_ENABLE_XOR}, new String[]{"status"}));
        assoc.put(OVS_CMD_SET_LOGGING, new AssocParams(new Integer[]{OVS_NOTIFY_SET_LOGGING}, new String[]{"status"}));
        assoc.put(OVS_CMD_POST_LOGS, new AssocParams(new Integer[]{OVS_NOTIFY_POST_LOGS}, new String[]{"data"}));
        assoc.put(OVS_CMD_GET_LOGS, new AssocParams(new Integer[]{OVS_NOTIFY_GET_LOGS}, new String[]{}));
        assoc.put(OVS_CMD_IOCOUNT, new AssocParams(new Integer[]{OVS_NOTIFY_IOCOUNT}, new String[]{}));
        assoc.put(OVS_CMD_CHANGE_VPN_SERVER, new AssocParams(new Integer[]{OVS_NOTIFY_VPN_CONNECTING, OVS_NOTIFY_VPN_CONNECTED, OVS_NOTIFY_VPN_CONNECT_FAILED, OVS_NOTIFY_VPN_DISCONNECTED, OVS_NOTIFY_VPN_ABNORMALLY_DISCONNECTED}, new String[]{"ip_addr", "server_name"}));
        assoc.put(OVS_CMD_DISALLOW_PACKAGES, new AssocParams(new Integer[]{OVS_NOTIFY_DISALLOW_PACKAGES}, new String[]{"packages"}));
        assoc.put(OVS_CMD_PAUSE, new AssocParams(new Integer[]{OVS_NOTIFY_PAUSE}, new String[]{"status"}));
        assoc.put(OVS_CMD_SET_VPN_TYPE, new AssocParams(new Integer[]{OVS_NOTIFY_SET_VPN_TYPE}, new String[]{"vpn_type"}));
        assoc.put(OVS_CMD_CHANGE_PLAN, new AssocParams(new Integer[]{OVS_NOTIFY_CHANGE_PLAN}, new String[]{"email", "type"}));
        assoc.put(OVS_CMD_GET_PRODUCTS, new AssocParams(new Integer[]{OVS_NOTIFY_GET_PRODUCTS}, new String[]{"email", "password"}));
        assoc.put(OVS_CMD_NEW_PRODUCT, new AssocParams(new Integer[]{OVS_NOTIFY_NEW_PRODUCT}, new String[]{"email", "password", "type"}));

        return assoc;
    }

    /**
     * Built once during class initialisation and only read afterwards.
     */
    private static Map<Integer, AssocParams> assoc = getAssoc();

    /**
     * Maps args positionally onto the names from getAssoc and runs the command on a new thread.
     * For example, CmdProc(OVS_CMD_CHECK_PORT, cb, "h", "tcp", 443) yields {ip_addr=h, proto=tcp,
     * port=443}. Extra args are ignored. A missing arg leaves its name absent, so processCommand
     * answers OVS_ERR_MISSING_PARAMS. A code unknown to getAssoc does nothing at all.
     */
    public static void CmdProc(int cmd, CommandNotifyCB callback, Object... args) {
        final Map<String, Object> data = new HashMap<>();
        if (assoc.containsKey(cmd)) {
            AssocParams assocParams = assoc.get(cmd);
            if (callback != null) {
                // The callback is registered before the worker starts, so even an immediate reply
                // finds it.
                synchronized (instance.commandCallbacks) {
                    instance.commandCallbacks.add(new CommandCallback(callback, assocParams.codes));
                }
            }
            if (assocParams.params != null && args != null) {
                for (int i = 0; i < assocParams.params.length; i++) {
                    if (i < args.length)
                        data.put(assocParams.params[i], args[i]);
                }
            }
            // Each call gets its own thread, so several commands can run concurrently and their
            // replies can arrive in any order.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    instance.executeCommand(cmd, data);
                }
            }).start();
        }
    }

    /**
     * Runs a JSON-encoded SDKCommand on a new thread without any per-command callback, so its
     * replies reach only the sinks set by InitOVSCore.
     */
    public static void CmdProc(final String szCmdData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                instance.executeCommand(szCmdData);
            }
        }).start();
    }

    /**
     * Every result and event leaves through this method. The work is posted to the main looper, so
     * each sink runs on the main thread whichever worker or listener produced the code. A
     * notification goes first to the JSON sink, then to the typed sink, then to every pending
     * CommandCallback that listed its code.
     */
    private void notify(final int code, final int err, final Object data) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("code", code);
                    map.put("err", err);
                    map.put("data", data);
                    String json = new Gson().toJson(map);
                    callback.onNotify(json);
                }
                if (commandCallback != null) {
                    commandCallback.onNotify(code, err, data);
                }
                // Matches are collected into a local list first, so entries can be removed from
                // the shared list without disturbing the loop over it. Any notification with a
                // listed code releases a registration, whichever command produced it. Codes that
                // no registration lists, such as OVS_NOTIFY_UNKNOWN from the error paths, release
                // nothing.
                synchronized (commandCallbacks) {
                    List<CommandCallback> commandCallbacks = new ArrayList<>();
                    for (CommandCallback callback : VPNSDK.this.commandCallbacks) {
                        for (int notification : callback.notifications) {
                            if (notification == code) {
                                commandCallbacks.add(callback);
                                break;
                            }
                        }
                    }
                    for (CommandCallback callback : commandCallbacks) {
                        callback.callback.onNotify(code, err, data);
                        // Connecting is a step on the way: the callback stays for the outcome.
                        if (code != OVS_NOTIFY_VPN_CONNECTING) VPNSDK.this.commandCallbacks.remove(callback);
                    }
                }
            }
        };

        // Uses the process main looper when initialize has not yet stored a context.
        Handler mainHandler = mContext == null ? new Handler(Looper.getMainLooper()) :
                new Handler(mContext.getMainLooper());
        mainHandler.post(runnable);
    }

    /**
     * Builds the single-entry map used for most notification payloads; the JSON sink receives it
     * as a one-key object.
     */
    private Map<String, Object> toMap(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Extracts the named parameters, then runs the processor. cmdCode is the notification code
     * chosen by the caller and is handed on to onRun, which is why onRun bodies can notify with
     * their own cmdCode argument. A non-null CommandResult is notified at once. A null result
     * means onRun has replied already or will reply later from an asynchronous listener.
     */
    private void processCommand(String[] params, int cmdCode, Map<String, Object> data, CommandProcessor commandProcessor) {
        // data may be null only for commands without parameters: with an empty name array and null
        // data, the loop is skipped and onRun gets an empty array. A name absent from the map
        // fails the whole command, but a name present with a null value passes through as null.
        if (!(data == null && params.length > 0)) {
            Object[] requestedParams = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                if (data.containsKey(params[i]))
                    requestedParams[i] = data.get(params[i]);
                else {
                    notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
                    return;
                }
            }
            // Runs synchronously on the worker thread, so any exception thrown in onRun reaches
            // the catch in executeCommand.
            CommandResult result = commandProcessor.onRun(cmdCode, requestedParams);
            if (result != null)
                notify(cmdCode, result.getResult(), result.getData());
        } else
            notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
    }

    /**
     * Gson builds the SDKCommand. Malformed JSON, or a null result such as the one for the literal
     * null, ends in the catch and is reported as OVS_NOTIFY_UNKNOWN with OVS_ERR_MISSING_PARAMS.
     */
    private void executeCommand(String request) {
        try {
            SDKCommand cmd = new Gson().fromJson(request, SDKCommand.class);
            executeCommand(cmd.cmd, cmd.data);
        } catch (Exception e) {
            notify(OVS_NOTIFY_CODES.OVS_NOTIFY_UNKNOWN, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
            e.printStackTrace();
        }
    }

    /**
     * Accepts each shape a number arrives in. Gson turns a JSON 1 into Double 1.0, which truncates
     * to 1. CmdProc callers may pass an Integer. Anything else is parsed from its string form, so
     * "1" gives 1 while "1.5" throws NumberFormatException, which the catch in executeCommand
     * reports.
     */
    private static int toInt(Object obj) {

        if (obj instanceof Double) {
            return ((Double) obj).intValue();
        } else if (obj instanceof Integer) {
            return (Integer) obj;
        } else {
            return Integer.parseInt(obj.toString());
        }

    }

    /**
     * VpnManager.provisionVpnProfile returns an Intent when the user must approve the profile and
     * null when it is already approved, so a null result means startIKEv2 can go ahead. The
     * profile is generated for the stored mServerName, which must therefore be set first.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    protected Intent provisionIkev2Profile() {
        VpnManager vpnManager;
        vpnManager = (VpnManager) mContext.getSystemService(Context.VPN_MANAGEMENT_SERVICE);
        return  vpnManager.provisionVpnProfile(sdkCore.generateIkev2Profile(mServerName));
    }

    /**
     * Each case either answers directly through notify or hands a parameter list to
     * processCommand. An exception from any case, including a ClassCastException when a value has
     * the wrong type, is caught and reported as OVS_NOTIFY_UNKNOWN with OVS_ERR_MISSING_PARAMS. No
     * per-command registration lists that code, so waiting callbacks stay registered.
     */
    private void executeCommand(int cmdCode, final Map<String, Object> data) {
        try {
            switch (cmdCode) {
                case OVS_CMD_LOGIN: {
                    final int notification = OVS_NOTIFY_CODES.OVS_NOTIFY_LOGIN;
                    processCommand(new String[]{"username", "password"}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(final int cmdCode, Object[] params) {

                            // Both listener methods notify OVS_NOTIFY_LOGIN, since cmdCode here
                            // equals notification. A failure with accountRequestFailed true gives
                            // OVS_ERR_LOGIN_FAILED (4), and one with false gives
                            // OVS_ERR_NO_PERMISSION (99). Success carries details.toMap().
                            sdkCore.login((String) params[0], (String) params[1], new LoginListener() {
                                @Override
                                public void onLoginFailed(boolean accountRequestFailed) {
                                    if (accountRequestFailed)
                                        VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                                    else
                                        VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_NO_PERMISSION, null);
                                }

                                @Override
                                public void onLoginSuccess(AccountDetails details) {
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_OK, details.toMap());
                                }
                            });

                            // Returning null keeps processCommand from notifying; the listener
                            // sends the reply.
                            return null;
                        }
                    });
                }
                break;

                case OVS_CMD_SET_VPN_CREDENTIALS: {
                    final int notification = OVS_NOTIFY_CODES.OVS_NOTIFY_SET_VPN_CREDENTIALS;
                    processCommand(new String[]{"user", "password"}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(final int cmdCode, Object[] params) {

                            String user = (String) params[0];
                            String password = (String) params[1];
                            // The result arrives only through the listener: success gives
                            // OVS_ERR_OK, and failure gives OVS_ERR_LOGIN_FAILED.
                            sdkCore.setAccountDetails(user, password, new ResultListener() {
                                @Override
                                public void onSuccess() {
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                }

                                @Override
                                public void onFailed() {
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                                }
                            });

                            return null;
                        }
                    });
                }
                break;
                case OVS_CMD_LOGOUT: {
                    int notification = OVS_NOTIFY_CODES.OVS_NOTIFY_LOGOUT;
                    processCommand(new String[]{}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            // Completes synchronously, so OVS_ERR_OK is returned straight to
                            // processCommand.
                            sdkCore.logout();
                            return new CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                        }
                    });
                }
                break;

                case OVS_CMD_GET_SERVLIST: {
                    final int notification = OVS_NOTIFY_GET_SERVLIST;
                    // premium defaults to true when data is null or lacks the key. A value that is
                    // not a Boolean fails the cast and ends in the catch.
                    boolean premium = data != null && data.containsKey("premium") ? (boolean) data.get("premium") : true;
                    sdkCore.getServerList(premium, new ServerListListener() {
                        @Override
                        public void onSuccess(List<ServerInfo> servers) {
                            // LinkedHashMap keeps the order in which the servers came. Each name
                            // maps to a list of four single-key maps rather than to one map, and a
                            // later server with the same name replaces the earlier one.
                            Map<String, List<Map<String, ?>>> serverList = new LinkedHashMap<>();
                            for (ServerInfo server : servers) {
                                List<Map<String, ?>> serverInfo = new ArrayList<>();
                                serverInfo.add(toMap("ip", server.getServerIP()));
                                serverInfo.add(toMap("tcp_ports", server.getTcpPorts()));
                                serverInfo.add(toMap("upd_ports", server.getUdpPorts()));
                                serverInfo.add(toMap("flag", server.getFlag()));
                                serverList.put(server.getServerName(), serverInfo);
                            }
                            VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_OK, serverList);
                        }

                        @Override
                        public void onFailed() {
                            VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                        }
                    });
                }
                break;

                case OVS_CMD_CONNECT: {
                    // Each type requires a different set of parameters. When VpnService.prepare
                    // returns an Intent, VPNActivity is started with the matching request code, so
                    // that consent leads to the right start helper.
                    switch (vpnType) {
                        case VPN_TYPES.OPENVPN:
                            // A failed parameter lookup is reported as
                            // OVS_NOTIFY_VPN_CONNECT_FAILED, one of the codes a connect
                            // registration waits for.
                            processCommand(new String[]{"ip_addr", "proto", "port", "ipv6_leak", "kill_switch"}, OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECT_FAILED, data, new CommandProcessor() {
                                @Override
                                public CommandResult onRun(int cmdCode, Object[] params) {
                                    // Normalises the port to a string: Double 443.0 from JSON
                                    // gives "443", Integer 443 gives "443", and a string passes
                                    // through unchanged.
                                    Object port = params[2];
                                    if (port instanceof Double)
                                        port = Integer.toString(((Double) port).intValue());
                                    else if (port instanceof Integer)
                                        port = Integer.toString((Integer) port);
                                    else
                                        port = port.toString();

                                    mServerName = (String) params[0];
                                    mServerPort = (String) port;
                                    mServerProtocol = (String) params[1];
                                    // Both values go through toInt, so 1.0 from JSON is stored as
                                    // 1.
                                    mKillSwitch = toInt(params[4]);
                                    mIpv6Leak = toInt(params[3]);

                                    // No extras are passed, so VPNActivity falls back to
                                    // VPN_REQUEST and calls startVPN after consent. When consent
                                    // already exists, startVPN runs directly on this worker
                                    // thread.
                                    final Intent intent = VpnService.prepare(mContext);
                                    if (intent != null) {
                                        startActivity(VPNActivity.class);
                                    } else
                                        startVPN();

                                    return null;
                                }
                            });
                            break;
                        case VPN_TYPES.WIREGUARD:
                            processCommand(new String[]{"ip_addr", "port", "wg_pubkey"}, OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECT_FAILED, data, new CommandProcessor() {
                                @Override
                                public CommandResult onRun(int cmdCode, Object[] params) {
                                    Object port = params[1];
                                    if (port instanceof Double)
                                        port = Integer.toString(((Double) port).intValue());
                                    else if (port instanceof Integer)
                                        port = Integer.toString((Integer) port);
                                    else
                                        port = port.toString();

                                    mServerName = (String) params[0];
                                    mServerPort = (String) port;
                                    final Intent intent = VpnService.prepare(mContext);
                                    if (intent != null) {
                                        // The public key is not kept in a field of this class, so
                                        // it travels as the PUBKEY extra and VPNActivity hands it
                                        // back to startWireguard.
                                        startActivity(VPNActivity.class, "VPN", VPN_WIREGUARD_REQUEST, "PUBKEY", (String) params[2]);
                                    } else
                                        startWireguard((String) params[2]);
                                    return null;
                                }
                            });
                            break;
                        case VPN_TYPES.SHADOWSOCKS:
                            processCommand(new String[]{"ip_addr", "port"}, OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECT_FAILED, data, new CommandProcessor() {
                                @Override
                                public CommandResult onRun(int cmdCode, Object[] params) {
                                    Object port = params[1];
                                    if (port instanceof Double)
                                        port = Integer.toString(((Double) port).intValue());
                                    else if (port instanceof Integer)
                                        port = Integer.toString((Integer) port);
                                    else
                                        port = port.toString();

                                    mServerName = (String) params[0];
                                    mServerPort = (String) port;
                                    final Intent intent = VpnService.prepare(mContext);
                                    if (intent != null) {
                                        // Only the request code is passed; startShadowsocks later
                                        // reads mServerName and mServerPort stored just above.
                                        startActivity(VPNActivity.class, "VPN", VPN_SHADOWSOCKS_REQUEST);
                                    } else
                                        startShadowsocks();
                                    return null;
                                }
                            });
                            break;
                        case VPN_TYPES.IKEv2:
                            processCommand(new String[]{"ip_addr"}, OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECT_FAILED, data, new CommandProcessor() {
                                @Override
                                public CommandResult onRun(int cmdCode, Object[] params) {
                                    mServerName = (String) params[0];
                                    final Intent intent;
                                    // From Android R the IKEv2 profile is provisioned through
                                    // VpnManager, whose consent Intent takes the place of
                                    // VpnService.prepare; older versions use the generic VPN
                                    // consent. Either way VPNActivity is started with
                                    // VPN_IPSEC_REQUEST, and on R it provisions the profile again
                                    // itself instead of receiving this Intent.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        intent = provisionIkev2Profile();
                                        if (intent != null) {
                                            startActivity(VPNActivity.class, "VPN", VPN_IPSEC_REQUEST);
                                        } else
                                            startIKEv2();
                                    } else {
                                        intent = VpnService.prepare(mContext);
                                        if (intent != null) {
                                            startActivity(VPNActivity.class, "VPN", VPN_IPSEC_REQUEST);
                                        } else {
                                            startIKEv2();
                                        }
                                    }
                                    return null;
                                }
                            });
                            break;
                        default:
                            // Reached when vpnType holds a value outside 0 to 3, for example one
                            // stored earlier by SET_VPN_TYPE.
                            notify(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECT_FAILED, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, toMap("error", "Unknown VPN type"));
                    }
                }
                break;

                case OVS_CMD_CONNECT_WITH_CONFIG: {
                    // Assigned before processCommand, so the type switches to OpenVPN even when
                    // the config parameter turns out to be missing.
                    vpnType = VPN_TYPES.OPENVPN;
                    processCommand(new String[]{"config"}, OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECT_FAILED, data, new
                            CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            // The server fields are cleared, so GET_CURRENT_PROFILE afterwards
                            // reports empty strings. mKillSwitch is forced to 1, so connect
                            // receives true.
                            mServerName = "";
                            mServerPort = "";
                            mServerProtocol = "";
                            mKillSwitch = 1;
                            mIpv6Leak = 1;
                            mVPNConfigPath = (String) params[0];
                            final Intent intent = VpnService.prepare(mContext);
                            if (intent != null) {
                                startActivity(VPNActivity.class, "VPN", VPN_WITH_CONFIG_REQUEST);
                            } else
                                startVPNWithConfig();
                            return null;
                        }
                    });
                }
                break;

                case OVS_CMD_DISCONNECT: {
                    // No notification is sent from here. A registration waiting for
                    // OVS_NOTIFY_VPN_DISCONNECTED is released only when that code arrives from
                    // elsewhere, such as from statusChangedListener.
                    sdkCore.disconnect();
                }
                break;

                case OVS_CMD_GET_STATUS: {
                    // The flag is raised before updateState, so the state reported in response
                    // goes to the GET_STATUS branch of statusChangedListener. On error it is
                    // lowered again, so a later state change is not folded into a status reply.
                    updateStateRequested = true;
                    String error = sdkCore.updateState(vpnType);
                    if (error != null) {
                        updateStateRequested = false;
                        notify(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_STATUS, OVS_ERROR_CODES.OVS_ERR_RESP_INVALID, toMap("error", error));
                    }
                }
                break;

                case OVS_CMD_CHECK_INTERNET: {
                    // Success and failure share one notification code and differ only in err:
                    // OVS_ERR_OK or OVS_ERR_INTERNET_DISCONNECTED (5).
                    if (sdkCore.isNetworkAvailable())
                        notify(OVS_NOTIFY_CODES.OVS_NOTIFY_CHECK_INTERNET, OVS_ERROR_CODES.OVS_ERR_OK, null);
                    else
                        notify(OVS_NOTIFY_CODES.OVS_NOTIFY_CHECK_INTERNET, OVS_ERROR_CODES.OVS_ERR_INTERNET_DISCONNECTED, null);
                }
                break;

                case OVS_CMD_GET_DEVICEID: {
                    // Answers synchronously with the id from sdkCore under device_id.
                    notify(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_DEVICEID, OVS_ERROR_CODES.OVS_ERR_OK, toMap("device_id", sdkCore.getUUID()));
                }
                break;

                case OVS_CMD_CHECK_PORT: {
                    processCommand(new String[]{"ip_addr", "port", "proto"}, OVS_NOTIFY_CODES.OVS_NOTIFY_CHECK_PORT, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            // Only tcp is handled. udp or any other value is answered with
                            // OVS_ERR_MISSING_PARAMS without probing, and a port that does not
                            // answer gives OVS_ERR_PORT_CLOSED (7).
                            if (!"tcp".equals(params[2]))
                                return new CommandResult(OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS);
                            if (sdkCore.isPortOpened((String) params[0], toInt(params[1])))
                                return new CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                            else
                                return new CommandResult(OVS_ERROR_CODES.OVS_ERR_PORT_CLOSED);
                        }
                    });
                }
                break;

                case OVS_CMD_SET_API_DOMAIN: {
                    processCommand(new String[]{"api_domain"}, OVS_NOTIFY_CODES.OVS_NOTIFY_SET_API_DOMAIN, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            sdkCore.setAPIDomain((String) params[0]);
                            return new CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                        }
                    });
                }
                break;
                case OVS_CMD_SET_API_KEY: {
                    processCommand(new String[]{"api_key"}, OVS_NOTIFY_CODES.OVS_NOTIFY_SET_API_KEY, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            sdkCore.setAPIKey((String) params[0]);
                            return new CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                        }
                    });
                }
                break;
                case OVS_CMD_GET_PING_RESULT: {
                    processCommand(new String[]{"ip_addr"}, OVS_NOTIFY_CODES.OVS_NOTIFY_GET_PING_RESULT, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            // Only ping[0] is reported, under time, together with the queried
                            // address. A null first element is treated as failure and reported as
                            // OVS_ERR_WEB_API.
                            String[] ping = sdkCore.getLatencyAndPacketLost((String) params[0]);
                            if (ping[0] != null) {
                                Map<String, Object> ret = new HashMap<>();
                                ret.put("ip_addr", params[0]);
                                ret.put("time", ping[0]);

                                return new CommandResult(OVS_ERROR_CODES.OVS_ERR_OK, ret);
                            } else {
                                return new CommandResult(OVS_ERROR_CODES.OVS_ERR_WEB_API);
                            }
                        }
                    });
                }
                break;
                case OVS_CMD_CHECK_AES: {
                    // Answers synchronously, with the result from sdkCore under AES_Support.
                    notify(OVS_NOTIFY_CODES.OVS_NOTIFY_CHECK_AES, OVS_ERROR_CODES.OVS_ERR_OK, toMap("AES_Support", sdkCore.isAESSupported()));
                }
                break;
                case OVS_CMD_GET_BANDWIDTH: {
                    processCommand(new String[]{"ip_addr"}, OVS_NOTIFY_CODES.OVS_NOTIFY_GET_BANDWIDTH, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(final int cmdCode, Object[] params) {

                            // Replies only through the listener: a bandwidth string under
                            // bandwidth on success, or OVS_ERR_WEB_API on failure.
                            sdkCore.getBandwidth((String) params[0], new BandwidthListener() {
                                @Override
                                public void onFailed() {
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                                }

                                @Override
                                public void onSuccess(String bandwidth) {
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_OK, instance.toMap("bandwidth", bandwidth));
                                }
                            });

                            return null;
                        }
                    });
                }
                break;

                case OVS_CMD_SET_ENCRYPTION: {
                    processCommand(new String[]{"cipher"}, OVS_NOTIFY_CODES.OVS_NOTIFY_SET_ENCRYPTION, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            // The value is only stored here; startVPN reads it at the next OpenVPN
                            // start or server change.
                            mCipher = (String) params[0];
                            return new CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                        }
                    });
                }
                break;

                case OVS_CMD_SET_IOCOUNT: {
                    processCommand(new String[]{"status"}, OVS_NOTIFY_CODES.OVS_NOTIFY_SET_IOCOUNT, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            // true installs a listener that reports totals and speeds on every
                            // update as OVS_NOTIFY_VPN_IOCOUNT, and false removes it. The value
                            // must be a Boolean; a string such as enable fails the cast and ends
                            // in the catch.
                            if ((boolean) params[0]) {
                                sdkCore.setBytesUpdatedListener(new BytesUpdatedListener() {

                                    @Override
                                    public void updateByteCount(long inBytes, long outBytes, long in, long out) {
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("data_in", inBytes);
                                        map.put("speed_in", in);
                                        map.put("data_out", outBytes);
                                        map.put("speed_out", out);
                                        VPNSDK.this.notify(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_IOCOUNT, OVS_ERROR_CODES.OVS_ERR_OK, map);
                                    }
                                });
                            } else {
                                sdkCore.setBytesUpdatedListener(null);
                            }
                            return new CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                        }
                    });
                }
                break;

                case OVS_CMD_GET_CURRENT_PROFILE: {
                    // The profile comes from the stored fields, so after an IKEv2, WireGuard or
                    // Shadowsocks connect, protocol still holds whatever an earlier OpenVPN
                    // connect left there.
                    if (sdkCore.isVpnActive()) {
                        Map<String, String> profile = new HashMap<>();
                        profile.put("server_ip", mServerName);
                        profile.put("protocol", mServerProtocol);
                        profile.put("server_port", mServerPort);
                        notify(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_CURRENT_PROFILE, OVS_ERROR_CODES.OVS_ERR_OK, profile);
                    } else
                        notify(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_CURRENT_PROFILE, OVS_ERROR_CODES.OVS_ERR_VPN_DISCONNECTED, null);
                }
                break;

                case OVS_CMD_GET_ACCOUNT_TYPE: {
                    // Each account query first checks isLoggedIn and answers OVS_ERR_LOGIN_FAILED
                    // when there is no session.
                    if (sdkCore.isLoggedIn()) {
                        notify(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_ACCOUNT_TYPE, OVS_ERROR_CODES.OVS_ERR_OK, toMap("account_type", sdkCore.getAccountType()));
                    } else
                        notify(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_ACCOUNT_TYPE, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                }
                break;

                case OVS_CMD_GET_ACCOUNT_CREDENTIAL: {
                    if (sdkCore.isLoggedIn()) {
                        // Returns the stored user name and password in clear form inside the
                        // notification payload.
                        AccountDetails details = sdkCore.getAccountDetails();
                        Map<String, String> credentials = new HashMap<>();
                        credentials.put("username", details.getUserName());
                        credentials.put("password", details.getPassword());
                        notify(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL, OVS_ERROR_CODES.OVS_ERR_OK, credentials);
                    } else
                        notify(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                }
                break;

                case OVS_CMD_GET_ACCOUNT_EXP_DATE: {
                    if (sdkCore.isLoggedIn()) {
                        notify(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_ACCOUNT_EXP_DATE, OVS_ERROR_CODES.OVS_ERR_OK, toMap("exp_date", sdkCore.getAccountExpDate()));
                    } else
                        notify(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_ACCOUNT_EXP_DATE, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                }
                break;

                case OVS_CMD_ADD_CLIENT: {
                    final int notification = OVS_NOTIFY_ADD_CLIENT;
                    // createAccount receives email, password, type and countrycode in that order,
                    // each looked up by name.
                    processCommand(new String[]{"email", "password", "type", "countrycode"}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(final int cmdCode, Object[] params) {
                            sdkCore.createAccount((String) params[0], (String) params[1], (String) params[2], (String) params[3], new AddClientListener() {
                                @Override
                                public void onSuccess() {
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                }

                                @Override
                                public void onFailed(String err) {
                                    // The failure message is passed on under err together with
                                    // OVS_ERR_FAILED_ADD_CLIENT (9).
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_FAILED_ADD_CLIENT, instance.toMap("err", err));
                                }
                            });
                            return null;
                        }
                    });
                }
                break;
                case OVS_CMD_CLOSE_CLIENT: {
                    final int notification = OVS_NOTIFY_CLOSE_CLIENT;
                    processCommand(new String[]{"email"}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(final int cmdCode, Object[] params) {
                            // Reuses AddClientListener; a failure is reported as OVS_ERR_WEB_API
                            // with the message under err.
                            sdkCore.closeAccount((String) params[0], new AddClientListener() {
                                @Override
                                public void onSuccess() {
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                }

                                @Override
                                public void onFailed(String err) {
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_WEB_API, instance.toMap("err", err));
                                }
                            });
                            return null;
                        }
                    });
                }
                break;
                case OVS_CMD_RESET_PASSWORD: {
                    final int notification = OVS_NOTIFY_RESET_PASSWORD;
                    processCommand(new String[]{"email"}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(final int cmdCode, Object[] params) {
                            sdkCore.resetPassword((String) params[0], new AddClientListener() {
                                @Override
                                public void onSuccess() {
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                }

                                @Override
                                public void onFailed(String err) {
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_WEB_API, instance.toMap("err", err));
                                }
                            });
                            return null;
                        }
                    });
                }
                break;

                case OVS_CMD_GET_SERVLIST_BYGEO: {
                    final int notification = OVS_NOTIFY_GET_SERVLIST_BYGEO;
                    boolean premium = data != null && data.containsKey("premium") ? (boolean) data.get("premium") : true;
                    sdkCore.getServerList(premium, new ServerListListener() {
                        @Override
                        public void onSuccess(List<ServerInfo> servers) {
                            // Unlike OVS_CMD_GET_SERVLIST, each ServerInfo object is sent whole,
                            // keyed by its address, and a duplicate address keeps only the last
                            // server.
                            Map<String, ServerInfo> serverList = new LinkedHashMap<>();
                            for (ServerInfo server : servers) {
                                serverList.put(server.getServerIP(), server);
                            }
                            VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_OK, serverList);
                        }

                        @Override
                        public void onFailed() {
                            VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                        }
                    });
                }
                break;
                case OVS_CMD_GET_SERVLIST_BYCOUNTRY: {
                    int notification = OVS_NOTIFY_GET_SERVLIST_BYCOUNTRY;
                    // premium is read outside processCommand so the inner listener can capture it,
                    // and only country is required. Servers are kept when getCountry equals it
                    // exactly, keyed by address, so an unmatched country gives an empty map with
                    // OVS_ERR_OK.
                    final boolean premium = data != null && data.containsKey("premium") ? (boolean) data.get("premium") : true;
                    processCommand(new String[]{"country"}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(final int cmdCode, final Object[] params) {
                            sdkCore.getServerList(premium, new ServerListListener() {
                                @Override
                                public void onSuccess(List<ServerInfo> servers) {
                                    Map<String, ServerInfo> serverList = new LinkedHashMap<>();
                                    for (ServerInfo server : servers) {
                                        if (server.getCountry().equals(params[0]))
                                            serverList.put(server.getServerIP(), server);
                                    }
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_OK, serverList);
                                }

                                @Override
                                public void onFailed() {
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                                }
                            });
                            return null;
                        }
                    });
                }
                break;

                case OVS_CMD_START_NOTIFICATIONS: {
                    int notification = OVS_NOTIFY_START_NOTIFICATIONS;
                    processCommand(new String[]{}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            // Starts the notification flow whose events return through
                            // notificationListener.
                            sdkCore.startNotifications();
                            return new CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                        }
                    });
                }
                break;
                case OVS_CMD_WRITE_NOTIFICATION_CONFIG: {
                    int notification = OVS_NOTIFY_WRITE_NOTIFICATION_CONFIG;
                    processCommand(new String[]{"next_request_ts", "next_display_ts"}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            // Timestamps may arrive as Double from JSON or as Long or Integer from
                            // CmdProc, and each is widened to long; a JSON 1.7E9 becomes
                            // 1700000000.
                            sdkCore.writeNotificationsConfig(((Number) params[0]).longValue(), ((Number) params[1]).longValue());
                            return new CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                        }
                    });
                }
                break;
                case OVS_CMD_STOP_NOTIFICATIONS: {
                    int notification = OVS_NOTIFY_STOP_NOTIFICATIONS;
                    processCommand(new String[]{}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            sdkCore.stopNotifications();
                            return new CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                        }
                    });
                }
                break;
                case OVS_CMD_ENABLE_XOR: {
                    int notification = OVS_NOTIFY_ENABLE_XOR;
                    processCommand(new String[]{"status"}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            // Accepts either a Boolean or a string; only the exact string enable
                            // turns it on, and any other string turns it off.
                            Object status = params[0];
                            if (status instanceof Boolean)
                                mXor = (boolean) status;
                            else
                                mXor = "enable".equals(status);
                            return new CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                        }
                    });
                }
                break;

                case OVS_CMD_SET_LOGGING: {
                    int notification = OVS_NOTIFY_SET_LOGGING;
                    processCommand(new String[]{"status"}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            // Only enable or disable is accepted; any other string is answered
                            // with OVS_ERR_MISSING_PARAMS, and a Boolean fails the cast.
                            String status = (String) params[0];
                            if ("enable".equals(status) || "disable".equals(status)) {
                                sdkCore.setLogging("enable".equals(status));
                                return new CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                            } else
                                return new CommandResult(OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS);
                        }
                    });
                }
                break;
                case OVS_CMD_IOCOUNT: {
                    int notification = OVS_NOTIFY_IOCOUNT;
                    processCommand(new String[]{}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            // Replies from inside onRun and returns null, so processCommand does
                            // not send a second notification.
                            Map<String, Object> map = new HashMap<>();
                            map.put("data_in", instance.sdkCore.getBytesIn());
                            map.put("data_out", instance.sdkCore.getBytesOut());
                            VPNSDK.this.notify(OVS_NOTIFY_CODES.OVS_NOTIFY_IOCOUNT, OVS_ERROR_CODES.OVS_ERR_OK, map);
                            return null;
                        }
                    });
                }
                break;
                case OVS_CMD_GET_LOGS: {
                    int notification = OVS_NOTIFY_GET_LOGS;
                    processCommand(new String[]{}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(final int cmdCode, Object[] params) {
                            // Returns the log from sdkCore under data through the normal
                            // CommandResult path.
                            return new CommandResult(OVS_ERROR_CODES.OVS_ERR_OK, instance.toMap("data", instance.sdkCore.getVPNLog()));
                        }
                    });
                }
                break;
                case OVS_CMD_POST_LOGS: {
                    int notification = OVS_NOTIFY_POST_LOGS;
                    processCommand(new String[]{"data"}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(final int cmdCode, Object[] params) {
                            ResultListener listener = new ResultListener() {
                                @Override
                                public void onSuccess() {
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                }

                                @Override
                                public void onFailed() {
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                                }
                            };
                            // The data key must exist but may hold null. A null value selects the
                            // postLogs overload that takes no payload.
                            if (params[0] == null)
                                sdkCore.postLogs(listener);
                            else
                                sdkCore.postLogs((String) params[0], listener);

                            return null;
                        }
                    });
                }
                break;
                case OVS_CMD_CHANGE_VPN_SERVER: {
                    // Only the server address changes; protocol, port, kill switch and cipher come
                    // from the previous OpenVPN connect, and no consent check is made. The
                    // server_name value is required but never read.
                    processCommand(new String[]{"ip_addr", "server_name"}, OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECT_FAILED, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(final int cmdCode, Object[] params) {

                            mServerName = (String) params[0];


                            sdkCore.disconnect();
                            // A separate thread waits for sdkCore to report the tunnel down,
                            // checking every 100 ms with no upper bound, and then reconnects with
                            // startVPN. An interrupt is logged and the wait goes on.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (sdkCore.isVpnActive()) {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    startVPN();
                                }
                            }).start();
                            return null;
                        }
                    });
                }
                break;

                case OVS_CMD_DISALLOW_PACKAGES: {
                    int notification = OVS_NOTIFY_DISALLOW_PACKAGES;
                    processCommand(new String[]{"packages"}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            sdkCore.setDisallowedPackages((String) params[0]);
                            return new CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                        }
                    });
                }
                break;

                case OVS_CMD_PAUSE: {
                    int notification = OVS_NOTIFY_PAUSE;
                    processCommand(new String[]{"status"}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            // true pauses and false resumes; the value must be a Boolean, because
                            // the cast fails on anything else.
                            boolean status = (boolean) params[0];

                            if (status)
                                sdkCore.pauseSDK();
                            else
                                sdkCore.resumeSDK();
                            return new CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                        }
                    });
                }
                break;

                case OVS_CMD_SET_VPN_TYPE: {
                    int notification = OVS_NOTIFY_SET_VPN_TYPE;
                    processCommand(new String[]{"vpn_type"}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            // A JSON 2 arrives as Double 2.0 and becomes WIREGUARD, while an
                            // Integer from CmdProc is unboxed. Nothing is range-checked here, so
                            // an out-of-range value is stored and rejected only by the next
                            // connect.
                            Object vpnType = params[0];

                            if (vpnType instanceof Double)
                                instance.vpnType = ((Double) vpnType).intValue();
                            else
                                instance.vpnType = (int) vpnType;
                            return new CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                        }
                    });
                }
                break;

                case OVS_CMD_CHANGE_PLAN: {
                    int notification = OVS_NOTIFY_CHANGE_PLAN;
                    processCommand(new String[]{"email", "type"}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            // A failure message is reported under message, not under err as in the
                            // account commands above.
                            instance.sdkCore.changePlan((String) params[0], (String) params[1], new AddClientListener() {
                                @Override
                                public void onSuccess() {
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                }

                                @Override
                                public void onFailed(String err) {
                                    HashMap map = new HashMap();
                                    map.put("message", err);
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_WEB_API, map);
                                }
                            });

                            return null;
                        }
                    });
                }
                break;

                case OVS_CMD_GET_PRODUCTS: {
                    int notification = OVS_NOTIFY_GET_PRODUCTS;
                    processCommand(new String[]{"email", "password"}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            instance.sdkCore.getProducts((String) params[0], (String) params[1], new ProductsListener() {
                                @Override
                                public void onFailed(String err) {
                                    HashMap map = new HashMap();
                                    map.put("message", err);
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_WEB_API, map);
                                }

                                @Override
                                public void onSuccess(List<ProductInfo> productList) {
                                    // The product list itself is the payload, so the JSON sink
                                    // receives a JSON array as data.
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_OK, productList);
                                }

                            });

                            return null;
                        }
                    });
                }
                break;

                case OVS_CMD_NEW_PRODUCT: {
                    int notification = OVS_NOTIFY_NEW_PRODUCT;
                    processCommand(new String[]{"email", "password", "type"}, notification, data, new CommandProcessor() {
                        @Override
                        public CommandResult onRun(int cmdCode, Object[] params) {
                            instance.sdkCore.newProduct((String) params[0], (String) params[1], (String) params[2], new AddClientListener() {

                                @Override
                                public void onSuccess() {
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                }

                                @Override
                                public void onFailed(String msg) {
                                    HashMap params = new HashMap();
                                    params.put("message", msg);
                                    VPNSDK.this.notify(cmdCode, OVS_ERROR_CODES.OVS_ERR_WEB_API, params);
                                }
                            });

                            return null;
                        }
                    });
                }
                break;

            }

        } catch (Exception e) {
            // Every case shares this catch, so the caller cannot tell from the code which command
            // failed.
            notify(OVS_NOTIFY_CODES.OVS_NOTIFY_UNKNOWN, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
            e.printStackTrace();
        }
    }

    /**
     * IKEv2 takes no port and no extra configuration: connect receives the protocol ipsec, the
     * port "0" and an empty string, with the kill switch off.
     */
    protected void startIKEv2()
    {
        sdkCore.connect(mServerName, "ipsec", "0", "", false, statusChangedListener);
    }

    /**
     * Uses the stored address and port with protocol ss2, no extra configuration and the kill
     * switch off.
     */
    protected void startShadowsocks()
    {
        sdkCore.connect(mServerName, "ss2", mServerPort, "", false, statusChangedListener);
    }

    /**
     * pubKey goes in the slot that startVPN fills with cipher options, together with protocol wg.
     */
    protected void startWireguard(String pubKey) {
        sdkCore.connect(mServerName, "wg", mServerPort, pubKey, false, statusChangedListener);
    }

    /**
     * Reads the whole file named by mVPNConfigPath into memory, with the buffer sized by
     * available(). The bytes are decoded with the platform default charset and passed to connect
     * together with the cleared server fields. Any IOException, such as one for a missing file,
     * becomes OVS_NOTIFY_VPN_CONNECT_FAILED with OVS_ERR_LOGIN_FAILED.
     */
    protected void startVPNWithConfig() {
        try {
            FileInputStream inputStream = new FileInputStream(mVPNConfigPath);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String config = new String(buffer);
            Log.d("VPNSDK", "Config read: " + config.length() + " chars");
            sdkCore.connect(mServerName, mServerProtocol, mServerPort, config, mKillSwitch == 1, statusChangedListener);
        } catch (IOException e) {
            e.printStackTrace();
            notify(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECT_FAILED, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
        }
    }

    /**
     * Builds the text for the fourth connect argument. With BF-CBC it is cipher BF-CBC and then
     * auth SHA1 on separate lines; with any other cipher, such as AES-256-CBC, the auth line uses
     * SHA512.
     */
    protected void startVPN() {

        String cipherOption = "cipher " + mCipher + "\n";
        if ("BF-CBC".equals(mCipher))
            cipherOption += "auth SHA1\n";
        else
            cipherOption += "auth SHA512\n";
        sdkCore.connect(mServerName, mServerProtocol, mServerPort, cipherOption, mKillSwitch == 1, statusChangedListener);
    }

    /**
     * Armed by GET_STATUS and consumed by the next state change that reaches
     * statusChangedListener.
     */
    private boolean updateStateRequested = false;

    /**
     * A short-lived activity that obtains VPN consent and then starts the tunnel type named by its
     * VPN extra. It finishes once the result arrives, or at once when no consent is needed.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static class VPNActivity extends Activity {

        public VPNActivity() {

        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results for other request codes are ignored and do not finish the activity.
            if (requestCode == VPN_REQUEST || requestCode == VPN_IPSEC_REQUEST || requestCode == VPN_SHADOWSOCKS_REQUEST || requestCode == VPN_WITH_CONFIG_REQUEST || requestCode == VPN_WIREGUARD_REQUEST) {
                // The start helpers run on new threads instead of on the main thread that delivers
                // this result.
                if (resultCode == RESULT_OK) {
                    switch (requestCode) {
                        case VPN_REQUEST:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    instance.startVPN();
                                }
                            }).start();
                            break;
                        case VPN_WITH_CONFIG_REQUEST:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    instance.startVPNWithConfig();
                                }
                            }).start();
                            break;
                        case VPN_IPSEC_REQUEST:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    instance.startIKEv2();
                                }
                            }).start();
                            break;
                        case VPN_SHADOWSOCKS_REQUEST:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    instance.startShadowsocks();
                                }
                            }).start();
                            break;
                        case VPN_WIREGUARD_REQUEST:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // pubKey is the value saved in onStart, so WireGuard needs
                                    // this same activity instance to receive the result.
                                    instance.startWireguard(pubKey);
                                }
                            }).start();
                            break;

                    }
                } else {
                    // A refusal is reported as OVS_NOTIFY_VPN_DISCONNECTED with
                    // OVS_ERR_NO_PERMISSION (99), which also releases any pending connect
                    // registration.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            instance.notify(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_DISCONNECTED, OVS_ERROR_CODES.OVS_ERR_NO_PERMISSION, null);
                        }
                    }).start();
                }
                finish();
            }
        }

        /**
         * Held between onStart and onActivityResult for the WireGuard path, and set only when a
         * consent dialog is shown.
         */
        private String pubKey = null;

        @Override
        protected void onStart() {
            super.onStart();
            // Defaults to VPN_REQUEST (999) when the extra is missing, as it is for the plain
            // OpenVPN connect.
            int extra = getIntent().getIntExtra("VPN", VPN_REQUEST);
            // On R and later the IKEv2 path provisions the profile here and uses its consent
            // Intent. A null Intent means the profile is already approved, and the activity
            // finishes without calling startIKEv2.
            if( extra == VPN_IPSEC_REQUEST &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ) {
                Intent intent = instance.provisionIkev2Profile();
                if ( intent != null ) {
                    startActivityForResult(intent,extra);
                } else {
                    finish();
                }
            } else {
                // If consent was granted between the connect command and this point, prepare
                // returns null and the activity finishes without starting anything.
                final Intent intent = VpnService.prepare(this);

                if (intent != null) {

                    if (extra == VPN_WIREGUARD_REQUEST) {
                        pubKey = getIntent().getStringExtra("PUBKEY");
                    }

                    Log.d("VPNActivity", "Requested: "+Integer.toString(extra));
                    startActivityForResult(intent, extra);
                } else {
                    finish();
                }
            }
        }
    }
}
