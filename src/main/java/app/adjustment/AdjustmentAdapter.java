/*
 * Builds the horizontal row of adjustment choices, where each position pairs an icon from
 * iconResIds with a title from a string array. A row is drawn either as the selected one or, if
 * its position appears in the applied list, with a circle marker. selectedIndex is shared with
 * AdjustmentClickListener, which recolours the tapped row, reports the position through
 * AdjustmentSelectionListener and then moves the selection. applyTheme is the one place both
 * colour schemes are set.
 */
package app.adjustment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brisatix.backgroundchanger.R;

import java.util.List;

public class AdjustmentAdapter extends RecyclerView.Adapter<AdjustmentAdapter.AdjustmentViewHolder> {

    /**
     * Icon order defines the row positions, which are also the adjustment type numbers handed to
     * the listener; binding indexes this array by position, so the title array must not hold more
     * than these nine entries.
     */
    public final int[] iconResIds = {
            R.drawable.ic_brightness,
            R.drawable.ic_contrast,
            R.drawable.ic_saturation,
            R.drawable.ic_sharpen,
            R.drawable.ic_exposure,
            R.drawable.ic_hue,
            R.drawable.ic_gamma,
            R.drawable.ic_vignette,
            R.drawable.ic_highlight
    };
    public final String[] titles;
    /**
     * Held by reference, not copied, so whatever the caller adds or removes shows up on the next
     * bind.
     */
    public final List<Integer> appliedAdjustments;

    public final AdjustmentSelectionListener listener;
    /**
     * Row drawn with the selected theme; as an int field it starts at 0, so the first row is
     * selected until a tap moves it.
     */
    public int selectedIndex;
    public final Context context;

    @NonNull
    @Override
    public AdjustmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.adjustment_item, parent, false);
        return new AdjustmentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AdjustmentViewHolder holder, int position) {
        holder.iconView.setImageResource(iconResIds[position]);
        holder.titleView.setText(titles[position]);

        // The selected row gets the highlight colours and never a marker, even when its adjustment
        // is applied.
        if (selectedIndex == position) {
            applyTheme(holder, R.color.colorThird, R.color.colorFour);
            holder.circleView.setVisibility(View.GONE);
        }
        else {
            applyTheme(holder, R.color.colorSecond, R.color.colorFirst);

            // Recycled holders keep the old visibility, so a row that is not applied keeps
            // its marker unless it is hidden here first.
            holder.circleView.setVisibility(View.GONE);
            // The marker shows if the position occurs anywhere in the list; a duplicate only sets
            // VISIBLE again.
            for (int i : appliedAdjustments) {
                if (i == position) {
                    holder.circleView.setVisibility(View.VISIBLE);
                }
            }

        }
        // A new listener on every bind captures this position and holder, so a recycled holder
        // reports the row it now shows.
        holder.itemView.setOnClickListener(new AdjustmentClickListener(this, position, holder));
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    /**
     * Colours the icon background, icon tint, title and card shadow; callers pass
     * colorThird/colorFour for the selected look and colorSecond/colorFirst otherwise.
     */
    public final void applyTheme(@NonNull AdjustmentViewHolder holder, int textColorResId, int backgroundColorResId) {
        holder.iconView.setBackgroundColor(ContextCompat.getColor(context, backgroundColorResId));
        ImageViewCompat.setImageTintList(holder.iconView, ColorStateList.valueOf(ContextCompat.getColor(context, textColorResId)));
        holder.titleView.setTextColor(ContextCompat.getColor(context, textColorResId));

        // From API 28 the card shadow takes the text colour; below that, the selected row
        // (recognised by colorThird text) drops to zero elevation and others use
        // card_elevation_circle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            holder.cardView.setOutlineSpotShadowColor(ContextCompat.getColor(context, textColorResId));
        } else {
            holder.cardView.setCardElevation(
                    (textColorResId == R.color.colorThird) ? 0f : context.getResources().getDimension(R.dimen.card_elevation_circle));
        }
    }

    public AdjustmentAdapter(@NonNull Context context, AdjustmentSelectionListener listener, List<Integer> appliedAdjustments) {
        this.context = context;
        this.listener = listener;
        // The item count comes from this array's length.
        titles = context.getResources().getStringArray(R.array.images_processing);
        this.appliedAdjustments = appliedAdjustments;
    }

    /**
     * Looks up the four child views once per inflated row so that binding and clicks reuse them.
     */
    public static class AdjustmentViewHolder extends RecyclerView.ViewHolder {

        public final ImageView iconView;
        public final TextView titleView;
        public final CardView cardView;
        public final View circleView;

        public AdjustmentViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.adjustment_image);
            titleView = itemView.findViewById(R.id.adjustment_title);
            cardView = itemView.findViewById(R.id.adjustment_card);
            circleView = itemView.findViewById(R.id.circle_change);
        }
    }

    public interface AdjustmentSelectionListener {

        /**
         * Receives the tapped row position, which the fragment treats as the adjustment type.
         */
        void onAdjustmentSelected(int type);
    }
}
