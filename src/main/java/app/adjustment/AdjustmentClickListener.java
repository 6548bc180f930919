/*
 * Handles a tap on one adjustment row. It restyles the tapped holder as selected at once, reports
 * the position to the adapter's listener, then moves the adapter's selection so the old row gets
 * redrawn unselected.
 */
package app.adjustment;

import android.view.View;

import com.brisatix.backgroundchanger.R;

public class AdjustmentClickListener implements View.OnClickListener {

    public final AdjustmentAdapter adapter;
    public final int position;
    public final AdjustmentAdapter.AdjustmentViewHolder holder;

    public AdjustmentClickListener(AdjustmentAdapter adapter, int position, AdjustmentAdapter.AdjustmentViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (adapter.selectedIndex != position) {
            adapter.applyTheme(holder, R.color.colorThird, R.color.colorFour);
            holder.circleView.setVisibility(View.GONE);

            adapter.listener.onAdjustmentSelected(position);
            // The rebind this schedules runs in a later layout pass, after selectedIndex is
            // changed below.
            adapter.notifyItemChanged(adapter.selectedIndex);
            adapter.selectedIndex = position;
        }
    }
}
