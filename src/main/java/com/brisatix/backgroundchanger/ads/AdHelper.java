package com.brisatix.backgroundchanger.ads;

import android.app.Activity;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Shows ads that may not have loaded yet.
 */
public class AdHelper {

    /**
     * Shows the interstitial over the activity; with no loaded ad nothing happens.
     */
    public static void showAd(InterstitialAd interstitialAd, Activity activity) {
        // A null ad means none has loaded, and nothing is shown.
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        }
    }
}
