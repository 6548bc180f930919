/*
 * Shows one category of background images in a grid and applies the chosen image. A list loader
 * parses the category's entries from the JSON text into ImageInfo items, marking entries found in
 * the local path map as already downloaded, and the adapter shows their thumbnails. Tapping an
 * item restarts a BitmapLoader whose id is the item's position; it downloads, scales and saves the
 * image, or decodes the saved file. When it finishes, the bitmap goes to the editor view or to the
 * double-exposure layer, depending on target. Selection lives in static fields shared by every
 * grid instance, so at most one item across all categories is marked.
 */
package app.background;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.adjustment.BrushImageView;
import app.adjustment.DoubleExposureFragment;
import filters.AppUtils;
import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.database.ImagesContent;
import com.brisatix.backgroundchanger.editor.Editor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundGridFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object> {
    /**
     * Loader id for the list parse; it is negative so it cannot clash with item loaders, whose ids
     * are adapter positions starting at 0.
     */
    private static final int FETCH_IMAGE_LIST = -1;

    /**
     * Maps a JSON image id to the path of a copy already saved on the device; the pager hands the
     * same map to every grid page.
     */
    public Map<Integer, String> downloadedPaths;
    /**
     * Index into the JSON "root" array that picks this page's category; it also becomes the
     * adapter's group.
     */
    public int rootIndex;
    public String jsonData;
    public RecyclerView recyclerView;
    /**
     * 0 sends a loaded bitmap to the editor view; any other value sends it to the double-exposure
     * layer.
     */
    public int target;

    /**
     * Position and group of the selected image, kept static so every grid sees the same selection;
     * -1 means nothing is selected.
     */
    public static int selectedIndex = -1;
    public static int selectedGroup = -1;

    public ImageAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.background_fragment, container, false);

        recyclerView = result.findViewById(R.id.list);

        // The column count comes from a resource, so it can differ between screen configurations.
        GridLayoutManager glm = new GridLayoutManager(requireContext(), getResources().getInteger(R.integer.num_items_row_changer));
        recyclerView.setLayoutManager(glm);

        // These loaders do not override onStartLoading, so forceLoad is what starts the background
        // work.
        LoaderManager.getInstance(this).initLoader(BackgroundGridFragment.FETCH_IMAGE_LIST, null, this).forceLoad();

        return result;
    }

    /**
     * A fragment recreated through this constructor has null map and JSON fields and a category
     * index of 0 until they are assigned.
     */
    public BackgroundGridFragment() {
    }

    public BackgroundGridFragment(Map<Integer, String>  localDownloads, int group, String json, int target) {
        downloadedPaths = localDownloads;
        rootIndex = group;
        jsonData = json;
        this.target = target;
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Every id other than -1 is an adapter position, with the tapped ImageInfo passed in args
        // under "image_inf".
        if(id == BackgroundGridFragment.FETCH_IMAGE_LIST)
            return new ImageListLoader(requireContext(), downloadedPaths, rootIndex, jsonData);
        else
            return new BitmapLoader(requireContext(), (ImageInfo)args.getSerializable("image_inf"));
    }

    @Override
    public void onLoadFinished(Loader<Object> l, Object data) {
        if(l.getId() == BackgroundGridFragment.FETCH_IMAGE_LIST) {
            adapter = new ImageAdapter(requireActivity().getApplicationContext(), rootIndex, (ArrayList<ImageInfo>)data, new ImageAdapter.OnImageClickListener() {
                @Override
                public void onClick(ImageInfo info, int position) {
                    Bundle args = new Bundle();
                    args.putSerializable("image_inf", info);
                    // restartLoader with the position as id drops any earlier loader for that
                    // item, so tapping the item again starts a new load.
                    LoaderManager.getInstance(BackgroundGridFragment.this).restartLoader(position, args, BackgroundGridFragment.this).forceLoad();
                }
            });
            recyclerView.setAdapter(adapter);
        }
        else {
            if(data != null) {
                // A bitmap is applied only when its load is the sole one in progress. For example,
                // if A and B are tapped together, A finishes while both are listed and is
                // recycled; B then finishes alone and is applied.
                if(adapter.downloading.size() == 1) {
                    if(target == 0)
                        ((Editor)requireActivity().findViewById(R.id.processingView)).setImageBitmap((Bitmap) data);
                    else {
                        BrushImageView brushImageView = AppUtils.getAdjustmentLayer(requireActivity());

                        brushImageView.setSecondBitmap((Bitmap) data);

                        // The double-exposure fragment is found by its tag, and its preview image
                        // is refreshed with the same bitmap.
                        DoubleExposureFragment fragment = (DoubleExposureFragment) requireFragmentManager().findFragmentByTag("dZxTR");
                        Glide.with(fragment.requireActivity()).load((Bitmap) data).into(fragment.selectedImage);
                    }
                }
                else {
                    ((Bitmap) data).recycle();
                }
            }
            else
                Toast.makeText(requireContext().getApplicationContext(), getString(R.string.failed_download), Toast.LENGTH_LONG).show();

            // A failed load clears the selection; a successful one marks this position in this
            // group.
            adapter.setSelection(l.getId(), data == null);

            // The cast to Integer makes remove() drop the position by value instead of removing
            // the element at that index.
            adapter.downloading.remove((Integer)l.getId());
            // Rebinding the row hides its progress overlay and shows or hides its selection mark.
            adapter.notifyItemRangeChanged(l.getId(), 1, null);
        }
        // Destroying the finished loader lets a later request with the same id build a fresh
        // loader.
        LoaderManager.getInstance(this).destroyLoader(l.getId());
    }

    @Override
    public void onLoaderReset(Loader<Object> l) {

    }

    /**
     * Builds the item list for one category from the JSON text on a background thread.
     */
    public static class ImageListLoader extends AsyncTaskLoader<Object> {
        public final Map<Integer, String> localPaths;
        public final String jsonData;
        public final int rootIndex;

        public ImageListLoader(Context c, Map<Integer, String> int_filename_map, int index, String json) {
            super(c);
            localPaths = int_filename_map;
            rootIndex = index;
            jsonData = json;
        }

        @Override
        public Object loadInBackground() {
            ArrayList<ImageInfo> image_lists = new ArrayList<>();

            try {
                JSONObject obj = new JSONObject(jsonData);

                JSONArray j_root = obj.getJSONArray("root");
                // Expects root to be an array of objects, each holding an images array whose
                // entries carry idJson, webFormat and hdFormat; rootIndex must be a valid index
                // into root.
                JSONArray images = j_root.getJSONObject(rootIndex).getJSONArray("images");

                for (int i = 0; i < images.length(); i++) {
                    JSONObject image_info = images.getJSONObject(i);

                    // Saved items use their local path both as the thumbnail and as the full
                    // image; other items show webFormat as the thumbnail and keep hdFormat as the
                    // address to download.
                    if (localPaths.containsKey(image_info.getInt("idJson")))
                        image_lists.add(new ImageInfo(image_info.getInt("idJson"),
                                localPaths.get(image_info.getInt("idJson")), true,
                                localPaths.get(image_info.getInt("idJson"))));
                    else
                        image_lists.add(new ImageInfo(image_info.getInt("idJson"),
                                image_info.getString("webFormat"), false,
                                image_info.getString("hdFormat")));
                }
            } catch (JSONException e) {
                // On malformed JSON, the items parsed before the error are still returned, which
                // may be an empty list.
                e.printStackTrace();
            }

            return image_lists;
        }
    }

    /**
     * Produces the full-size bitmap for one item, downloading and saving it on the first load, and
     * delivers null when the download or decode fails.
     */
    public static class BitmapLoader extends AsyncTaskLoader<Object>{
        public final ImageInfo info;
        public BitmapLoader(Context c, ImageInfo info) {
            super(c);
            this.info = info;
        }

        @Override
        public Object loadInBackground() {
            Bitmap temp = null;
            Bitmap result = null;
            Canvas cc = new Canvas();

            if(!info.downloaded) {
                try {
                    URL url = new URL(info.webUrl);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.connect();
                    BufferedInputStream input = new BufferedInputStream(
                            url.openStream(), 8192);

                    ByteArrayOutputStream output = new ByteArrayOutputStream();

                    byte[] data = new byte[2048];

                    int count;
                    // The whole response is buffered in memory in 2048-byte chunks before it is
                    // decoded.
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    byte[] imageData = output.toByteArray();

                    temp = BitmapFactory.decodeByteArray(imageData, 0,
                            imageData.length);

                    output.flush();
                    output.close();
                    input.close();
                    urlConnection.disconnect();

                } catch (IOException e) {
                    // A failed download leaves temp null, so nothing is saved and the loader
                    // returns null.
                    e.printStackTrace();
                }

                if (temp != null) {
                    // Pixel count in millions; larger images are scaled down to about 1 megapixel
                    float ratio = (temp.getWidth()/1000.f) * (temp.getHeight()/1000.f);

                    // Example: 2000x1500 gives a ratio of 3.0; dividing each side by sqrt(3),
                    // about 1.732, yields roughly 1154x866, near 1 megapixel. 1300x1000 gives
                    // exactly 1.3 and keeps its full size.
                    if (ratio > 1.3f) {
                        double newHeight = temp.getHeight() / Math.sqrt(ratio);
                        double newWidth = temp.getWidth() / Math.sqrt(ratio);

                        Matrix scaleMatrix = new Matrix();
                        scaleMatrix.setScale((float) (1.0 / Math.sqrt(ratio)), (float) (1.0 / Math.sqrt(ratio)));
                        // Both sides are truncated to int, and the matrix uses the same factor, so
                        // the scaled drawing fills the new bitmap.
                        result = Bitmap.createBitmap((int) newWidth, (int) newHeight, Bitmap.Config.ARGB_8888);
                        cc.setBitmap(result);
                        Paint ps = new Paint(Paint.ANTI_ALIAS_FLAG);
                        ps.setFilterBitmap(true);
                        cc.drawBitmap(temp, scaleMatrix, ps);
                    } else {
                        // Smaller images are still copied into a new ARGB_8888 bitmap, so the
                        // result has that config however the decoder stored the pixels.
                        result = Bitmap.createBitmap(temp.getWidth(), temp.getHeight(), Bitmap.Config.ARGB_8888);
                        cc.setBitmap(result);
                        cc.drawBitmap(temp, 0, 0, null);
                    }
                    // temp is not needed after drawing; recycling it frees its pixel memory right
                    // away.
                    temp.recycle();

                    // The file name is built from the current time, formatted with the device
                    // locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmSSS", getContext().getResources().getConfiguration().locale);
                    String currentDateAndTime = sdf.format(new Date());

                    File temporeryDestination = new File(getContext().getExternalFilesDir("Downloads") + File.separator, "Backgrounds");

                    // When external storage is not mounted, the scaled bitmap is still returned,
                    // but it is not saved and the item stays marked as not downloaded.
                    if (AppUtils.isExternalStorageMounted()) {
                        if (!temporeryDestination.exists()) {
                            // mkdir creates only the last directory; its parent comes from
                            // getExternalFilesDir.
                            if (temporeryDestination.mkdir()) {
                                Log.v("TAG", "Creating new directory successfully (file/downloads/backgrounds)");
                            }
                        }

                        File outputImage = new File(temporeryDestination + File.separator, currentDateAndTime + ".brisatix");

                        try {
                            // createNewFile returns false when a file of that name already exists;
                            // then nothing is written and the item stays not downloaded, though
                            // the bitmap is still returned.
                            if (outputImage.createNewFile()) {
                                FileOutputStream out = new FileOutputStream(outputImage);

                                // PNG is lossless, so the quality value of 70 does not change the
                                // output.
                                result.compress(Bitmap.CompressFormat.PNG, 70, out);
                                out.flush();
                                out.close();

                                ContentValues cv = new ContentValues();
                                cv.put("img_name", outputImage.getName());
                                cv.put("img_date", 0);
                                cv.put("img_type", 2);
                                cv.put("img_id_json", info.idJson);
                                cv.put("img_path", outputImage.getAbsolutePath());

                                // Registers the saved file with the images content provider and
                                // notifies observers of the new row when the insert returns a URI.
                                Uri outputUri = getContext().getContentResolver().insert(ImagesContent.CONTENT_URI, cv);
                                if (outputUri != null) {
                                    getContext().getContentResolver().notifyChange(outputUri, null);
                                }

                                // Marks this ImageInfo as saved, so a later load of the same
                                // object decodes the file instead of downloading it again.
                                info.localPath = outputImage.getAbsolutePath();
                                info.downloaded = true;
                            }
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else {
                // A missing or undecodable file gives a null temp here, and the loader delivers null.
                temp = BitmapFactory.decodeFile(info.localPath);
                if (temp == null) return null;
                // This copy matches the download branch, so both paths return an ARGB_8888 bitmap.
                result = Bitmap.createBitmap(temp.getWidth(), temp.getHeight(), Bitmap.Config.ARGB_8888);
                cc.setBitmap(result);
                cc.drawBitmap(temp, 0f, 0f, null);
                temp.recycle();
            }

            return result;
        }
    }

    public static class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        public final Context context;
        public final ArrayList<ImageInfo> items;
        public final OnImageClickListener listener;
        /**
         * Positions whose load is in progress; ImageClickListener adds to it, onLoadFinished
         * removes from it, and its size decides whether a finished bitmap is applied.
         */
        public final ArrayList<Integer> downloading = new ArrayList<>();
        /**
         * The category index, compared with the static selectedGroup because positions repeat
         * across categories.
         */
        public final int group;

        public ImageAdapter(Context context, int group, ArrayList<ImageInfo> items, OnImageClickListener listener) {
            this.context = context;
            this.items = items;
            this.listener = listener;
            this.group = group;
        }

        public interface OnImageClickListener {
            void onClick(ImageInfo info, int position);
        }

        public static class ImageViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public ProgressBar progressBar;

            public ImageViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image_item);
                progressBar = itemView.findViewById(R.id.download_progress_bar);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View imageItem = LayoutInflater.from(context).inflate(R.layout.background_image_item, parent, false);
            return new ImageViewHolder(imageItem);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;

            // localPath is either a thumbnail address or a saved file path, and Glide loads either
            // one.
            Glide.with(context).load(items.get(position).localPath).into(imageViewHolder.image);

            // Each bind creates a new listener that captures the current position and holder.
            imageViewHolder.image.setOnClickListener(new ImageClickListener(this, position, imageViewHolder));

            // Both position and group must match; position 3 in another category must not show
            // this grid's mark.
            if (selectedIndex == position && selectedGroup == group)
                imageViewHolder.itemView.findViewById(R.id.wrap_bg).setVisibility(View.VISIBLE);
            else
                imageViewHolder.itemView.findViewById(R.id.wrap_bg).setVisibility(View.GONE);

            if (downloading.contains(position))
                imageViewHolder.itemView.findViewById(R.id.progress_bg).setVisibility(View.VISIBLE);
            else
                imageViewHolder.itemView.findViewById(R.id.progress_bg).setVisibility(View.GONE);
        }

        /**
         * Called after each item load. On success it makes this grid the owner of the selection
         * and clears BackgroundFragment's selection fields.
         */
        public void setSelection(int newSelection, boolean hasFailed) {
            int oldSelection = selectedIndex;

            if(!hasFailed) {
                selectedIndex = newSelection;
                selectedGroup = group;
                BackgroundFragment.selectedPosition = -1;
                BackgroundFragment.selectedGroup = -1;
            }
            else {
                selectedIndex = -1;
                selectedGroup = -1;
            }

            // Only the previously selected row is refreshed here; the caller refreshes the new row
            // with notifyItemRangeChanged.
            notifyItemChanged(oldSelection);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Serializable so it can be passed in the loader's Bundle; for downloaded items, webUrl holds
     * the local path.
     */
    public static class ImageInfo implements Serializable {
        public final String webUrl;
        public final int idJson;
        public boolean downloaded;
        public String localPath;

        public ImageInfo(int jsonID, String localPath, boolean downloaded, String webUrl) {
            this.idJson = jsonID;
            this.localPath = localPath;
            this.webUrl = webUrl;
            this.downloaded = downloaded;
        }
    }
}
