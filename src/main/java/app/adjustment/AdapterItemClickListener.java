/*
 * Click handler for one row of the blend-mode list: outside plain style it redraws the rows,
 * highlights the clicked one and makes its position both the fragment's selected index and the
 * brush view's blend mode.
 */
package app.adjustment;

import android.view.View;

import com.brisatix.backgroundchanger.R;

public class AdapterItemClickListener implements View.OnClickListener {

    public final int position;
    public final DoubleExposureFragment.ItemAdapter adapter;
    public final DoubleExposureFragment.ItemAdapter.ItemViewHolder holder;

    public AdapterItemClickListener(DoubleExposureFragment.ItemAdapter itemAdapter,
                                    DoubleExposureFragment.ItemAdapter.ItemViewHolder holder, int position) {
        this.position = position;
        this.adapter = itemAdapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing while usePlainStyle holds, as it does initially.
        if (!adapter.fragment.usePlainStyle) {
            // The rebind runs at the next layout, after selectedIndex is updated below, so the old
            // highlight clears and this one stays.
            adapter.notifyDataSetChanged();

            adapter.applyItemStyle(holder, R.color.colorFour, R.color.colorThird, 0);

            adapter.fragment.selectedIndex = position;
            adapter.fragment.brushView.setMode(adapter.fragment.selectedIndex);
        }
    }
}
