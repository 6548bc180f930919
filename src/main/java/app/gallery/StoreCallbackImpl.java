/*
 * Gives StoreItemClickListener a way to reach the StoreActivity's intent, permissions and
 * LoadImageTask.
 */
package app.gallery;

import com.brisatix.backgroundchanger.gallery.StoreActivity;

public class StoreCallbackImpl implements StoreActivity.ImageSelectionListener {

    public final StoreActivity activity;

    public StoreCallbackImpl(StoreActivity activity) {
        this.activity = activity;
    }

}
