/*
 * Runs one mask operation on a background loader thread, chosen by the loader id, and writes the
 * result into bitmaps handed over by the caller; it always returns null. Id 8 redraws the cached
 * mask of the current stroke's layer plus that layer's erase strokes. Id 0 seeds GrabCut from the
 * existing mask, and id 1 refines it with the user's strokes as fixed foreground and background
 * hints. Id 2 inpaints the masked area of the source into the overlay. GrabCut runs at half
 * resolution, its masks are stored in the shared LruCache that id 8 reads back, and ids 8 and 1
 * end with drawOverlay.
 */
package app.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.LruCache;

import androidx.loader.content.AsyncTaskLoader;

import com.brisatix.backgroundchanger.eraser.EraserView;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

public class EraserProcessor extends AsyncTaskLoader<Object> {

    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path strokePath = new Path();
    public final Canvas canvas = new Canvas();
    /**
     * Mask bitmap read as input by ids 0, 1 and 2 and overwritten with each result; the caller
     * keeps the same reference and sees the changes.
     */
    public final Bitmap bitmap;
    /**
     * Receives the inpainted image in id 2 and is drawn into the mask by drawOverlay.
     */
    public final Bitmap overlayBitmap;
    public final Bitmap sourceBitmap;

    /**
     * Shared with the caller; id 1 can remove an entry. Ids 8 and 1 read indices 0 through
     * EraserView.getPosition(), so that position must be a valid index.
     */
    public List<EraserView.Stroke> strokes;
    public boolean applyMask;
    public boolean dropFirstStroke;
    public LruCache<Integer, Mat> matCache;

    static {
        // Loads the OpenCV native library once, at class initialisation, before any Mat is
        // created.
        System.loadLibrary("opencv_java3");
    }

    public EraserProcessor(Context context, Bitmap bitmap, Bitmap source,
                           Bitmap overlayBitmap, List<EraserView.Stroke> strokes,
                           boolean applyMask, boolean dropFirstStroke, LruCache<Integer, Mat> matCache) {
        // Only this constructor sets strokes, flags and cache; the four-argument one leaves them
        // null or false, so ids 8, 1 and the cache write in id 0 depend on this one.
        this(context, bitmap, source, overlayBitmap);
        // Assignments
        this.strokes = strokes;
        this.applyMask = applyMask;
        this.dropFirstStroke = dropFirstStroke;
        this.matCache = matCache;
    }

    public EraserProcessor(Context context, Bitmap bitmap, Bitmap source,
                           Bitmap overlayBitmap) {
        super(context);
        this.bitmap = bitmap;
        this.sourceBitmap = source;
        this.overlayBitmap = overlayBitmap;
    }

