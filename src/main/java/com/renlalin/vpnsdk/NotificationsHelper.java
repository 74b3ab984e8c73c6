/*
 * Decides when to request and when to show in-app notifications, and keeps that schedule in a JSON
 * config cached on disk. The constructor loads the config, or defaults, and overlays the stored
 * account's expiry and its trial or premium status. process then compares the current time with
 * the scheduled request and display times. It reports each decision as a broadcast whose "action"
 * extra is expire, request or display. Schedule changes are saved with writeConfig, so the next
 * instance starts from them.
 */
package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.renlalin.vpnsdk.rest.NotificationsConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class NotificationsHelper {
    private NotificationsConfig mConfig;
    private Context mContext;
    private DatabaseHandler db;
    /**
     * When true, process keeps the schedule only while the first-request window after install is
     * still open; it clears the flag when it reschedules.
     */
    private boolean mLaunch;

    public boolean isLaunch() {
        return mLaunch;
    }

    public NotificationsHelper(Context context, boolean launch) {
        this.mLaunch=launch;
        this.mContext = context;
        this.db = new DatabaseHandler(context);

        // A missing or unreadable file gives null, and a default config is used instead.
        String newConfig = readConfig();
        if (newConfig!=null)
            mConfig = NotificationsConfig.fromJson(newConfig);
        else
            mConfig = new NotificationsConfig();

        // Stored account data replaces the cached expiry and status on every construction; with no
        // account, the cached values stay.
        AccountDetails accountDetails = Preferences.getAccountDetails(mContext);
        if (accountDetails != null) {
            mConfig.expired_ts = accountDetails.expired;
            if (accountDetails.isFree())
                mConfig.app_status = "trial";
            else
                mConfig.app_status = "premium";
        }
    }

    /**
     * Joins lines with "\n" and drops a trailing line break, so "a\nb\n" becomes "a\nb".
     */
    private String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        Boolean firstLine = true;
        while ((line = reader.readLine()) != null) {
            if(firstLine){
                sb.append(line);
                firstLine = false;
            } else {
                sb.append("\n").append(line);
            }
        }
        reader.close();
        return sb.toString();
    }

    public String readConfig() {
        File file = new File(mContext.getCacheDir() + "www__notify.json");
        FileInputStream fis;
        try {
            if (!file.exists())
                return null;
            fis = new FileInputStream(file);
            String ret = convertStreamToString(fis);
            fis.close();
            return ret;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Write errors are ignored, so a failed write loses only the latest schedule change.
     */
    public void writeConfig() {
        File file = new File(mContext.getCacheDir() + "www__notify.json");
        String json = mConfig.toJson();
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
            outputStreamWriter.write(json);
            outputStreamWriter.close();
        }
        catch (IOException e) {
        }
    }

    /**
     * The first call stores the current time as install_time, so every later call returns that
     * same value.
     */
    private Long getInstallTime() {
        String time_str = db.getRegistryValue("install_time");
        Long time_ts;
        if (time_str == null) {
            time_ts = System.currentTimeMillis() / 1000;
            db.setRegistryValue("install_time", time_ts.toString());
        } else {
            time_ts = Long.parseLong(time_str);
        }
        return time_ts;
    }

    /**
     * Times here are Unix seconds and the config's intervals are minutes, hence each * 60.
     */
    public void process(Long ts) {
        Long now = System.currentTimeMillis() / 1000;
        if (mConfig.expired_ts != 0 && mConfig.expired_ts < now) {
            sendBroadcast("expire", "");
        }
        // On the first run only the first request is scheduled. With first_request_after 10 and
        // now 1000, next_request_ts becomes 1600 and the call returns.
        if (mConfig.next_request_ts == 0) {
            mConfig.next_request_ts = now + mConfig.first_request_after * 60;
            writeConfig();
            return;
        }

        // Shifts ts by the after-launch delay; for example, ts 1000 with after_launch_request 5
        // gives 1300.
        ts += mConfig.after_launch_request * 60;
        Long install_ts = getInstallTime();

        // If the scheduled request falls before ts, or this is a launch after the first-request
        // window has closed, the else branch moves the request to ts and clears the launch flag.
        if (mConfig.next_request_ts >= ts && (!mLaunch || now <= install_ts + (mConfig.first_request_after*60)))
        {
            // A pending display due before ts is pushed to ts, and nothing else happens on this
            // call.
            if (mConfig.next_display_ts != 0 && mConfig.next_display_ts < ts) {
                mConfig.next_display_ts = ts;
                writeConfig();
                return;
            }

            // A matching trigger event forces a request once both ts and the first-request window
            // have passed. Otherwise a request goes out only after next_request_ts.
            if (checkTrigger() && now > ts && now > install_ts + (mConfig.first_request_after*60)) {
                sendRequest(now);
            } else if (now > mConfig.next_request_ts) {
                sendRequest(now);
            } else if (mConfig.next_display_ts != 0 && now > mConfig.next_display_ts
                    && !mConfig.next_display_url.equals("")) {
                // If the last alert is listed in skip_notifications, the display is cancelled by
                // zeroing next_display_ts rather than shown.
                boolean skip = false;
                for (String skipDisplay: mConfig.skip_notifications)
                    if (skipDisplay.equals(mConfig.last_alert)) {
                        mConfig.next_display_ts = Long.valueOf(0);
                        writeConfig();
                        skip = true;
                        break;
                    }
                if (!skip)
                    displayNotification(mConfig.next_display_url, mConfig.window_size);
            }
        }
        else
        {
            mLaunch=false;
            mConfig.next_request_ts = ts;
            writeConfig();
        }
    }

    private boolean checkTrigger() {
        for (String event: mConfig.special_request_events) {
            if (event.equals(mConfig.trigger))
                return true;
        }
        return false;
    }

    private void sendBroadcast(String action, String data) {
        Intent intent = new Intent();
        intent.setAction("com.keenow.openvpn.NOTIFICATION");
        intent.putExtra("action", action);
        intent.putExtra("data", data);
        mContext.sendBroadcast(intent);
    }

    /**
     * Sends the config state, the ANDROID_ID, the install time and the click id as JSON in a
     * "request" broadcast. The expired flag uses the same rule as the expire check in process.
     */
    private void sendRequest(Long now) {
        boolean expired = now > mConfig.expired_ts && mConfig.expired_ts != 0;
        boolean loggedin = Preferences.getAccountDetails(mContext) != null;
        Map<String, Object> data = new HashMap<>();
        data.put("app_status", mConfig.app_status);
        data.put("logged_in", loggedin);
        data.put("expired", expired);
        data.put("expired_ts", mConfig.expired_ts);
        data.put("last_alert", mConfig.last_alert);
        data.put("last_alert_ts", mConfig.last_alert_ts);
        data.put("prev_display_ts", mConfig.prev_display_ts);
        data.put("prev_request_ts", mConfig.prev_request_ts);
        data.put("displayed_today", mConfig.displayed_today);
        data.put("displayed_total", mConfig.displayed_total);
        data.put("trigger", mConfig.trigger);
        data.put("status_after_logout", mConfig.status_after_logout);
        data.put("machine_guid", getGuid());
        data.put("install_date", getInstallTime());
        data.put("click_id", getClickId());
        String dataJSON = new Gson().toJson(data);
        sendBroadcast("request", dataJSON);
    }

    private void displayNotification(String url, String window_size) {
        Log.e("NOTIFICATIONS", url);
        sendBroadcast("display", url);
    }

    private String getGuid() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getClickId() {
        String click_id = db.getRegistryValue("ClickID");
        return click_id == null ? "" : click_id;
    }
}
