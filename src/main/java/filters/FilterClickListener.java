/*
 * Handles a tap on one filter row. A tap on a row that is not already selected refreshes the old
 * row and reports the new position to the adapter's listener. It then highlights this row at once
 * and records the position as selected. A tap on the selected row does nothing.
 */
package filters;

import android.view.View;

import com.brisatix.backgroundchanger.R;

public class FilterClickListener implements View.OnClickListener {

    public final FilterAdapter adapter;
    public final int position;
    public final FilterAdapter.FilterViewHolder holder;

    public FilterClickListener(FilterAdapter adapter, int position, FilterAdapter.FilterViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        if (position != adapter.selectedPosition) {
            adapter.notifyItemChanged(adapter.selectedPosition);
            adapter.listener.onFilterSelected(position);
            holder.itemView.findViewById(R.id.wrap_bg).setVisibility(View.VISIBLE);
            holder.nameLabel.setVisibility(View.GONE);
            // Stored after notifyItemChanged because that rebind runs on a later layout pass, when
            // the old row compares against the new value and draws unselected.
            adapter.selectedPosition = position;
        }
    }
}
