/*
 * Handles a tap on a grid thumbnail by passing its position and file path to the adapter's
 * listener, which may start a load. It then records the position as loading and shows the progress
 * overlay, which stays until ImageAdapter.update removes the position.
 */
package app.background;

import android.view.View;

import com.brisatix.backgroundchanger.R;

public class ThumbClickListener implements View.OnClickListener {
    public final BackgroundFragment.ImageAdapter adapter;
    public final int position;
    public final BackgroundFragment.ImageAdapter.ImageViewHolder holder;

    public ThumbClickListener(BackgroundFragment.ImageAdapter adapter, int position, BackgroundFragment.ImageAdapter.ImageViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The listener runs first and ignores the tap while another load is running, but the
        // position is still recorded below.
        adapter.listener.onItemClick(position, adapter.paths.get(position));


        // The contains check prevents duplicates, so the single remove in update clears the entry.
        if (!adapter.loadingPositions.contains(position))
            adapter.loadingPositions.add(position);
        holder.itemView.findViewById(R.id.progress_bg).setVisibility(View.VISIBLE);
    }
}
