// Stand-in for Google Mobile Ads' old InterstitialAd (play-services-ads 19.x): an ad service, not
// rebuilt. A load gives an empty ad; showing it only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Logs instead of showing a full-screen ad; VpnConnectTest counts these lines.
     */
    public void show() {
        Log.i("Ads", "interstitial shown: " + adUnitId);
        loaded = false;
    }
}
