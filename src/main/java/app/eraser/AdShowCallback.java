/*
 * Logs each full-screen stage of a rewarded ad, and on dismissal sets the rewardedAd field of the
 * owning load callback's activity to null, so that activity no longer holds the shown ad.
 */
package app.eraser;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

public class AdShowCallback extends FullScreenContentCallback {
    public final AdLoadCallback owner;

    public AdShowCallback(AdLoadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onAdShowedFullScreenContent() {
        Log.d("Pixmora Ads", "Ad was shown.");
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        Log.d("Pixmora Ads", "Ad was dismissed.");
        owner.activity.rewardedAd = null;
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        // A failed show is only logged and leaves rewardedAd set.
        Log.d("Pixmora Ads", "Ad failed to show.");
    }
}
