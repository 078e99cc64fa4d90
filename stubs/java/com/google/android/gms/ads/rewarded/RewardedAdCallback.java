// Stand-in for AdMob's RewardedAdCallback (com.google.android.gms.ads.rewarded, the pre-20 API),
// which no registry here serves.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
