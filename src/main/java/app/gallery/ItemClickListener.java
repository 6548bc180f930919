package app.gallery;

import android.view.View;

/**
 * Passes the path of the tapped image to the adapter's listener.
 */
public class ItemClickListener implements View.OnClickListener {

    public final GalleryAdapter adapter;

    public final int position;

    public ItemClickListener(GalleryAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }


    @Override
    public void onClick(View view) {
        // items are shown in reverse cursor order
        adapter.cursor.moveToPosition(adapter.cursor.getCount() - position - 1);
        adapter.listener.onItemSelected(adapter.cursor.getString(1));
    }

}
