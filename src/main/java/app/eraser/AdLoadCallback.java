package app.eraser;

import android.util.Log;

import c.d.b.b.a.i0.a_2;
import c.d.b.b.a.i0.b_2;
import c.d.b.b.a.n;

import com.brisatix.backgroundchanger.eraser.EraserActivity;

public class AdLoadCallback extends b_2 {
    public final EraserActivity activity;

    public AdLoadCallback(EraserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void b(Object rewardedAd) {
        a_2 ad = (a_2) rewardedAd;
        // The ad is stored before its show callback is attached, so the activity can reach the ad
        // as soon as loading succeeds.
        this.activity.rewardedAd = ad;
        ad.a(new AdShowCallback(this));
        Log.d("Pixmora Ads", "Ad was loaded.");
    }

    @Override
    public void a(n loadAdError) {
        Log.d("Pixmora Ads Error", loadAdError.b);
        // A load failure clears any previously stored ad, so the activity does not keep one that
        // is stale.
        this.activity.rewardedAd = null;
    }
}
