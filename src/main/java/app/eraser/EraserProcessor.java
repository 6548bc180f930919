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
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

public class EraserProcessor extends AsyncTaskLoader<Object> {

    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path strokePath = new Path();
    public final Canvas canvas = new Canvas();
    public final Bitmap bitmap;
    public final Bitmap overlayBitmap;
    public final Bitmap sourceBitmap;

    public List<EraserView.Stroke> strokes;
    public boolean applyMask;
    public boolean dropFirstStroke;
    public LruCache<Integer, Mat> matCache;

    static {
        // The native OpenCV library must be loaded before any Mat is created in this class.
        System.loadLibrary("opencv_java3");
    }

    public EraserProcessor(Context context, Bitmap bitmap, Bitmap source,
                           Bitmap overlayBitmap, List<EraserView.Stroke> strokes,
                           boolean applyMask, boolean dropFirstStroke, LruCache<Integer, Mat> matCache) {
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

        // Raises the thread priority because the segmentation work here is heavy and the user is
        // waiting for it.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        if (getId() == 8) {

            canvas.setBitmap(bitmap);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // Uses the cached mask for the current stroke's layer. A layerIndex of -1 means no
            // cached mask, and only the strokes are drawn.
            int selectedLayer = strokes.get(EraserView.getPosition()).layerIndex;
            if (selectedLayer != -1) {
                Mat matResult = matCache.get(selectedLayer);
                Mat mask = new Mat();
                Imgproc.resize_3(matResult.a, mask.a, bitmap.getWidth(), bitmap.getHeight());
                Mat MaskColorResult = new Mat(mask.b(), mask.a(), e.a.a.a_2.a, new e.a.a.c_2(14.0, 126.0, 251.0, 255.0));
                Mat result = new Mat();
                Mat.n_copyTo(MaskColorResult.a, result.a, mask.a);
                Utils.matToBitmap(result, this.bitmap);

                Mat.n_release(mask.a);
                Mat.n_release(MaskColorResult.a);
                Mat.n_release(result.a);
            }

            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setColor(EraserView.SHADE_COLOR);

            PorterDuffXfermode xfermodeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            for (int i = 0; i <= EraserView.getPosition(); i++) {
                EraserView.Stroke stroke = strokes.get(i);

                // Only erase-layer strokes that belong to the selected layer are replayed, so
                // strokes from other layers leave this mask unchanged.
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

            // Id 2 inpaints the source under the mask held in bitmap, writes the masked result
            // into overlayBitmap, and leaves bitmap transparent.
            if (getId() == 2) {
                strokePaint.setColor(Color.WHITE);

                Mat resultImage = new Mat();
                Utils.bitmapToMat(this.bitmap, mask);
                Imgproc.cvtColor_1(mask.a, mask.a, 10);
                Utils.bitmapToMat(sourceBitmap, clone);
                Imgproc.cvtColor_1(clone.a, clone.a, 1);
                Photo.inpaint_0(clone.a, mask.a, resultImage.a, 2.5, 1);
                Mat.n_release(clone.a);
                Mat.n_release(mask.a);
                Utils.matToBitmap(resultImage, this.bitmap);
                Mat.n_release(resultImage.a);

                canvas.setBitmap(overlayBitmap);
                canvas.drawBitmap(sourceBitmap, new Matrix(), strokePaint);
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(this.bitmap, matrix, strokePaint);
                canvas.setBitmap(this.bitmap);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                return null;
            }

            Mat fgModel = new Mat();
            Mat bgModel = new Mat();
            e.a.a.b_2 rectangle = new e.a.a.b_2();
            Mat img = new Mat();

            // Segmentation runs at half resolution to cut the cost of GrabCut. The masks are
            // scaled back to full size afterwards.
            int width = (int) (this.bitmap.getWidth() / 2.0f);
            int height = (int) (this.bitmap.getHeight() / 2.0f);

            Utils.bitmapToMat(this.sourceBitmap, clone);
            Imgproc.resize_0(clone.a, clone.a, width, height, 0.0, 0.0, 1);
            Imgproc.cvtColor_1(clone.a, img.a, 1);
            Mat.n_release(clone.a);

            if (getId() == 0) {
                Utils.bitmapToMat(this.bitmap, mask);
                Imgproc.cvtColor_1(mask.a, mask.a, 10);
                Imgproc.resize_0(mask.a, mask.a, width, height, 0.0, 0.0, 1);
                // This step and the add below build the initial GrabCut label mask from the
                // existing bitmap. The compare after GrabCut keeps only the labels equal to 3.
                Imgproc.a(mask, mask, 0.0, 1.0, 0);
                e.a.a.c_2 WeakCommand = new e.a.a.c_2(2.0);
                Core.add_5(mask.a, WeakCommand.a[0], WeakCommand.a[1], WeakCommand.a[2], WeakCommand.a[3], mask.a);

                runGrabCut(img, mask, bgModel, fgModel, rectangle, 2);

                e.a.a.c_2 Command = new e.a.a.c_2(3.0);
                Core.compare_1(mask.a, Command.a[0], Command.a[1], Command.a[2], Command.a[3], mask.a, 0);
                Imgproc.resize_0(mask.a, mask.a, this.bitmap.getWidth(), this.bitmap.getHeight(), 0.0, 0.0, 1);
                Mat.n_release(img.a);

                newMask = new Mat(mask.b(), mask.a(), e.a.a.a_2.a, new e.a.a.c_2(14.0, 126.0, 251.0, 255.0));
                Mat.n_copyTo(newMask.a, clone.a, mask.a);
                // The full-size mask is cached under key 0 and not released, because later id 8
                // runs read it from matCache.
                matCache.put(0, mask);// Кэширование
                Mat.n_release(newMask.a);
                Utils.matToBitmap(clone, this.bitmap);
                Mat.n_release(clone.a);
                return null;
            } else if (getId() == 1) {
                // The blur kernel is 0.4% of the longer side, at least 1 and always odd. For
                // example, a 3000 px side gives 12, which becomes 13.
                int kernalSize = (int) (0.004 * Math.max(this.bitmap.getHeight(), this.bitmap.getWidth()));
                kernalSize = Math.max(kernalSize, 1);
                if (kernalSize % 2 == 0) kernalSize++;

                // A mode 0 stroke at index 1 with dropFirstStroke set is removed, and the shared
                // position is moved back with it, so replay never goes past the list.
                if (strokes.get(1).mode == 0 && dropFirstStroke) {
                    strokes.remove(1);
                    EraserView.position--;
                    return null;
                }
                //<editor-fold desc="Прорисовка">
                matrix.setScale(0.5f, 0.5f);
                Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                canvas.setBitmap(resultBitmap);
                strokePaint.setStyle(Paint.Style.STROKE);

                for (int i = 0; i <= EraserView.getPosition(); i++) {
                    EraserView.Stroke stroke = strokes.get(i);
                    // Paths and widths are halved to match the half-resolution image. Erase
                    // strokes are drawn red and keep strokes blue, so each split channel marks one
                    // kind.
                    strokePaint.setStrokeWidth(stroke.strokeWidth / 2.0f);
                    strokePaint.setColor(stroke.mode == 0 ? Color.RED : Color.BLUE);
                    stroke.path.transform(matrix, strokePath);
                    canvas.drawPath(strokePath, strokePaint);
                }

                Utils.bitmapToMat(resultBitmap, clone);
                resultBitmap.recycle();
                //</editor-fold>

                //Построение маски
                // Разбиение на каналы: split возвращает адреса матриц каналов парами int
                List<Mat> channels = new ArrayList<>();
                Mat channelsMat = new Mat();
                // split returns the channel Mat addresses packed as pairs of ints in one column.
                // The checks below require that layout before the addresses are unpacked.
                Core.split_0(clone.a, channelsMat.a);
                int count = channelsMat.b();
                if (e.a.a.a_2.b != channelsMat.c() || channelsMat.a() != 1) {
                    String message = "CvType.CV_32SC2 != m.type() ||  m.cols()!=1\n" + channelsMat;
                    throw new IllegalArgumentException(message);
                }
                channels.clear();
                int length = count * 2;
                int[] addresses = new int[length];
                int type = channelsMat.c();
                if (length % e.a.a.a_2.h(type) != 0) {
                    String message = "Provided data element number (" + length + ") should be multiple of the Mat channels count ("
                            + e.a.a.a_2.h(type) + ")";
                    throw new UnsupportedOperationException(message);
                }
                if ((type & 7) != 4) {
                    String message = "Mat data type is not compatible: " + type;
                    throw new UnsupportedOperationException(message);
                }
                Mat.nGetI(channelsMat.a, 0, 0, length, addresses);
                for (int i = 0; i < count; i++) {
                    int index = i * 2;
                    // Each 64-bit native address is rebuilt from a high int and a low int. The low
                    // half is masked so its sign does not spread into the high bits.
                    long high = (long) addresses[index] << 32;
                    int low = addresses[index + 1];
                    channels.add(new Mat(low & 0xffffffffL | high));
                }
                Mat.n_release(channelsMat.a);
                Mat.n_release(clone.a);

                Utils.bitmapToMat(this.bitmap, mask);
                Imgproc.cvtColor_1(mask.a, mask.a, 10);
                Imgproc.resize_0(mask.a, mask.a, width, height, 0.0, 0.0, 1);
                Imgproc.a(mask, mask, 0.0, 1.0, 0);

                Imgproc.a(channels.get(2), channels.get(1), 0.0, 2.0, 1);
                Imgproc.a(channels.get(2), channels.get(2), 0.0, 1.0, 0);
                Imgproc.a(channels.get(0), channels.get(0), 0.0, 3.0, 1);
                Core.add_2(channels.get(1).a, channels.get(2).a, channels.get(2).a);

                Core.bitwise_or_1(mask.a, channels.get(2).a, channels.get(1).a);
                Core.bitwise_and_1(channels.get(1).a, channels.get(0).a, channels.get(1).a);

                runGrabCut(img, channels.get(1), bgModel, fgModel, rectangle, 1);
                Core.bitwise_and_1(channels.get(1).a, new Mat(1, 1, 0, new e.a.a.c_2(1.0)).a, mask.a);

                // The cache holds about 16 masks. Once it is over 15, key 0 is removed and the new
                // mask goes in under the current size.
                if (matCache.size() > 15) {
                    matCache.remove(0);
                }
                // The mask is cached at half resolution. The resize below changes this same cached
                // object in place, so the cached entry is stored at full size.
                matCache.put(matCache.size(), mask);

                Imgproc.resize_0(mask.a, mask.a, this.bitmap.getWidth(), this.bitmap.getHeight(), 0.0, 0.0, 1);
                Photo.edgePreservingFilter_0(mask.a, mask.a, 1, 4.0f, 1.0f);

                Mat mMask = new Mat(mask.b(), mask.a(), e.a.a.a_2.a, new e.a.a.c_2(14.0, 126.0, 251.0, 255.0));
                Mat.n_copyTo(mMask.a, clone.a, mask.a);

                Mat.n_release(mMask.a);

                // Blurring the colored mask softens its edges before it is written into bitmap.
                Imgproc.blur_2(clone.a, clone.a, kernalSize, kernalSize);//размытие

                Utils.matToBitmap(clone, this.bitmap);
                // Освобождаем память
                Mat.n_release(clone.a);
                // Every split channel is native memory and must be released here, including the
                // one passed to GrabCut.
                for (Mat channel : channels) {
                    Mat.n_release(channel.a);
                }
            } else {
                // Any id other than 0, 1, 2 and 8 does nothing.
                return null;
            }
        }

        drawOverlay();

        return null;
    }

    // GrabCut по маске, затем освобождение изображения и моделей
    public final void runGrabCut(Mat image, Mat mask, Mat bgdModel, Mat fgdModel, e.a.a.b_2 rect, int iterations) {
        Imgproc.grabCut_0(image.a, mask.a, rect.a, rect.b, rect.c_4, rect.d, bgdModel.a, fgdModel.a, iterations, 1);
        Mat.n_release(image.a);
        Mat.n_release(bgdModel.a);
        Mat.n_release(fgdModel.a);
    }

    public final void drawOverlay() {
        // With applyMask set, only the parts of overlayBitmap where bitmap has content are kept in
        // bitmap.
        if (applyMask) {
            canvas.setBitmap(bitmap);
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(overlayBitmap, 0, 0, strokePaint);
        }
    }
}
