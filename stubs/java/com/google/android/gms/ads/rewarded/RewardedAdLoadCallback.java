// Stand-in for AdMob's RewardedAdLoadCallback (com.google.android.gms.ads.rewarded, the pre-20
// API), which no registry here serves.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
