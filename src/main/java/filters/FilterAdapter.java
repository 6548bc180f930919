/*
 * Feeds a horizontal list of filter previews. Each row shows the held bitmap run through the
 * filter that AppUtils.createFilter builds for the row's position, with its label taken from the
 * filter_names array at the same index. The row count is that array's length. The chosen row is
 * kept in selectedPosition, which FilterClickListener updates before reporting the choice to the
 * SelectionListener.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import com.brisatix.backgroundchanger.R;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.wasabeef.glide.transformations.gpu.GPUFilterTransformation;

import java.util.Date;

public class FilterAdapter extends RecyclerView.Adapter {
    /**
     * Defaults to 0, so the unfiltered first row shows as selected until a tap changes it.
     */
    public int selectedPosition;
    public final SelectionListener listener;
    public final Context context;
    public final Bitmap bitmap;

    public interface SelectionListener {
        void onFilterSelected(int filterType);
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder {

        public ImageView preview;
        public TextView nameLabel;

        public FilterViewHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.filter_preview);
            nameLabel = itemView.findViewById(R.id.filter_name);
        }
    }

    public FilterAdapter(Context context, Bitmap bitmap, SelectionListener listener) {
        this.listener = listener;
        this.context = context;
        this.bitmap = bitmap;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.filter_sample, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FilterViewHolder holder = (FilterViewHolder) viewHolder;
        // A new listener is bound on each bind so that it captures the position this holder now
        // shows, since recycled holders move between positions.
        holder.itemView.setOnClickListener(new FilterClickListener(this, position, holder));

        // The selected row shows the wrap_bg highlight and hides its name; every other row does
        // the reverse. Each bind resets both views, so a recycled holder keeps no stale state.
        if (selectedPosition != position) {
            holder.itemView.findViewById(R.id.wrap_bg).setVisibility(View.GONE);
            holder.nameLabel.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.findViewById(R.id.wrap_bg).setVisibility(View.VISIBLE);
            holder.nameLabel.setVisibility(View.GONE);
        }

        RequestBuilder<Bitmap> requestBuilder = Glide.with(context).asBitmap();
        requestBuilder = requestBuilder.load(bitmap);
        // the current time as signature keeps the preview from being served from cache
        RequestBuilder<Bitmap> signedBuilder = requestBuilder.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .signature(new ObjectKey(new Date().getTime()));

        GPUImageFilter filter = AppUtils.createFilter(position);      // filter belonging to the item's position
        GPUFilterTransformation transformation = new GPUFilterTransformation(filter);

        // The GPU filter runs inside Glide's load on the preview bitmap, so each row's preview is
        // filtered apart from the editor's image.
        signedBuilder.apply(new RequestOptions().transform(transformation)).into(holder.preview);
        holder.nameLabel.setText(context.getResources().getStringArray(R.array.filter_names)[position]);
    }

    @Override
    public int getItemCount() {
        // Read from resources on every call; adding a name here without a matching createFilter
        // case gives that row the unfiltered default.
        return context.getResources().getStringArray(R.array.filter_names).length;
    }

}
