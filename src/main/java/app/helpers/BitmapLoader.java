/*
 * Decodes only the image's bounds first, then picks either a scaled-down or a full-size Glide
 * request with both caches skipped. It waits for that request on the loader's background thread
 * and returns a new ARGB_8888 bitmap drawn from the result, or null when the load throws.
 */
package app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import androidx.loader.content.AsyncTaskLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;

import java.util.concurrent.ExecutionException;

/**
 * Loads the image at the given path as an ARGB_8888 copy; images above
 * 1.3 megapixels are requested at about one megapixel.
 **/

public class BitmapLoader extends AsyncTaskLoader<Object> {

    public final String path;

    public BitmapLoader(Context context, String path, boolean reFeed) {
        super(context);
        this.path = path;
    }


    @Override
    public Object loadInBackground() {
        Bitmap ret = null;
        Bitmap out = null;
        BitmapFactory.Options options;
        int reqWidth;
        int reqHeight;
        try {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // size in megapixels
            float curSize = ((float) options.outWidth / 1000) * ((float) options.outHeight / 1000);
            FutureTarget<Bitmap> ftr;
            // Example: a 4000x3000 image gives 12, so scalar is about 3.464 and the request is
            // 1154x866, close to 1,000,000 pixels.
            if (curSize > 1.3f) {
                double scalar = Math.sqrt(curSize);
                reqHeight = (int) (options.outHeight / scalar);
                reqWidth = (int) (options.outWidth / scalar);
                RequestBuilder<Bitmap> builder = Glide.with(getContext()).asBitmap();
                builder.load(path);
                ftr = builder.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                        .override(reqWidth, reqHeight).submit();

            } else {
                RequestBuilder<Bitmap> builder = Glide.with(getContext()).asBitmap();
                builder.load(path);
                ftr = builder.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).submit();
            }
            // get() blocks until Glide finishes, which is why this runs in loadInBackground. An
            // ExecutionException or InterruptedException leaves out as null.
            ret = ftr.get();
            // Drawing onto a new bitmap lets the decoded one be recycled right afterwards, while
            // the caller receives a separate ARGB_8888 copy.
            out = Bitmap.createBitmap(ret.getWidth(),
                    ret.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.drawBitmap(ret, 0, 0, null);
            if (!ret.isRecycled()) ret.recycle();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Covers the case where a step after get() throws, so the decoded bitmap is still
            // recycled.
            if (ret != null && !ret.isRecycled()) ret.recycle();
        }
        return out;
    }
}
