package com.brisatix.backgroundchanger.eraser;

import android.content.Context;
import android.content.ContextWrapper;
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
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.brisatix.backgroundchanger.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.background.NavigationFragment;
import app.background.MainToolbarFragment;
import app.eraser.EraserProcessor;
import app.eraser.MaskRenderer;
import app.helpers.EmptyCallback;

import org.opencv.core.Mat;

/**
 * The eraser canvas. It shows the photo being cut (imageBitmap) over a checkerboard. A tool
 * session (started by States.setMode) adds one layer: a working copy of the photo for the eraser,
 * or a blue mask for auto cut, the cutter and remove object. Strokes erase or restore through
 * that layer; undo and redo replay the history through loaders (7, 8), and apply commits the
 * layer into imageBitmap (0 auto cut, 1 cutter refinement, 2 remove object, 4 commit, 6 cancel).
 */
public class EraserView extends View implements LoaderManager.LoaderCallbacks<Object> {

    /** Colour of the mask strokes and of the cut masks (OpenCV Scalar 14, 126, 251, 255). */
    public static final int SHADE_COLOR = Color.rgb(14, 126, 251);

    /** Index of the history entry shown; entry 0 is the state the session started from. */
    public static int historyIndex;
    /** Last history entry the loaders replay (0..position). */
    public static int position;

    /**
     * Example for brushWidth: size 0.35 gives 4 + 0.35 * 92 = 36.2 dp. At density 2 and a view
     * scale of 0.5, that is 144.8 bitmap pixels.
     */
    public static final float MIN_BRUSH_DP = 4f;
    public static final float MAX_BRUSH_DP = 96f;
    /**
     * EraserActivity.decode samples photos down to this longer side.
     */
    public static final int MAX_SIDE = 1600;

    public enum ToolMode {AutoCut, EraserCut, RepairCut, Inpaint}

    /** One recorded stroke, in bitmap pixels. */
    public static class Stroke {
        public final Path path;
        public final float strokeWidth;
        /** 0 erases (CLEAR, red hint for the cutter); any other value restores (paint, blue hint). */
        public final int mode;
        /** A cutter stroke drawn with the mask brush (fixed stroke), replayed onto its layer's mask. */
        public final boolean isEraseLayer;
        /** Key in matCache of the cutter mask this stroke belongs to; -1 means none. */
        public int layerIndex;

        public Stroke(Path path, float strokeWidth, int mode, boolean isEraseLayer, int layerIndex) {
            this.path = path;
            this.strokeWidth = strokeWidth;
            this.mode = mode;
            this.isEraseLayer = isEraseLayer;
            this.layerIndex = layerIndex;
        }
    }

    /** The tool (ToolMode), the brush (erase, restore or pan) and the stroke kind of the session. */
    public class States {
        public ToolMode mode = ToolMode.EraserCut;
        /** Set while the cutter's mask brush cards are selected: strokes edit the mask directly. */
        public boolean stretchWidth;
        public boolean panMode;
        /** Stroke.mode given to new strokes: 1 brush (paint, restore, keep), 0 eraser. */
        public int strokeMode = 1;

        /** Chooses the tool and starts its session. */
        public void setMode(ToolMode mode) {
            this.mode = mode;
            startSession();
        }

        public boolean isAutoCut() {
            return mode == ToolMode.AutoCut;
        }

        public boolean isEraserCut() {
            return mode == ToolMode.EraserCut;
        }

        public boolean isRepairCut() {
            return mode == ToolMode.RepairCut;
        }

        public boolean isInpaint() {
            return mode == ToolMode.Inpaint;
        }

        public void setFixedStroke(boolean stretchWidth) {
            this.stretchWidth = stretchWidth;
        }

        /** The brush: paints the mask, restores the photo in the eraser, marks what to keep in the cutter. */
        public void enterInpaint() {
            panMode = false;
            strokeMode = 1;
        }

        /** The eraser: clears the mask, erases the photo in the eraser, marks what to cut in the cutter. */
        public void enterRepair() {
            panMode = false;
            strokeMode = 0;
        }

        /** One finger pans, two fingers zoom. */
        public void enterPanMode() {
            panMode = true;
        }
    }

    public FragmentActivity activity;
    public boolean invertMask;
    public final List<Stroke> history = new ArrayList<>();
    /** History index of the first stroke since the last apply. */
    public int undoIndex;
    /** True while strokes made since the last apply are shown, so apply has something to run. */
    public boolean recordedOnce;
    public boolean canRedo;

