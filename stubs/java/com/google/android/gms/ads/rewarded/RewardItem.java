// Stand-in for AdMob's RewardItem (com.google.android.gms.ads.rewarded), which no registry here
// serves. The code only names the type; this stand-in never grants a reward.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
