// Stand-in for AdMob's MobileAds (com.google.android.gms.ads, the pre-20 API), which no registry
// here serves. It contacts nothing; the ads of this stand-in never fill.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
