package com.brisatix.backgroundchanger.editor;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.editor.AdCloseListener;

/**
 * Interstitial load callback of the editor: keeps the loaded ad on the activity and closes the
 * editor through AdCloseListener once the ad has been shown.
 */
public class EditorActivityAdCallback extends InterstitialAdLoadCallback {
    /**
     * The listener below is handed this callback, and this field is how it reaches the editor.
     */
    public final EditorActivity activity;

    /**
     * activity must not be null: both callbacks write to it before anything else.
     */
    public EditorActivityAdCallback(EditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        // A failed load retries at once with no delay or retry limit.
        activity.interstitialAd = null;
        activity.loadInterstitial();
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        activity.interstitialAd = ad;
        // Registered on the ad itself, so the close handling follows whichever ad was loaded last.
        ad.setFullScreenContentCallback(new AdCloseListener(this));
    }
}
