// Stand-in for AdMob's AdListener (com.google.android.gms.ads, the pre-20 API), which no registry
// here serves. The ads of this stand-in call only onAdFailedToLoad; the others stay for callers.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
