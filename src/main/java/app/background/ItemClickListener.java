/*
 * Click handler for one bottom navigation row; it reports its fixed position to the adapter's
 * OnItemSelectedListener.
 */
package app.background;

import android.view.View;

public class ItemClickListener implements View.OnClickListener {
    public final BottomNavAdapter adapter;
    public final int position;

    public ItemClickListener(BottomNavAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.listener.onItemSelected(position);
    }
}
