/*
 * Gson reads and writes this schedule as one object; the field names are the JSON keys, so
 * renaming a field breaks reading a saved file.
 */
package com.renlalin.vpnsdk.rest;

import com.google.gson.Gson;

/**
 * The notification schedule kept in www/notify.json. Times are epoch seconds, delays minutes.
 */
public class NotificationsConfig {
    /**
     * Because the class has a no-argument constructor, Gson keeps these initial values for keys
     * missing from the JSON; a key present as null still sets the field to null.
     */
    public long expired_ts = 0;
    public String app_status = "";
    public long next_request_ts = 0;
    public long next_display_ts = 0;
    public long first_request_after = 0;
    public long after_launch_request = 0;
    public String next_display_url = "";
    public String window_size = "";
    public String[] skip_notifications = new String[0];
    public String last_alert = "";
    public long last_alert_ts = 0;
    public long prev_display_ts = 0;
    public long prev_request_ts = 0;
    public int displayed_today = 0;
    public int displayed_total = 0;
    public String trigger = "";
    public String[] special_request_events = new String[0];
    public String status_after_logout = "";

    public static NotificationsConfig fromJson(String json) {
        return new Gson().fromJson(json, NotificationsConfig.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
