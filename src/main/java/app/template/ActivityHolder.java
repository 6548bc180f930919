/*
 * Wraps a MainActivity.CollectionAdapter as an image-click listener. PreviewClickListener casts
 * the image adapter's listener back to this type to reach the collection adapter's context.
 */
package app.template;

import com.brisatix.backgroundchanger.app.MainActivity;

public class ActivityHolder implements MainActivity.ImageAdapter.OnImageClickListener {
    public final MainActivity.CollectionAdapter adapter;

    public ActivityHolder(MainActivity.CollectionAdapter adapter) {
        this.adapter = adapter;
    }
}
