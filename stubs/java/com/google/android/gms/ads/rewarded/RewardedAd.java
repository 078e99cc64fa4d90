// Stand-in for AdMob's RewardedAd (com.google.android.gms.ads.rewarded, the pre-20 API), which no
// registry here serves. Every load ends unfilled: the load callback gets onRewardedAdFailedToLoad
// on the main thread, isLoaded stays false, and show answers onRewardedAdFailedToShow.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public final class RewardedAd {
    /** Load: the request went out and nothing filled it. */
    private static final int NO_FILL = 3;
    /** Show: there is no loaded ad to show. */
    private static final int NOT_READY = 1;

    private final String mAdUnitId;

    public RewardedAd(Context context, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRewardedAdFailedToLoad(NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRewardedAdFailedToShow(NOT_READY);
            }
        });
    }
}
