/*
 * Loads the bitmaps for one template item on a loader background thread and returns them as a
 * List<Bitmap> in the same order as the item's entries. Entries of kind PERSON reuse the
 * placeholder given to the constructor. Every other entry is read from its file path through
 * Glide, downscaled to about one megapixel when it is larger, and copied into a new ARGB_8888
 * bitmap through the shared canvas. A Glide failure or an interruption during any load makes the
 * whole call return null instead of a partial list.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import app.template.TemplateCategory;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class TemplateLoader extends AsyncTaskLoader<Object> {

    public final TemplateCategory.TemplateItem source;
    /**
     * Reused for every copy in loadInBackground; setBitmap points it at each new result bitmap in
     * turn.
     */
    public final Canvas canvas = new Canvas();
    public final Bitmap placeholder;

    public TemplateLoader(Context context, TemplateCategory.TemplateItem templateItem, Bitmap placeholder) {
        super(context);

        source = templateItem;
        this.placeholder = placeholder;
    }

    @Override
    public Object loadInBackground() {
        List<Bitmap> list = new ArrayList<>();

        for (int i = 0; i < source.items.size(); i++) {
            Bitmap bitmap;

            if (source.items.get(i).type == TemplateCategory.TemplateItem.ItemKind.PERSON) {
                // The same placeholder instance is added for every PERSON entry, so the list can
                // hold it several times.
                bitmap = placeholder;

                list.add(bitmap);
            } else {
                File file = new File(source.items.get(i).path);

                float width;
                float height;
                int resultWidth;
                int resultHeight;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the image dimensions are read into outWidth and outHeight; no pixels are
                // decoded.
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                // Dimensions in thousands of pixels, so width * height is the image size in
                // megapixels.
                width = options.outWidth / 1000.0f;
                height = options.outHeight / 1000.0f;

                try {
                    if (width * height > 1.25f) {
                        // Both sides are divided by the square root of the megapixel count to aim
                        // at about one megapixel: 2000x1500 gives 3.0, root about 1.732, so
                        // 1154x866.
                        resultHeight = (int) (options.outHeight / Math.sqrt(width * height));
                        resultWidth = (int) (options.outWidth / Math.sqrt(width * height));
                        bitmap = Glide.with(getContext())
                                .asBitmap()
                                .load(file.getAbsoluteFile()).diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .override(resultWidth, resultHeight)
                                .submit().get();
                    } else {
                        // At or below 1.25 megapixels the image is loaded at Glide's default size.
                        // Both branches skip Glide's disk and memory caches and block on get()
                        // until the bitmap is ready.
                        bitmap = Glide.with(getContext())
                                .asBitmap()
                                .load(file.getAbsoluteFile()).diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .submit().get();
                    }

                    // Создание прозрачного Bitmap
                    Bitmap resultBitmap = Bitmap.createBitmap(
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            Bitmap.Config.ARGB_8888
                    );
                    // The copy is drawn through the shared canvas, so the list only ever holds
                    // bitmaps created here, never Glide's own instance.
                    canvas.setBitmap(resultBitmap);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    // Освобождение памяти под уже ненужный Bitmap
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    bitmap = resultBitmap;

                    list.add(bitmap);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    // One failed entry discards every bitmap decoded so far.
                    return null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            Log.v("Template","Item is added Successfully");
            Log.v("Template","bitmapWidth =" + list.get(list.size()-1).getWidth());
            Log.v("Template","bitmapHeight =" + list.get(list.size()-1).getHeight());
        }
        Log.v("TemplateProcessing","list.size() = " + list.size());

        // Некая пауза
        try {
            // The result is held back 1.3 seconds after all entries load; an interrupt only cuts
            // the pause short and the list is still returned.
            Thread.sleep(1300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return list;
    }
}
