/* Stand-in for Google Mobile Ads (not served here, and an ad service): loads and shows nothing real. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
