/*
 * Click handler for one image in the image adapter that opens the preview activity for that
 * image's template item. It gets a Context through the adapter's listener, which must be an
 * ActivityHolder.
 */
package app.template;

import android.content.Intent;
import android.view.View;

import com.brisatix.backgroundchanger.app.MainActivity;
import com.brisatix.backgroundchanger.app.PreviewItemActivity;

public class PreviewClickListener implements View.OnClickListener {
    public final int position;
    public final MainActivity.ImageAdapter host;
    public final TemplateCategory.TemplateItem pack;

    public PreviewClickListener(MainActivity.ImageAdapter host, int position, TemplateCategory.TemplateItem pack) {
        this.host = host;
        this.position = position;
        this.pack = pack;
    }

    @Override
    public void onClick(View clickedView) {
        // A listener of any other type throws a ClassCastException here, and a null listener is
        // turned into an explicit NullPointerException below.
        ActivityHolder holder = (ActivityHolder) host.listener;
        if (holder == null) {
            throw new NullPointerException();
        }
        Intent intent = new Intent(holder.adapter.context, PreviewItemActivity.class);
        // The item is Serializable, so it is passed whole in the intent under the feedImage key.
        intent.putExtra("feedImage", pack);
        holder.adapter.context.startActivity(intent);
    }
}
