// Stand-in for AdMob's banner AdView (com.google.android.gms.ads, the pre-20 API), which no
// registry here serves. It loads no ad: the banner stays an empty view, as with a network that has
// no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize mAdSize;
    private String mAdUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /** No ad fills the request; the view stays empty. */
    public void loadAd(AdRequest request) {
    }
}
