package app.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import filters.AppUtils;

import com.brisatix.backgroundchanger.database.ImagesContent;
import com.brisatix.backgroundchanger.editor.Editor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves the given bitmap, or else the editor's composed layers, as a PNG in the
 * public pictures folder, records it in the images table and returns its path.
 **/

public class SaveImageTask extends AsyncTaskLoader<Object> {

    /**
     * Static, so the editor set by one task is reused by later tasks built with a bitmap, and it
     * keeps the Editor reachable after the task ends.
     * onReset clears it when the loader is destroyed, so it is not kept past the editor's screen.
     */
    public static Editor editor;
    public Bitmap bitmap;

    public SaveImageTask(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    public SaveImageTask(Context context, Editor editor) {
        super(context);
        SaveImageTask.editor = editor;
    }

    @Override
    public Object loadInBackground() {
        // Returned unchanged when storage is not mounted. A path is still returned if the file
        // already existed or the write failed, even though nothing was saved.
        String path = "BUSY_Storage";
        if (bitmap == null) {
            Editor editor = SaveImageTask.editor;
            Context context = getContext();

            if (AppUtils.isExternalStorageMounted()) {
                // Milliseconds in the name make clashes unlikely; createNewFile returns false on a
                // clash, and then nothing is written.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", editor
                        .getResources().getConfiguration().locale).format(new Date());

                File picDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator
                        , "Framely");

                // mkdir creates one level only; the Works folder below depends on this one
                // existing.
                if (!picDir.exists() && picDir.mkdir()) {
                    Log.v("Constraints", "Creating new directory successfully (Framely)");
                }

                File dir = new File(new StringBuilder().append(picDir).append(File.separator).toString()
                        , "Works");

                if (!dir.exists() && dir.mkdir()) {
                    Log.v("Constraints", "Creating new directory Work successfully");
                }

                File createThis = new File(new StringBuilder().append(dir).append(File.separator).toString()
                        , "Framely_" + timeStamp + ".png");

                path = createThis.getAbsoluteFile().getAbsolutePath();

                try {
                    // Layers are drawn onto a copy of backgroundBitmap, so its content stays
                    // underneath them.
                    if (editor.backgroundBitmap != null && createThis.createNewFile()) {
                        Bitmap composed = editor.backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        Canvas canvas = new Canvas(composed);
                        Matrix matrix = new Matrix();
                        // Inverting the view matrix maps layer positions from screen back to image
                        // coordinates.
                        editor.getImageMatrix().invert(matrix);
                        // draw each layer in order, mapped back from view to image coordinates
                        for (int i = 0; i < editor.imageLayers.size(); i++) {
                            // setConcat overwrites each layer's own matrix, so running the save
                            // twice would map the layers back twice; it is put back after the draw.
                            Matrix own = new Matrix(editor.imageLayers.get(editor.layerRefs.get(i).layerIndex).transform);
                            editor.imageLayers.get(editor.layerRefs.get(i).layerIndex).transform
                                    .setConcat(matrix, editor.imageLayers.get(editor.layerRefs.get(i).layerIndex).transform);
                            // Iterates by imageLayers.size() but indexes through layerRefs, so both
                            // must hold the same number of entries.
                            canvas.drawBitmap(editor.imageLayers.get(editor.layerRefs.get(i).layerIndex.intValue()).bitmap,
                                    editor.imageLayers.get(editor.layerRefs.get(i).layerIndex.intValue()).transform,
                                    editor.linePaint);
                            editor.imageLayers.get(editor.layerRefs.get(i).layerIndex).transform.set(own);
                        }
                        FileOutputStream fos = new FileOutputStream(createThis);
                        try {
                            // PNG ignores the quality value of 100.
                            composed.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }

                        ContentValues v = new ContentValues();
                        v.put("img_name", createThis.getName());
                        // img_date is always written as 0.
                        v.put("img_date", 0);
                        // Type 3 is the value GalleryFragment queries for.
                        v.put("img_type", 3);
                        v.put("img_path", createThis.getAbsolutePath());
                        v.put("img_id_json", 0);

                        Uri uri = context.getContentResolver().insert(ImagesContent.CONTENT_URI, v);

                        AppUtils.scanFile(editor.getContext(), createThis);

                        if (uri != null) {
                            context.getContentResolver().notifyChange(uri, null);
                        }

                        // Only the copy is recycled after saving, so the editor can draw its
                        // backgroundBitmap again.
                        composed.recycle();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.v("Constraints", "BUSY Storage");
            }

        } else {
            Context context = getContext();

            if (AppUtils.isExternalStorageMounted()) {
                // Seconds before the milliseconds, as in the editor branch, so two saves in the
                // same minute get different names and the second does not find the first's file.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", context
                        .getResources().getConfiguration().locale).format(new Date());

                File picDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator
                        , "Framely");

                if (!picDir.exists() && picDir.mkdir()) {
                    Log.v("Constraints", "Creating new directory successfully (Framely)");
                }

                File dir = new File(new StringBuilder().append(picDir).append(File.separator).toString()
                        , "Works");

                if (!dir.exists() && dir.mkdir()) {
                    Log.v("Constraints", "Creating new directory Work successfully");
                }

                File createThis = new File(new StringBuilder().append(dir).append(File.separator).toString()
                        , "Framely_" + timeStamp + ".PNG");

                path = createThis.getAbsoluteFile().getAbsolutePath();

                try {
                    if (bitmap != null && createThis.createNewFile()) {
                        FileOutputStream fos = new FileOutputStream(createThis);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }

                        ContentValues v = new ContentValues();
                        v.put("img_name", createThis.getName());
                        v.put("img_date", 0);
                        v.put("img_type", 3);
                        v.put("img_path", createThis.getAbsolutePath());
                        v.put("img_id_json", 0);

                        Uri uri = context.getContentResolver().insert(ImagesContent.CONTENT_URI, v);

                        AppUtils.scanFile(getContext(), createThis);

                        if (uri != null) {
                            context.getContentResolver().notifyChange(uri, null);
                        }

                        // The caller's bitmap is recycled, so it must not be used after the save.
                        bitmap.recycle();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.v("Constraints", "Busy Storage");
            }
        }

        return path;
    }

    @Override
    protected void onReset() {
        super.onReset();
        SaveImageTask.editor = null;
    }

}
