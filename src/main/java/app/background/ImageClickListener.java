/*
 * Handles a tap on one grid cell: it has the adapter's listener start loading that item, records
 * the position as downloading, and shows the cell's progress overlay at once.
 */
package app.background;

import android.view.View;

import com.brisatix.backgroundchanger.R;

public class ImageClickListener implements View.OnClickListener {
    public final BackgroundGridFragment.ImageAdapter adapter;
    public final int position;
    public final BackgroundGridFragment.ImageAdapter.ImageViewHolder holder;

    public ImageClickListener(BackgroundGridFragment.ImageAdapter adapter, int position, BackgroundGridFragment.ImageAdapter.ImageViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        adapter.listener.onClick(adapter.items.get(position), position);

        // This check keeps a position from being listed twice when it is tapped again during its
        // load.
        if(!adapter.downloading.contains(position))
            adapter.downloading.add(position);

        holder.itemView.findViewById(R.id.progress_bg).setVisibility(View.VISIBLE);
    }
}