    public final States states = new States();
    /**
     * It holds at most 16 masks; the least recently used are evicted first.
     */
    public final LruCache<Integer, Mat> matCache = new LruCache<>(16);
    /** True while no cut exists: the photo is whole, or the last cut found nothing. */
    public boolean failure = true;
    public boolean sessionActive;
    public float sizeValue = 0.35f;
    public float hardnessValue = 0.8f;

    /** The photo as opened, with what remove object filled in: what restore strokes and the cutter draw from. */
    public Bitmap originalBitmap;
    /** The current result, handed on to the cropper through App. */
    public Bitmap imageBitmap;
    /** The session's blue mask. */
    public Bitmap maskBitmap;
    /** The eraser's working copy, the auto cut's copy of the photo, or remove object's output. */
    public Bitmap workBitmap;

    public final Matrix baseMatrix = new Matrix();
    public final Matrix zoomMatrix = new Matrix();
    public final Matrix drawMatrix = new Matrix();
    public final Matrix inverseMatrix = new Matrix();
    public final float[] point = new float[2];
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint shadePaint = new Paint();
    public final Paint cutOutPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint checkerPaint = new Paint();
    public final ScaleGestureDetector scaleDetector;
    public final float density;
    public Path touchPath;
    public float lastX = Float.NaN;
    public float lastY = Float.NaN;

