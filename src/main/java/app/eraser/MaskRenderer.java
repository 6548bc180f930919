/*
 * Performs one drawing step on a loader thread, picked by the loader id, on the target bitmap
 * given at construction; it always returns null, and its output is the bitmaps it changes. Each
 * constructor fills the fields that a particular id reads: a path and paint for ids 5 and 10,
 * strokes with an optional shader and blur for id 7, a source for ids 4 and 8, and a source with
 * matrix and paint for id 100. Every call first sleeps 300 ms, and unknown ids do nothing else.
 */
package app.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import androidx.loader.content.AsyncTaskLoader;

import com.brisatix.backgroundchanger.eraser.EraserView;

import java.util.List;

public class MaskRenderer extends AsyncTaskLoader<Object> {

    public final Bitmap target;
    public Path path;
    public Matrix matrix;
    public final Paint paint;
    public Bitmap source;

    public final Canvas canvas = new Canvas();
    public List<EraserView.Stroke> strokes;
    public boolean useMask;
    public Shader shader;
    /**
     * No constructor sets it; when assigned, ids 5 and 10 draw the path with it underneath the
     * main paint.
     */
    public Paint outlinePaint;
    public BlurMaskFilter blurFilter;

    /**
     * No constructor sets it; id 4 draws it whenever useMask is false.
     */
    public Bitmap maskBitmap;

    public MaskRenderer(Context context, Bitmap target,
                        Bitmap source,
                        List<EraserView.Stroke> strokes,
                        Shader shader, BlurMaskFilter blurFilter) {
        this(context, target);
        this.source = source;
        this.strokes = strokes;
        // Stroke settings for id 7; each stroke later sets its own width and transfer mode on this
        // paint.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(EraserView.SHADE_COLOR);
        this.shader = shader;
        this.blurFilter = blurFilter;
    }

    public MaskRenderer(Context context, Bitmap target,
                        Bitmap source) {
        this(context, target);
        this.source = source;
        // With useMask true, id 4 copies the target into source with no masking.
        useMask = true;
    }

    public MaskRenderer(Context context, Bitmap target, Path path, Paint paint, Bitmap bitmap) {
        super(context);
        this.target = target;
        this.path = path;
        this.paint = paint;
        // Changes the caller's paint object, which now fills with the bitmap, clamped at its
        // edges.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    public MaskRenderer(Context context, Bitmap target, Path path,
                        Paint paint) {
        super(context);
        this.target = target;
        this.path = path;
        this.paint = paint;
    }

    public MaskRenderer(Context context, Bitmap target, Bitmap mask, Paint paint, Matrix matrix) {
        super(context);
        this.target = target;
        this.source = mask;
        this.paint = paint;
        this.matrix = matrix;
    }

    public MaskRenderer(Context context, Bitmap target) {
        super(context);
        this.target = target;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public Object loadInBackground() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (getId() == 5 || getId() == 10) {
            canvas.setBitmap(target);
            if (outlinePaint != null) {
                canvas.drawPath(path, outlinePaint);
            }
            canvas.drawPath(path, paint);
        } else if (getId() == 7) {
            clearTarget();
            if (shader != null) {
                paint.setMaskFilter(blurFilter);
                paint.setShader(shader);
                // The source is drawn without the paint, so the shader and blur only affect the
                // strokes that follow.
                canvas.drawBitmap(source, 0, 0, null);
            }
            PorterDuffXfermode xfermodeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            // Mode 0 strokes erase target pixels; other strokes paint with this paint, through the
            // shader when one was given.
            for (int i = 0; i <= EraserView.getPosition(); i++) {
                EraserView.Stroke stroke = strokes.get(i);
                paint.setStrokeWidth(stroke.strokeWidth);
                if (stroke.mode == 0) {
                    paint.setXfermode(xfermodeClear);
                } else {
                    paint.setXfermode(null);
                }
                canvas.drawPath(stroke.path, paint);
            }
        } else if (getId() == 4) {
            // Moves the target into source: source is cleared, receives the target, and the target
            // is cleared last.
            canvas.setBitmap(source);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(target, new Matrix(), null);
            if (!useMask) {
                // SRC_IN draws maskBitmap only where the copied target has alpha.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(maskBitmap, new Matrix(), paint);
            }
            clearTarget();
        } else if (getId() == 8) {
            clearTarget();
            canvas.drawBitmap(source, new Matrix(), null);
            // Source is recycled after the copy, so the caller must not draw it again.
            source.recycle();
        } else if (getId() == 100) {
            canvas.setBitmap(target);
            // Draws over the current target contents without clearing them first.
            canvas.drawBitmap(source, matrix, paint);
        } else if (getId() == 6) {
            clearTarget();
        }
        return null;
    }

    /**
     * Binds the canvas to target and makes it fully transparent; later draws in the same id go to
     * target.
     */
    public final void clearTarget() {
        canvas.setBitmap(target);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }
}
