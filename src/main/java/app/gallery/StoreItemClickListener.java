/*
 * Handles a tap on one store image. It reads the image's path from the adapter's items and starts
 * the host StoreActivity's LoadImageTask, with the task's flag chosen by the activity's key_goto
 * extra.
 */
package app.gallery;

import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.brisatix.backgroundchanger.gallery.StoreActivity;

/** Starts loading the tapped store image, asking for storage permission first where needed. **/

public class StoreItemClickListener implements View.OnClickListener {

    public final StoreActivity.ImageAdapter adapter;

    public final int position;

    public StoreItemClickListener(StoreActivity.ImageAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        StoreActivity.ImageSelectionListener listener = adapter.listener;
        String path = adapter.items.get(position).path;
        // The adapter's listener must be a StoreCallbackImpl; this cast is how the click reaches
        // the activity.
        StoreCallbackImpl callback = (StoreCallbackImpl) listener;
        int gotoTarget = callback.activity.getIntent().getIntExtra("key_goto", 0);
        // Before API 23 the permission is granted at install, so the load starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the permission, this tap only requests it with code 1 and starts no load.
            if (callback.activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                (gotoTarget == 7 ? callback.activity.new LoadImageTask(false) : callback.activity.new LoadImageTask(true))
                        .execute(new String[]{path});
            } else {
                callback.activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
            }
        } else {
            (gotoTarget == 7 ? callback.activity.new LoadImageTask(false) : callback.activity.new LoadImageTask(true))
                    .execute(new String[]{path});
        }
    }
}