    public EraserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Context c = context;
        // Walks out of ContextWrapper layers to find the activity. If none is found, the cast
        // below throws ClassCastException.
        while (!(c instanceof FragmentActivity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        activity = (FragmentActivity) c;
        density = getResources().getDisplayMetrics().density;

        maskPaint.setAlpha(128);
        shadePaint.setColor(SHADE_COLOR);
        shadePaint.setAlpha(128);
        cutOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        previewPaint.setStyle(Paint.Style.STROKE);
        previewPaint.setStrokeCap(Paint.Cap.ROUND);
        previewPaint.setStrokeJoin(Paint.Join.ROUND);
        previewPaint.setColor(SHADE_COLOR);
        previewPaint.setAlpha(150);

        // Two light-grey cells on a white diagonal make one 2x2 checker tile.
        Bitmap checker = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        checker.eraseColor(Color.WHITE);
        checker.setPixel(0, 0, Color.LTGRAY);
        checker.setPixel(1, 1, Color.LTGRAY);
        BitmapShader checkerShader = new BitmapShader(checker, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix checkerMatrix = new Matrix();
        // Each cell is 8*density bitmap pixels. It is drawn under drawMatrix, so it zooms with the
        // photo.
        checkerMatrix.setScale(8 * density, 8 * density);
        checkerShader.setLocalMatrix(checkerMatrix);
        checkerPaint.setShader(checkerShader);
        // Without filtering the cells stay sharp when scaled.
        checkerPaint.setFilterBitmap(false);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                updateDrawMatrix();
                return true;
            }
        });
    }

    /** Shows a photo: it becomes the original and a mutable ARGB_8888 copy the result. */
    public void setImageBitmap(Bitmap bitmap) {
        // Both copies are mutable because Canvas can only draw into mutable bitmaps. The decoded
        // input itself is never edited.
        originalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        imageBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // The mask and the working layer match the photo's size, so strokes in bitmap pixels line
        // up across all four bitmaps.
        maskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        workBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        failure = !hasTransparency(imageBitmap);
        zoomMatrix.reset();
        updateBaseMatrix();
        invalidate();
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public States getStates() {
        return states;
    }

    public float getSizeValue() {
        return sizeValue;
    }

    public float getHardnessValue() {
        return hardnessValue;
    }

    /** progress is 0..100; isSize picks the brush size, otherwise the hardness. */
    public void setBrushValue(int progress, boolean isSize) {
        if (isSize) {
            // Example: progress 35 gives 0.35.
            sizeValue = progress / 100f;
        } else {
            hardnessValue = progress / 100f;
        }
    }

    public boolean getFailure() {
        return failure;
    }

    public LruCache<Integer, Mat> getMatCache() {
        return matCache;
    }

    public static int getPosition() {
        return position;
    }

    /** Shows the history entry at historyIndex again: the cutter renders its cached mask, the other tools replay. */
    public void applyHistory() {
        position = historyIndex;
        LoaderManager.getInstance(activity).restartLoader(states.isRepairCut() ? 8 : 7, null, this).forceLoad();
    }

    /** Ends the session and puts the tool list and the main toolbar back. */
    public void showHomeFragments() {
        sessionActive = false;
        touchPath = null;
        invalidate();
        FragmentManager fm = activity.getSupportFragmentManager();
        // commitAllowingStateLoss keeps this from throwing when a loader finishes after the
        // activity saved its state.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.in, R.anim.out)
                .replace(R.id.container, new NavigationFragment())
                .commitAllowingStateLoss();
        fm.beginTransaction()
                .setCustomAnimations(R.anim.toolbar_in_slide, R.anim.toolbar_out_slide)
                .replace(R.id.tool_container, new MainToolbarFragment())
                .commitAllowingStateLoss();
    }

    /** Starts a session of states.mode on a fresh history whose entry 0 is the current state. */
    public void startSession() {
        history.clear();
        // Entry 0 is an empty path, so replaying up to position 0 draws nothing.
        history.add(new Stroke(new Path(), 0, 1, false, -1));
        historyIndex = 0;
        position = 0;
        undoIndex = 0;
        recordedOnce = false;
        canRedo = false;
        sessionActive = true;
        touchPath = null;
        states.panMode = false;
        states.strokeMode = 1;
        maskBitmap.eraseColor(Color.TRANSPARENT);
        workBitmap.eraseColor(Color.TRANSPARENT);
        if (states.isEraserCut() || states.isAutoCut()) {
            new Canvas(workBitmap).drawBitmap(imageBitmap, 0, 0, null);
        } else if (states.isRepairCut()) {
            // The cutter goes on from the mask it showed last (or the auto cut's), kept under key 0.
            Mat base = null;
            // LruCache snapshots run from least to most recently used, so base ends as the most
            // recently used mask.
            for (Map.Entry<Integer, Mat> entry : matCache.snapshot().entrySet()) {
                base = entry.getValue();
            }
            // Afterwards only that mask is left, under key 0.
            matCache.evictAll();
            failure = base == null;
            if (base != null) {
                matCache.put(0, base);
                history.get(0).layerIndex = 0;
                LoaderManager.getInstance(activity).restartLoader(8, null, this).forceLoad();
            }
        }
        invalidate();
    }

    // ---------------------------------------------------------------- loaders

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        Context context = getContext();
        // Every loader starts by replaying up to the entry currently shown.
        position = historyIndex;
        switch (id) {
            case 0:
                // GrabCut seeded with the drawn mask; the mask becomes the cut-out of imageBitmap.
                return new EraserProcessor(context, maskBitmap, imageBitmap, imageBitmap, history, true, false, matCache);
            case 1:
                // GrabCut refined by the cutter's red (erase) and blue (keep) strokes.
                return new EraserProcessor(context, maskBitmap, originalBitmap, imageBitmap, history, false, failure, matCache);
            case 2:
                // Inpaints imageBitmap under the mask; the result goes to workBitmap.
                workBitmap.eraseColor(Color.TRANSPARENT);
                return new EraserProcessor(context, maskBitmap, imageBitmap, workBitmap, history, false, false, matCache);
            case 4:
                if (states.isAutoCut() || states.isRepairCut()) {
                    // The photo (the original for the cutter) drawn SRC_IN over the mask: kept where the mask is.
                    MaskRenderer renderer = new MaskRenderer(context, maskBitmap, imageBitmap, history, null, null);
                    renderer.maskBitmap = states.isRepairCut() ? originalBitmap : workBitmap;
                    return renderer;
                }
                // The eraser's working copy, or remove object's output, becomes the result.
                return new MaskRenderer(context, workBitmap, imageBitmap);
            case 6:
                return new MaskRenderer(context, states.isEraserCut() ? workBitmap : maskBitmap);
            case 7:
                if (states.isEraserCut()) {
                    return new MaskRenderer(context, workBitmap, imageBitmap, history,
                            new BitmapShader(originalBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP), blurFilter());
                }
                return new MaskRenderer(context, maskBitmap, null, history, null, null);
            case 8:
                return new EraserProcessor(context, maskBitmap, originalBitmap, imageBitmap, history, false, false, matCache);
            default:
                throw new IllegalArgumentException("Unknown loader id " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case 0:
                failure = isEmpty(maskBitmap);
                if (failure) {
                    showHomeFragments();
                } else {
                    // The rewarded ad is shown only after a cut that found something.
                    if (activity instanceof EraserActivity && ((EraserActivity) activity).rewardedAd != null) {
                        ((EraserActivity) activity).rewardedAd.show(activity, new EmptyCallback());
                    }
                    // A successful auto cut goes straight on to commit (loader 4).
                    LoaderManager.getInstance(activity).restartLoader(4, null, this).forceLoad();
                }
                break;
            case 1:
                if (position < historyIndex) {
                    // The first stroke was an erase on an empty mask and was dropped.
                    historyIndex = position;
                    // When the dropped stroke was the first since the last apply, apply has
                    // nothing left to run.
                    if (historyIndex < undoIndex) {
                        recordedOnce = false;
                    }
                } else {
                    Integer newest = null;
                    // As in startSession, the loop ends on the most recently used key, which is
                    // the mask loader 1 just made.
                    for (Integer key : matCache.snapshot().keySet()) {
                        newest = key;
                    }
                    // Guarded because position can exceed the last history index.
                    if (newest != null && position < history.size()) {
                        history.get(position).layerIndex = newest;
                    }
                }
                failure = isEmpty(maskBitmap);
                break;
            case 2:
                // What remove object filled in stays in the photo the cutter and the restore brush draw from.
                new Canvas(originalBitmap).drawBitmap(workBitmap, 0, 0, null);
                // Remove object commits right away through loader 4.
                LoaderManager.getInstance(activity).restartLoader(4, null, this).forceLoad();
                break;
            case 4:
                // Each commit turns the layers view off again.
                invertMask = false;
                failure = !hasTransparency(imageBitmap);
                showHomeFragments();
                break;
            case 8:
                failure = isEmpty(maskBitmap);
                break;
            default:
                break;
        }
        // Runs for every loader, including 6 and 7, which have no case of their own.
        invalidate();
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    public void updateBaseMatrix() {
        if (imageBitmap != null && getWidth() > 0 && getHeight() > 0) {
            // Example: a 1600x1200 photo in a 1080x1920 view scales by 0.675 to 1080x810, with 555
            // px above and below.
            baseMatrix.setRectToRect(new RectF(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        updateDrawMatrix();
    }

    public void updateDrawMatrix() {
        drawMatrix.set(baseMatrix);
        // The zoom is applied after the fit, in screen pixels.
        drawMatrix.postConcat(zoomMatrix);
        // inverseMatrix maps touches back to bitmap pixels. If drawMatrix can't be inverted,
        // invert returns false and inverseMatrix keeps its old value.
        drawMatrix.invert(inverseMatrix);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageBitmap == null) {
            return;
        }
        canvas.save();
        canvas.concat(drawMatrix);
        canvas.drawRect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), checkerPaint);
        boolean eraser = sessionActive && states.isEraserCut();
        // The eraser shows its working copy; the other tools show the result with the mask over
        // it.
        Bitmap shown = eraser ? workBitmap : imageBitmap;
        canvas.drawBitmap(shown, 0, 0, bitmapPaint);
        if (sessionActive && !eraser) {
            if (invertMask) {
                drawShadeOutside(canvas, maskBitmap);
            } else {
                canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
            }
        } else if (invertMask) {
            drawShadeOutside(canvas, shown);
        }
        if (touchPath != null) {
            previewPaint.setStrokeWidth(brushWidth());
            canvas.drawPath(touchPath, previewPaint);
        }
        canvas.restore();
    }

    /** The inverted mask: shades what cover leaves transparent (what is cut away). */
    public void drawShadeOutside(Canvas canvas, Bitmap cover) {
        // The layer confines DST_OUT to the shade, so the photo drawn below is not cut.
        int count = canvas.saveLayer(0, 0, cover.getWidth(), cover.getHeight(), null);
        canvas.drawRect(0, 0, cover.getWidth(), cover.getHeight(), shadePaint);
        canvas.drawBitmap(cover, 0, 0, cutOutPaint);
        canvas.restoreToCount(count);
    }

    /** Brush width in bitmap pixels: the size value spread over 4..96 dp on screen. */
    public float brushWidth() {
        float scale = drawMatrix.mapRadius(1f);
        // Guards the division below when the matrix has collapsed to zero.
        if (scale <= 0) {
            scale = 1f;
        }
        return (MIN_BRUSH_DP + sizeValue * (MAX_BRUSH_DP - MIN_BRUSH_DP)) * density / scale;
    }

    /** Soft edges for the eraser: none at full hardness. */
    public BlurMaskFilter blurFilter() {
        // Example: hardness 0.8 and a 72 px brush give a radius of 7.2. Radii under 1 give no
        // blur.
        float radius = (1f - hardnessValue) * brushWidth() / 2f;
        return radius >= 1f ? new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL) : null;
    }

    /** Draws one stroke into the session's layer the way the replay loaders draw it. */
    public void drawStroke(Stroke stroke) {
        boolean eraser = states.isEraserCut();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(stroke.strokeWidth);
        paint.setColor(SHADE_COLOR);
        if (stroke.mode == 0) {
            // CLEAR removes pixels from the layer whatever colour is set.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else if (eraser) {
            // Restore paints the original's pixels back. The shader needs no matrix because the
            // layer has the original's size.
            paint.setShader(new BitmapShader(originalBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        if (eraser) {
            paint.setMaskFilter(blurFilter());
        }
        new Canvas(eraser ? workBitmap : maskBitmap).drawPath(stroke.path, paint);
    }

    // ---------------------------------------------------------------- touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (imageBitmap == null) {
            return false;
        }
        if (!sessionActive || states.panMode) {
            return panAndZoom(event);
        }
        point[0] = event.getX();
        point[1] = event.getY();
        // From here on, point holds bitmap pixels, not view pixels.
        inverseMatrix.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchPath = new Path();
                touchPath.moveTo(point[0], point[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchPath != null) {
                    touchPath.lineTo(point[0], point[1]);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchPath != null) {
                    // A tap still leaves a dot.
                    touchPath.lineTo(point[0] + 0.1f, point[1]);
                    recordStroke(touchPath);
                    touchPath = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touchPath = null;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /** Adds a finished stroke to the history (dropping what could be redone) and applies it. */
    public void recordStroke(Path path) {
        boolean eraseLayer = states.isRepairCut() && states.stretchWidth;
        Stroke stroke = new Stroke(path, brushWidth(), states.strokeMode, eraseLayer,
                history.get(historyIndex).layerIndex);
        // Drops entries past historyIndex, so a new stroke ends redo.
        while (history.size() > historyIndex + 1) {
            history.remove(history.size() - 1);
        }
        canRedo = false;
        history.add(stroke);
        historyIndex = history.size() - 1;
        if (!recordedOnce) {
            recordedOnce = true;
            // Marks where this round of strokes starts.
            undoIndex = historyIndex;
        }
        if (states.isRepairCut() && !eraseLayer) {
            // Cutter strokes outside the mask brush rerun GrabCut through loader 1. All other
            // strokes are drawn directly.
            LoaderManager.getInstance(activity).restartLoader(1, null, this).forceLoad();
        } else {
            drawStroke(stroke);
            if (states.isRepairCut()) {
                failure = isEmpty(maskBitmap);
            }
        }
    }

    public boolean panAndZoom(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The pan waits while two fingers are down or a pinch is in progress.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    // NaN means a pointer just changed, so this move only sets the start point.
                    if (!Float.isNaN(lastX)) {
                        zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                        updateDrawMatrix();
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left over takes over without a jump.
                lastX = Float.NaN;
                lastY = Float.NaN;
                break;
            default:
                break;
        }
        return true;
    }

    // ---------------------------------------------------------------- pixels

    public static boolean isEmpty(Bitmap bitmap) {
        // Reads one row at a time and stops at the first pixel with any alpha. A bitmap with no
        // rows counts as empty.
        int[] row = new int[bitmap.getWidth()];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, row.length, 0, y, row.length, 1);
            for (int color : row) {
                if (Color.alpha(color) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** True when some pixels are cut away and some are kept. */
    public static boolean hasTransparency(Bitmap bitmap) {
        boolean kept = false;
        boolean cut = false;
        int[] row = new int[bitmap.getWidth()];
        // Stops scanning once both kinds of pixel have been found. A bitmap with no pixels gives
        // false.
        for (int y = 0; y < bitmap.getHeight() && !(kept && cut); y++) {
            bitmap.getPixels(row, 0, row.length, 0, y, row.length, 1);
            for (int color : row) {
                if (Color.alpha(color) == 0) {
                    cut = true;
                } else {
                    kept = true;
                }
            }
        }
        return kept && cut;
    }
}
