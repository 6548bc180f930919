package app.eraser;

import android.util.Log;

import c.d.b.b.a.a_2;
import c.d.b.b.a.l;

/**
 * Logs show events for a rewarded ad and clears the owner activity's reference once the ad is
 * dismissed.
 */
public class AdShowCallback extends l {
    public final AdLoadCallback owner;

    public AdShowCallback(AdLoadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void c() {
        Log.d("Pixmora Ads", "Ad was shown.");
    }

    /**
     * Dropping the reference after dismissal makes the activity treat the rewarded ad as used and
     * unavailable.
     */
    @Override
    public void a() {
        Log.d("Pixmora Ads", "Ad was dismissed.");
        owner.activity.rewardedAd = null;
    }

    @Override
    public void b(a_2 adError) {
        Log.d("Pixmora Ads", "Ad failed to show.");
    }
}
