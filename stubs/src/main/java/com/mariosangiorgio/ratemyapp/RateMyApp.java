// Stand-in for com.mariosangiorgio.ratemyapp.RateMyApp (not served): counts launches in shared
// preferences and, from the set count on, asks the user to rate the app on the Play Store. "Rate"
// opens the store and stops asking; "Later" starts the count again.
package com.mariosangiorgio.ratemyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateMyApp {
    private static final String PREFERENCES = "ratemyapp", LAUNCHES = "launches", RATED = "rated";
    private final int launchesBeforeAlert;

    RateMyApp(int launchesBeforeAlert) {
        this.launchesBeforeAlert = launchesBeforeAlert;
    }

    public void appLaunched(final Activity activity) {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
        if (preferences.getBoolean(RATED, false)) return;
        int launches = preferences.getInt(LAUNCHES, 0) + 1;
        preferences.edit().putInt(LAUNCHES, launches).apply();
        if (launches < launchesBeforeAlert) return;
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    preferences.edit().putBoolean(RATED, true).apply();
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // No store app on this device.
                    }
                })
                .setNegativeButton("Later", (dialog, which) -> preferences.edit().putInt(LAUNCHES, 0).apply())
                .show();
    }
}
