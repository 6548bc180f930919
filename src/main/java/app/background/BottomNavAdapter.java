/*
 * Shows a RecyclerView of icon-and-label rows from a list of NavItem, inflating item_bottom_nav
 * for each row and binding the icon resource and label text. Each bind attaches an
 * ItemClickListener that carries the row's position. That listener reports clicks through the
 * OnItemSelectedListener given to the constructor.
 */
package app.background;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.brisatix.backgroundchanger.R;

import java.util.List;

public class BottomNavAdapter extends RecyclerView.Adapter {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    /**
     * Holds the caller's list itself, not a copy, so binding and getItemCount read the list as it
     * is when they run.
     */
    public final List<NavItem> items;
    public final OnItemSelectedListener listener;

    public static class NavItem {
        public final int iconRes;
        public final String label;

        public NavItem(int iconRes, String label) {
            this.iconRes = iconRes;
            this.label = label;
        }
    }

    public static class NavViewHolder extends RecyclerView.ViewHolder {
        public AppCompatImageButton iconView;
        public TextView titleView;

        public NavViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_icon);
            iconView = itemView.findViewById(R.id.icon);
        }
    }

    public BottomNavAdapter(List<NavItem> items, OnItemSelectedListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false because the RecyclerView attaches row views itself.
        View view = inflater.inflate(R.layout.item_bottom_nav, parent, false);
        return new NavViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates NavViewHolder instances.
        NavViewHolder holder = (NavViewHolder) viewHolder;
        NavItem item = items.get(position);
        holder.iconView.setImageResource(item.iconRes);
        holder.titleView.setText(item.label);
        // A new listener is set on each bind, so a recycled row reports the position it was last
        // bound to.
        holder.itemView.setOnClickListener(new ItemClickListener(this, position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
