// Stand-in for Google Mobile Ads' banner AdView (play-services-ads 19.x): an ad service, not rebuilt;
// an empty view that layouts can hold.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Empty, it takes no height (a plain View would fill a wrap_content slot and cover the screen). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
    }

    /** No ad network here: the banner stays empty. */
    public void loadAd(AdRequest request) {
    }
}
