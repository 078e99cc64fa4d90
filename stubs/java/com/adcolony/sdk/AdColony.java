// Stand-in for the AdColony SDK (com.adcolony.sdk.AdColony), which no registry here serves. It
// accepts any configuration with an app id and fills no request: each interstitial request is
// answered later on the main thread with onRequestNotFilled.
package com.adcolony.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public final class AdColony {

    private AdColony() {
    }

    public static boolean configure(Application application, String appId, String... zoneIds) {
        return appId != null && appId.length() > 0;
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            }
        });
        return true;
    }
}
