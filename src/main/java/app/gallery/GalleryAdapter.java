/*
 * Shows the cursor's rows as a grid of images in reverse row order, loading each row's column 1
 * path with Glide. Taps go to an ItemClickListener, which maps the position back the same way and
 * passes the path to the supplied OnItemSelectedListener.
 */
package app.gallery;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.brisatix.backgroundchanger.R;

/**
 * Grid of saved images, newest first.
 **/

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Context context;

    /**
     * Owned by the caller: the adapter reads it but never closes it. It must not be null, because
     * getItemCount calls it directly.
     */
    public final Cursor cursor;

    public final OnItemSelectedListener listener;

    public interface OnItemSelectedListener {

        void onItemSelected(String path);
    }

    public GalleryAdapter(Context context, Cursor cursor, OnItemSelectedListener listener) {
        this.context = context;
        this.cursor = cursor;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return cursor.getCount();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ImageViewHolder h = (ImageViewHolder) holder;

        // Position is mirrored: with 5 rows, position 0 binds row 4 and position 4 binds row 0.
        if (cursor.moveToPosition(cursor.getCount() - position - 1)) {
            Glide.with(context).load(cursor.getString(1)).into(h.imageView);
        }

        // A new listener is set on every bind, so a recycled holder reports its current position.
        h.imageView.setOnClickListener(new ItemClickListener(this, position));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_gallery, parent, false);
        return new ImageViewHolder(v);
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.container);
        }
    }


}
