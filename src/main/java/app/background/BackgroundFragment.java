/*
 * Lists the images of one gallery bucket as a thumbnail grid and loads a tapped image as a full
 * bitmap into a target view. onCreateView queries MediaStore for the file paths and hands them to
 * ImageAdapter. A tap goes through ThumbClickListener to a BitmapLoader whose loader id is the
 * grid position. onLoadFinished applies the bitmap and calls ImageAdapter.update, which moves the
 * selection into static fields shared by every page. The loading flag blocks a new load until the
 * current one finishes.
 */
package app.background;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.helpers.BitmapLoader;
import app.adjustment.DoubleExposureFragment;
import app.adjustment.BrushImageView;

import com.brisatix.backgroundchanger.R;

import java.util.ArrayList;

public class BackgroundFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object> {

    /**
     * Shared by every BackgroundFragment page; together with selectedGroup it marks the one
     * highlighted item in the whole pager, and -1 means no selection.
     */
    public static int selectedPosition = -1;
    /**
     * Holds the pageIndex (adapter group) of the selected item, so a page with selectedGroup 2,
     * position 5 does not highlight item 5 on page 0.
     */
    public static int selectedGroup = -1;
    public String bucketName;
    public int pageIndex, mode;
    public ImageAdapter adapter;
    public ImageView imageTarget;
    /**
     * Set when a load starts and cleared in onLoadFinished, so taps during a load start no new
     * loader.
     */
    public boolean loading;

    public BackgroundFragment() {
    }

    public BackgroundFragment(ImageView imageTarget, String bucketName, int pageIndex, int mode) {
        this.imageTarget = imageTarget;
        this.bucketName = bucketName;
        this.pageIndex = pageIndex;
        this.mode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        View view = inflater.inflate(R.layout.background_fragment, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.list);
        // The span count is the numImg resource plus one, so a value of 3 gives four columns.
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), getResources().getInteger(R.integer.numImg) + 1));

        // The bucket name is bound through the selection argument rather than put into the SQL
        // string, so names with quotes need no escaping.
        String bucket = "bucket_display_name = ?";
        String[] args = new String[]{bucketName};

        // The projection has only the DATA column, so column 0 of each row is an image file path;
        // no sort order is given, so rows come in the provider's default order.
        Cursor cursor = requireContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA},
                bucket,
                args,
                null);
        ArrayList<String> bucketImages = new ArrayList<>();

        // moveToFirst is false for an empty result; the cursor is closed on both branches, and the
        // grid is simply empty.
        if ((cursor != null) && (cursor.moveToFirst())) {
            do {
                bucketImages.add(
                    cursor.getString(0));
            } while (cursor.moveToNext());

            cursor.close();
        }
        else if (cursor != null) cursor.close();

        // The page index becomes the adapter's group, which ties selection highlighting to this
        // page.
        adapter = new ImageAdapter(requireActivity(), pageIndex, bucketImages,
                (position, path) -> {
                    if (!loading) {
                        Bundle arg = new Bundle();
                        arg.putString("file_path", path);

                        // The loader id is the grid position, and onLoadFinished reads it back
                        // through loader.getId() to know which item to update; restartLoader
                        // replaces any earlier loader with that id, and forceLoad starts the load.
                        LoaderManager.getInstance(BackgroundFragment.this).restartLoader(position, arg, BackgroundFragment.this).forceLoad();
                        loading = true;
                    }
                });

        recyclerView.setAdapter(adapter);

        return view;
    }

    @NonNull
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // The path comes from the Bundle built in the click listener in onCreateView.
        return new BitmapLoader(requireContext(), args.getString("file_path"), false);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Object> loader) {

    }

    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
        if (data != null) {
            // A bitmap is applied only when exactly one position is pending; if more taps were
            // recorded in loadingPositions, the bitmap is recycled instead.
            if (adapter.loadingPositions.size() == 1) {
                // Mode 0 sets the image directly; any other mode treats the target as a BrushImageView
                // and also shows the bitmap in the double-exposure fragment found by its tag.
                if (mode == 0)
                    imageTarget.setImageBitmap((Bitmap) data);
                else {
                    ((BrushImageView) imageTarget).setSecondBitmap((Bitmap) data);
                    // The fragment is found by the tag that openToolFragment gives to a
                    // DoubleExposureFragment.
                    DoubleExposureFragment doubleExposureFragment = (DoubleExposureFragment) requireFragmentManager().findFragmentByTag("dZxTR");
                    Glide.with(doubleExposureFragment.requireActivity()).load((Bitmap) data).into(doubleExposureFragment.selectedImage);
                }
            } else
                ((Bitmap)data).recycle();
        }
        else
            Toast.makeText(requireContext(), getString(R.string.failed_download), Toast.LENGTH_LONG).show();

        boolean error = data == null;
        // A null result clears the selection through update, and the item's progress overlay is
        // removed either way.
        adapter.update(loader.getId(), error);

        loading = false;
    }

    public static class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public final ArrayList<String> paths;
        /**
         * Positions that show a progress overlay; ThumbClickListener adds them and update removes
         * them.
         */
        public final ArrayList<Integer> loadingPositions = new ArrayList<>();
        public final ItemClickListener listener;
        public final Context context;
        public int group;

        public ImageAdapter(Context context, int group, ArrayList<String> paths, ItemClickListener itemClickListener) {
            this.context = context;
            this.paths = paths;
            this.listener = itemClickListener;
            this.group = group;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(this.context).inflate(
                    R.layout.background_image_item, parent, false);
            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
            ImageViewHolder holder = (ImageViewHolder) h;

            Glide.with(context).load(paths.get(position)).into(holder.thumb);
            // A new listener is bound on each bind, so it always carries the position the holder
            // currently shows.
            holder.thumb.setOnClickListener(new ThumbClickListener(this, position, holder));

            if ((selectedPosition == position) && (selectedGroup == group)) {
                holder.itemView.findViewById(R.id.wrap_bg).setVisibility(View.VISIBLE);
            } else {
                holder.itemView.findViewById(R.id.wrap_bg).setVisibility(View.GONE);
            }

            // The overlay state is kept in loadingPositions rather than in the view, so a spinner
            // survives when a recycled holder is rebound during scrolling.
            boolean isLoading = loadingPositions.contains(position);
            View progressView = holder.itemView.findViewById(R.id.progress_bg);

            if (isLoading)
                progressView.setVisibility(View.VISIBLE);
            else
                progressView.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return paths.size();
        }

        public static class ImageViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumb;

            public ImageViewHolder(View view) {
                super(view);
                thumb = view.findViewById(R.id.image_item);
            }
        }

        /**
         * Takes the old selection before overwriting it so that its item can be redrawn without
         * the highlight.
         */
        private void update(int position, boolean error) {
            int previousPosition = selectedPosition;
            selectedGroup = error ? -1 : group;
            selectedPosition = error ? -1 : position;

            // a picked gallery image clears the selection of the background grid
            if (!error) {
                BackgroundGridFragment.selectedGroup = -1;
                BackgroundGridFragment.selectedIndex = -1;
            }

            // The Integer cast selects remove(Object): with loadingPositions [7] and position 7,
            // remove(7) as an int would look up index 7, while the cast removes the value 7.
            this.loadingPositions.remove((Integer) position);
            // Rebinds the loaded item so that its highlight and progress overlay reflect the new
            // state.
            this.notifyItemRangeChanged(position, 1, null);
            this.notifyItemChanged(previousPosition);
        }

        public interface ItemClickListener {
            void onItemClick(int position, String path);
        }
    }
}
