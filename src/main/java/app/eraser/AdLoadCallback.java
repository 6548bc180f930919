/*
 * Handles the outcome of loading a rewarded ad for an EraserActivity. On success the ad goes into
 * the activity's rewardedAd field with an AdShowCallback attached, which clears that field on
 * dismissal; on failure the message is logged and the field is set to null.
 */
package app.eraser;

import android.util.Log;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import com.brisatix.backgroundchanger.eraser.EraserActivity;

public class AdLoadCallback extends RewardedAdLoadCallback {
    public final EraserActivity activity;

    public AdLoadCallback(EraserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(RewardedAd rewardedAd) {
        this.activity.rewardedAd = rewardedAd;
        rewardedAd.setFullScreenContentCallback(new AdShowCallback(this));
        Log.d("Pixmora Ads", "Ad was loaded.");
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        Log.d("Pixmora Ads Error", loadAdError.getMessage());
        this.activity.rewardedAd = null;
    }
}