    @Override
    public Object loadInBackground() {

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        if (getId() == 8) {

            canvas.setBitmap(bitmap);
            // Starts from a fully transparent bitmap so nothing of the previous mask remains.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // Uses the cached mask for the current stroke's layer. A layerIndex of -1 means no
            // cached mask, and only the strokes are drawn.
            // A mask the cache has already dropped is drawn the same way.
            int selectedLayer = strokes.get(EraserView.getPosition()).layerIndex;
            if (selectedLayer != -1 && matCache.get(selectedLayer) != null) {
                Mat matResult = matCache.get(selectedLayer);
                Mat mask = new Mat();
                Imgproc.resize(matResult, mask, new Size(bitmap.getWidth(), bitmap.getHeight()));
                // A solid colour Mat of the mask's size; copyTo keeps it only where the resized
                // mask is nonzero, and the freshly allocated result starts at zero, so the rest
                // stays transparent.
                Mat maskColor = new Mat(mask.rows(), mask.cols(), CvType.CV_8UC4, new Scalar(14.0, 126.0, 251.0, 255.0));
                Mat result = new Mat();
                maskColor.copyTo(result, mask);
                Utils.matToBitmap(result, this.bitmap);

                mask.release();
                maskColor.release();
                result.release();
            }

            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setColor(EraserView.SHADE_COLOR);

            PorterDuffXfermode xfermodeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            // Replays strokes up to the current position, but only erase-layer strokes of the
            // selected layer: mode 0 clears pixels, any other mode paints SHADE_COLOR.
            for (int i = 0; i <= EraserView.getPosition(); i++) {
                EraserView.Stroke stroke = strokes.get(i);

                if (stroke.isEraseLayer && selectedLayer == stroke.layerIndex) {
                    strokePaint.setStrokeWidth(stroke.strokeWidth);
                    if (stroke.mode == 0) {
                        strokePaint.setXfermode(xfermodeClear);
                    } else {
                        strokePaint.setXfermode(null);
                    }
                    canvas.drawPath(stroke.path, strokePaint);
                }
            }
        } else {
            Mat clone = new Mat();
            Matrix matrix = new Matrix();
            Mat mask = new Mat();
            Mat newMask;

            if (getId() == 2) {
                strokePaint.setColor(Color.WHITE);

                Mat resultImage = new Mat();
                Utils.bitmapToMat(this.bitmap, mask);
                Imgproc.cvtColor(mask, mask, Imgproc.COLOR_BGRA2GRAY);
                Utils.bitmapToMat(sourceBitmap, clone);
                Imgproc.cvtColor(clone, clone, Imgproc.COLOR_BGRA2BGR);
                // Nonzero mask pixels mark the area to fill; Telea inpainting with a 2.5-pixel
                // radius rebuilds it from the surrounding source, and the 3-channel result
                // replaces the mask bitmap's pixels.
                Photo.inpaint(clone, mask, resultImage, 2.5, Photo.INPAINT_TELEA);
                clone.release();
                mask.release();
                Utils.matToBitmap(resultImage, this.bitmap);
                resultImage.release();

                canvas.setBitmap(overlayBitmap);
                canvas.drawBitmap(sourceBitmap, new Matrix(), strokePaint);
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                // SRC_IN keeps the inpainted image only where the overlay already has alpha.
                canvas.drawBitmap(this.bitmap, matrix, strokePaint);
                canvas.setBitmap(this.bitmap);
                // The mask bitmap is cleared once its contents are in the overlay; this id returns
                // before drawOverlay.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                return null;
            }

            Mat fgModel = new Mat();
            Mat bgModel = new Mat();
            Rect rectangle = new Rect();
            Mat img = new Mat();

            // Half size in both directions: a 1200x800 bitmap gives a 600x400 image and mask, a
            // quarter of the pixels.
            int width = (int) (this.bitmap.getWidth() / 2.0f);
            int height = (int) (this.bitmap.getHeight() / 2.0f);

            Utils.bitmapToMat(this.sourceBitmap, clone);
            Imgproc.resize(clone, clone, new Size(width, height), 0.0, 0.0, Imgproc.INTER_LINEAR);
            Imgproc.cvtColor(clone, img, Imgproc.COLOR_BGRA2BGR);
            clone.release();

            if (getId() == 0) {
                Utils.bitmapToMat(this.bitmap, mask);
                Imgproc.cvtColor(mask, mask, Imgproc.COLOR_BGRA2GRAY);
                Imgproc.resize(mask, mask, new Size(width, height), 0.0, 0.0, Imgproc.INTER_LINEAR);
                Imgproc.threshold(mask, mask, 0.0, 1.0, Imgproc.THRESH_BINARY);
                Scalar probableOffset = new Scalar(2.0);
                // Thresholding made every pixel 0 or 1; adding 2 turns them into GrabCut labels 2
                // (probable background) and 3 (probable foreground).
                Core.add(mask, probableOffset, mask);

                runGrabCut(img, mask, bgModel, fgModel, rectangle, 2);

                Scalar probableForeground = new Scalar(3.0);
                // Only pixels still labelled probable foreground after two iterations become 255;
                // every other label becomes 0.
                Core.compare(mask, probableForeground, mask, Core.CMP_EQ);
                Imgproc.resize(mask, mask, new Size(this.bitmap.getWidth(), this.bitmap.getHeight()), 0.0, 0.0, Imgproc.INTER_LINEAR);
                img.release();

                newMask = new Mat(mask.rows(), mask.cols(), CvType.CV_8UC4, new Scalar(14.0, 126.0, 251.0, 255.0));
                // clone was released above, so copyTo allocates a zeroed Mat and writes the colour
                // only under the mask.
                newMask.copyTo(clone, mask);
                // The full-size 0/255 mask stays referenced by the cache and is not released here.
                matCache.put(0, mask);// Кэширование
                newMask.release();
                Utils.matToBitmap(clone, this.bitmap);
                clone.release();
                return null;
            } else if (getId() == 1) {
                // Blur kernel is 0.4% of the longer side, at least 1 and always odd: a 1500-pixel
                // side gives 6, bumped to 7.
                int kernalSize = (int) (0.004 * Math.max(this.bitmap.getHeight(), this.bitmap.getWidth()));
                kernalSize = Math.max(kernalSize, 1);
                if (kernalSize % 2 == 0) kernalSize++;

                // Needs at least two strokes. When the stroke at index 1 has mode 0 and
                // dropFirstStroke is set, it is removed, the shared position steps back by one,
                // and the bitmap is left untouched.
                if (strokes.get(1).mode == 0 && dropFirstStroke) {
                    strokes.remove(1);
                    EraserView.position--;
                    img.release();
                    bgModel.release();
                    fgModel.release();
                    return null;
                }
                //<editor-fold desc="Прорисовка">
                matrix.setScale(0.5f, 0.5f);
                Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                canvas.setBitmap(resultBitmap);
                strokePaint.setStyle(Paint.Style.STROKE);

                // Redraws every stroke up to the current position at half scale with halved
                // widths: mode 0 in red, every other mode in blue.
                for (int i = 0; i <= EraserView.getPosition(); i++) {
                    EraserView.Stroke stroke = strokes.get(i);
                    strokePaint.setStrokeWidth(stroke.strokeWidth / 2.0f);
                    strokePaint.setColor(stroke.mode == 0 ? Color.RED : Color.BLUE);
                    stroke.path.transform(matrix, strokePath);
                    canvas.drawPath(strokePath, strokePaint);
                }

                Utils.bitmapToMat(resultBitmap, clone);
                resultBitmap.recycle();
                //</editor-fold>

                //Построение маски
                // Разбиение на каналы
                List<Mat> channels = new ArrayList<>();
                // Utils gives RGBA order, so channel 0 is red and channel 2 is blue.
                Core.split(clone, channels);
                clone.release();

                Utils.bitmapToMat(this.bitmap, mask);
                Imgproc.cvtColor(mask, mask, Imgproc.COLOR_BGRA2GRAY);
                Imgproc.resize(mask, mask, new Size(width, height), 0.0, 0.0, Imgproc.INTER_LINEAR);
                Imgproc.threshold(mask, mask, 0.0, 1.0, Imgproc.THRESH_BINARY);

                // Channel 1 becomes 2 where blue is zero and 0 on blue strokes; channel 2 becomes
                // 1 on blue strokes; channel 0 becomes 3 where red is zero and 0 on red strokes.
                Imgproc.threshold(channels.get(2), channels.get(1), 0.0, 2.0, Imgproc.THRESH_BINARY_INV);
                Imgproc.threshold(channels.get(2), channels.get(2), 0.0, 1.0, Imgproc.THRESH_BINARY);
                Imgproc.threshold(channels.get(0), channels.get(0), 0.0, 3.0, Imgproc.THRESH_BINARY_INV);
                // Sum is 1 on blue strokes and 2 everywhere else.
                Core.add(channels.get(1), channels.get(2), channels.get(2));

                // OR with the 0/1 mask: blue strokes stay 1 (sure foreground), other pixels become
                // 3 (probable foreground) inside the current mask and stay 2 (probable background)
                // outside it.
                Core.bitwise_or(mask, channels.get(2), channels.get(1));
                // AND with 3 keeps these labels, AND with 0 on red strokes forces 0 (sure
                // background), so red wins where both colours overlap.
                Core.bitwise_and(channels.get(1), channels.get(0), channels.get(1));

                runGrabCut(img, channels.get(1), bgModel, fgModel, rectangle, 1);
                // Keeps bit 0 of each label: labels 1 and 3 become 1, labels 0 and 2 become 0.
                Core.bitwise_and(channels.get(1), new Mat(1, 1, CvType.CV_8UC1, new Scalar(1.0)), mask);

                // The cache holds about 16 masks. Once it is over 15, key 0 is removed and the new
                // mask goes in under a key no earlier mask had (the number of puts so far), so it
                // never overwrites the mask of an earlier stroke.
                if (matCache.size() > 15) {
                    matCache.remove(0);
                }
                // The cache holds this same Mat object, so the in-place resize and filter below
                // change the cached entry too.
                matCache.put(matCache.putCount(), mask);

                Imgproc.resize(mask, mask, new Size(this.bitmap.getWidth(), this.bitmap.getHeight()), 0.0, 0.0, Imgproc.INTER_LINEAR);
                Photo.edgePreservingFilter(mask, mask, Photo.RECURS_FILTER, 4.0f, 1.0f);

                Mat mMask = new Mat(mask.rows(), mask.cols(), CvType.CV_8UC4, new Scalar(14.0, 126.0, 251.0, 255.0));
                mMask.copyTo(clone, mask);

                mMask.release();

                // The odd kernel from above softens the edges of the coloured mask.
                Imgproc.blur(clone, clone, new Size(kernalSize, kernalSize));//размытие

                Utils.matToBitmap(clone, this.bitmap);
                // Освобождаем память
                clone.release();
                for (Mat channel : channels) {
                    channel.release();
                }
            } else {
                // Any other id does nothing and skips drawOverlay.
                return null;
            }
        }

        drawOverlay();

        return null;
    }

    // GrabCut по маске, затем освобождение изображения и моделей
    public final void runGrabCut(Mat image, Mat mask, Mat bgdModel, Mat fgdModel, Rect rect, int iterations) {
        // With GC_INIT_WITH_MASK the rect is ignored; the mask must already hold labels 0 to 3 and
        // is updated in place.
        Imgproc.grabCut(image, mask, rect, bgdModel, fgdModel, iterations, Imgproc.GC_INIT_WITH_MASK);
        // The image and both models are released here, so callers must not use them afterwards.
        image.release();
        bgdModel.release();
        fgdModel.release();
    }

    /**
     * Reached only from ids 8 and 1. With applyMask set, SRC_IN keeps overlay pixels only where
     * the mask bitmap has alpha, turning the coloured mask into a cut-out of the overlay.
     */
    public final void drawOverlay() {
        if (applyMask) {
            canvas.setBitmap(bitmap);
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(overlayBitmap, 0, 0, strokePaint);
        }
    }
}
