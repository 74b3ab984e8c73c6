// Stand-in for com.mariosangiorgio.ratemyapp.RateMyAppBuilder (not served): sets how many launches
// come before the rate dialog.
package com.mariosangiorgio.ratemyapp;

import android.content.Context;

public class RateMyAppBuilder {
    private int launchesBeforeAlert = 10;

    public RateMyAppBuilder setLaunchesBeforeAlert(int launches) {
        launchesBeforeAlert = launches;
        return this;
    }

    public RateMyApp build(Context context) {
        return new RateMyApp(launchesBeforeAlert);
    }
}
