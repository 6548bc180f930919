/*
 * Full-screen ad callback tied to an editor ad-callback owner that ends the owner's activity
 * whether the ad appears, is dismissed or fails to show, so the activity closes as soon as the ad
 * is shown, without waiting for dismissal.
 */
package app.editor;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import com.brisatix.backgroundchanger.editor.EditorActivityAdCallback;

/**
 * Finishes the editor activity on every ad callback.
 */
public class AdCloseListener extends FullScreenContentCallback {
    public final EditorActivityAdCallback owner;

    public AdCloseListener(EditorActivityAdCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        owner.activity.finish();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        owner.activity.finish();
    }

    @Override
    public void onAdShowedFullScreenContent() {
        owner.activity.finish();
    }
}
