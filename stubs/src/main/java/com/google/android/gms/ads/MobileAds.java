// Stand-in for Google Mobile Ads (play-services-ads 19.x, not served): an ad service, not rebuilt.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** No ad network here: nothing to set up. */
    public static void initialize(Context context) {
    }
}
