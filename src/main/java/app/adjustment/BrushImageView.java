/*
 * Shows a base image with a second image (the overlay) drawn over it through a blend mode and
 * opacity. When not drawing, touches feed a pinch detector, a rotate tracker and an inline
 * one-finger pan that move the overlay through drawMatrix. When drawing, they build strokePath,
 * painted with a brush whose shader samples the base image (ERASER) or the overlay (RESTORE).
 * updateBitmapLayout fits the overlay, sizes the brush and sets the clip from the image matrix,
 * and applyShaderMatrix keeps the brush shader aligned with whichever image it samples. Both read
 * firstBitmap or the brush shader, so setImageBitmap comes first.
 */
package app.adjustment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

public class BrushImageView extends AppCompatImageView implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Last measured size from onMeasure, used for brush sizing; viewRect, from onLayout, places
     * the overlay.
     */
    public int viewWidth, viewHeight;

    public Bitmap firstBitmap;
    public BitmapShader firstShader;
    public Bitmap overLapBitmap;
    public BitmapShader secondShader;

    public final RectF viewRect = new RectF();
    public final RectF clipRect = new RectF();

    public ScaleGestureDetector scaleDetector;
    /**
     * Places the overlay in view coordinates; set by updateBitmapLayout, then changed in place by
     * the pan and pinch handling.
     */
    public final Matrix drawMatrix = new Matrix();

    /**
     * Inverse of zoomMatrix, refreshed by refreshMatrices; it maps touch points into unzoomed
     * coordinates and is the canvas matrix for the stroke.
     */
    public final Matrix inverseMatrix = new Matrix();
    /**
     * Zoom supplied from outside through setZoomMatrix; identity until then.
     */
    public Matrix zoomMatrix = new Matrix();

    /**
     * Values of the image matrix captured in updateBitmapLayout; MSCALE_X scales the brush width.
     */
    public final float[] imageValues = new float[9];
    public final float[] inverseValues = new float[9];

    public final Paint bitmapPaint = new Paint();

    /**
     * False: touches move the overlay. True: they paint strokes.
     */
    public boolean isDrawing = false;
    /**
     * strokePath is the live stroke in touch coordinates and is cleared on finger up;
     * mirrorStrokePath is the same stroke mapped through inverseMatrix and is kept until the next
     * stroke begins.
     */
    public final Path strokePath = new Path();
    public final Path mirrorStrokePath = new Path();
    public final Paint brushPaint = new Paint();
    public float touchSlop;

    public final float[] mappedPoint = new float[2];
    public final PointF previousPoint = new PointF();
    public final PointF previousMappedPoint = new PointF();

    /**
     * Stroke width is baseBrushSize times the image scale times brushRatio (0 to 1, from
     * setBrush).
     */
    public float brushSize;
    public float baseBrushSize;
    public float brushRatio = .5f;

    public BrushMode mode;
    public RotateGestureTracker rotateDetector;
    public PanGestureTracker panTracker;

    public float focusX, focusY;

    /**
     * setMode index i above 0 picks blendModes[i - 1], so 1 is SCREEN and 6 is ADD; index 0 means
     * no transfer mode.
     */
    public final PorterDuff.Mode[] blendModes = new PorterDuff.Mode[]{
            PorterDuff.Mode.SCREEN,
            PorterDuff.Mode.MULTIPLY,
            PorterDuff.Mode.LIGHTEN,
            PorterDuff.Mode.DARKEN,
            PorterDuff.Mode.OVERLAY,
            PorterDuff.Mode.ADD,
    };

    public BrushImageView(Context context) {
        super(context, null);
        setLayerType(LAYER_TYPE_SOFTWARE, bitmapPaint);
        Paint layerPaint = new Paint();
        layerPaint.setAntiAlias(true);
        layerPaint.setFilterBitmap(true);
        setLayerPaint(layerPaint);
        // The context is cast to Activity to read the display density, so it must be an Activity.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: density 2.0 gives a 20 px slop.
        touchSlop = 10 * metrics.density;

        // A 1x1 placeholder gives drawing and layout an overlay before setSecondBitmap, which
        // recycles it.
        overLapBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        scaleDetector = new ScaleGestureDetector(context, this);
        rotateDetector = new RotateGestureTracker(new BrushRotateListener(this));
        panTracker = new PanGestureTracker(new BrushPanListener(this));

        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAntiAlias(true);
        // 75 percent opacity, alpha 191.
        setOpacity(75);

        brushPaint.setAntiAlias(true);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        // The brush has no shader yet; setImageBitmap supplies one.
        mode = BrushMode.ERASER;
    }

    /**
     * Call after zoomMatrix changes: it recomputes the inverse used for touch mapping and drawing,
     * rescales the stroke width and realigns the brush shader.
     */
    public void refreshMatrices() {
        zoomMatrix.invert(inverseMatrix);
        inverseMatrix.getValues(inverseValues);
        brushPaint.setStrokeWidth(baseBrushSize * imageValues[Matrix.MSCALE_X] * brushRatio);
        applyShaderMatrix();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        performClick();
        super.onTouchEvent(event);
        // Gesture mode: the pinch detector only sees multi-finger events, the rotate tracker sees
        // every event, and the one-finger pan is handled inline.
        if (!isDrawing) {
            if (event.getPointerCount() > 1) {
                scaleDetector.onTouchEvent(event);
            }
            rotateDetector.handleTouch(event);
            // One-finger pan: move the overlay by the finger's displacement since the last event.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    panTracker.startX = event.getX();
                    panTracker.startY = event.getY();
                    // position starts at zero; it holds the offset from the start point that has
                    // already been applied.
                    panTracker.position.x = event.getX() - panTracker.startX;
                    panTracker.position.y = event.getY() - panTracker.startY;
                    panTracker.activePointer = event.getPointerId(event.getActionIndex());
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (panTracker.activePointer != MotionEvent.INVALID_POINTER_ID) {
                        // Delta since the previous event. Example: start x 100, then moves to 130
                        // and 150, gives deltas 30 and 20.
                        panTracker.deltaX = event.getX() - panTracker.startX - panTracker.position.x;
                        panTracker.deltaY = event.getY() - panTracker.startY - panTracker.position.y;
                        if (panTracker.listener != null) {
                            ((BrushPanListener) panTracker.listener).imageView.drawMatrix
                                    .postTranslate(panTracker.deltaX, panTracker.deltaY);
                        }
                        panTracker.position.x = event.getX() - panTracker.startX;
                        panTracker.position.y = event.getY() - panTracker.startY;
                    }
                    break;
                // Lifting any finger ends the pan; it resumes only on a new ACTION_DOWN.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    panTracker.activePointer = MotionEvent.INVALID_POINTER_ID;
                    break;
            }
            // A brush restoring from the overlay follows it as it is moved, scaled or rotated.
            if (mode == BrushMode.RESTORE) applyShaderMatrix();
            invalidate();
        } else {
            // Drawing mode. In ZOOM the event is left unhandled, so it can go to other views.
            if (mode == BrushMode.ZOOM) {
                return false;
            }
            // Each touch point is also mapped through inverseMatrix into mappedPoint for the
            // mirror path.
            inverseMatrix.mapPoints(mappedPoint, new float[]{event.getX(), event.getY()});
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mirrorStrokePath.reset();
                    strokePath.moveTo(event.getX(), event.getY());
                    mirrorStrokePath.moveTo(mappedPoint[0], mappedPoint[1]);
                    setPreviousValue(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves under touchSlop on both axes are dropped, so the previous point stays
                    // as the curve's anchor.
                    if (Math.abs(event.getX() - previousPoint.x) < touchSlop &&
                            Math.abs(event.getY() - previousPoint.y) < touchSlop) {
                        break;
                    }
                    // Each segment is a quadratic curve with the previous point as control point
                    // and the current one as end point.
                    strokePath.quadTo(
                            previousPoint.x,
                            previousPoint.y,
                            event.getX(),
                            event.getY());
                    mirrorStrokePath.quadTo(
                            previousMappedPoint.x,
                            previousMappedPoint.y,
                            mappedPoint[0],
                            mappedPoint[1]);
                    setPreviousValue(event);
                    break;
                case MotionEvent.ACTION_UP:
                    // Only the live path is cleared; the mirror path keeps the finished stroke.
                    strokePath.reset();
                    break;
            }
            invalidate();
        }
        // True in every case that reaches here, since drawing in ZOOM already returned false.
        return !(isDrawing && mode == BrushMode.ZOOM);
    }

    /**
     * size is a percentage: 50 gives brushRatio 0.5, a stroke half of baseBrushSize times the
     * image scale.
     */
    public void setBrush(int size) {
        brushRatio = size / 100.f;
        brushPaint.setStrokeWidth(baseBrushSize * imageValues[Matrix.MSCALE_X] * brushRatio);
    }

    private void setPreviousValue(@NonNull MotionEvent event) {
        this.previousPoint.x = event.getX();
        this.previousPoint.y = event.getY();
        this.previousMappedPoint.x = mappedPoint[0];
        this.previousMappedPoint.y = mappedPoint[1];
    }

    /**
     * Fits the overlay inside viewRect, centred and keeping its aspect ratio, and resets
     * drawMatrix to that, discarding earlier pan and pinch. Example: a view 1000 wide and 2000
     * high and a 1000x500 overlay: ratio 2 exceeds 0.5, so it fills the width at scale 1 and moves
     * down (2000 - 500) / 2 = 750.
     */
    public void updateBitmapLayout() {
        if (overLapBitmap != null && !overLapBitmap.isRecycled()) {
            float bitmapHeight = overLapBitmap.getHeight();
            float bitmapWidth = overLapBitmap.getWidth();
            float imageWidth, imageHeight;
            if ((viewRect.height() / viewRect.width()) <= (bitmapHeight / bitmapWidth)) {
                imageWidth = (int) (viewRect.height() * bitmapWidth / bitmapHeight);
                imageHeight = viewRect.height();
            } else {
                imageWidth = viewRect.width();
                imageHeight = (int) (viewRect.width() * bitmapHeight / bitmapWidth);
            }
            drawMatrix.reset();
            float scale = imageWidth / bitmapWidth;
            drawMatrix.setScale(scale, scale);
            drawMatrix.postTranslate((viewRect.width() - imageWidth) / 2, (viewRect.height() - imageHeight) / 2);
        }

        if (firstBitmap != null && !firstBitmap.isRecycled()) {
            // Brush base is a fifth of the image width, corrected when the image fits by height.
            // Example: a 1000x1000 view and a 500x1000 image draw 500 wide, so the base is (1000 /
            // 500) * 500 * 0.2 = 200.
            float panelRatio = (float) viewHeight / (float) viewWidth;
            float imageRatio = (float) firstBitmap.getHeight() / (float) firstBitmap.getWidth();
            if (panelRatio <= imageRatio) {
                float imageWidth = (int) ((float) (firstBitmap.getWidth() * viewHeight) / firstBitmap.getHeight());
                baseBrushSize = (viewWidth / imageWidth) * firstBitmap.getWidth() * .2f;
            } else {
                baseBrushSize = firstBitmap.getWidth() * .2f;
            }
        }

        // clipRect becomes the on-screen bounds of the base image under the image matrix, so
        // onDraw keeps the overlay and stroke inside it.
        getImageMatrix().getValues(imageValues);
        clipRect.left = imageValues[Matrix.MTRANS_X];
        clipRect.top = imageValues[Matrix.MTRANS_Y];
        clipRect.right = imageValues[Matrix.MTRANS_X] + imageValues[Matrix.MSCALE_X] * firstBitmap.getWidth();
        clipRect.bottom = imageValues[Matrix.MTRANS_Y] + imageValues[Matrix.MSCALE_Y] * firstBitmap.getHeight();
        applyShaderMatrix();
        invalidate();
    }

    /**
     * Sets the brush shader's local matrix so the sampled bitmap lines up under the stroke: zoom,
     * then image matrix, for the base image. brushPaint must already hold a shader.
     */
    public final void applyShaderMatrix() {
        Matrix shaderMatrix = new Matrix();
        shaderMatrix.setConcat(zoomMatrix, getImageMatrix());
        shaderMatrix.setConcat(zoomMatrix, getImageMatrix());
        // In RESTORE mode the brush samples the overlay, so the shader must also follow the
        // overlay's drawMatrix.
        // It takes the image matrix's place: the overlay is drawn in view space, not over the image.
        if (mode == BrushMode.RESTORE) {
            shaderMatrix.setConcat(zoomMatrix, drawMatrix);
        }
        brushPaint.getShader().setLocalMatrix(shaderMatrix);
    }

    public Bitmap getFirstBitmap() {
        return firstBitmap;
    }

    /**
     * Returns the overlay placement instead of the view's own transform.
     */
    @NonNull
    @Override
    public Matrix getMatrix() {
        return drawMatrix;
    }

    public Bitmap getOverLapBitmap() {
        return overLapBitmap;
    }

    public Paint getPaint() {
        return bitmapPaint;
    }

    /**
     * The order matters: clip to the image bounds, draw the base image, blend the overlay over it
     * with bitmapPaint, then draw the live stroke under inverseMatrix.
     */
    @Override
    public void onDraw(@NonNull Canvas canvas) {
        canvas.clipRect(clipRect);
        super.onDraw(canvas);
        canvas.drawBitmap(overLapBitmap, drawMatrix, bitmapPaint);
        canvas.setMatrix(inverseMatrix);
        canvas.drawPath(strokePath, brushPaint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            viewRect.set(left, top, right, bottom);
            if (clipRect.isEmpty()) {
                clipRect.set(viewRect);
            } else {
                updateBitmapLayout();
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (viewWidth != MeasureSpec.getSize(widthMeasureSpec) || viewHeight != MeasureSpec.getSize(heightMeasureSpec)) {
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
    }

    /**
     * mapRadius(1) - mapRadius(0) reads the overlay's current scale. Scaling is free between 0.2
     * and 5; at or below 0.2 only enlarging passes, at or above 5 only shrinking. Example: at
     * scale 5.1 a factor of 1.1 is ignored and 0.9 applies.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float mapRadius = drawMatrix.mapRadius(1) - drawMatrix.mapRadius(0);
        if ((mapRadius > .2f && mapRadius < 5f) || (mapRadius <= .2f && detector
                .getScaleFactor() > 1f) || (mapRadius >= 5f && detector.getScaleFactor() < 1f)) {
            drawMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), focusX, focusY);
            invalidate();
        }
        return true;
    }

    /**
     * The pivot stays where the pinch began; it does not follow the fingers.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        focusX = detector.getFocusX();
        focusY = detector.getFocusY();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * The base image becomes a tiled shader and is set on brushPaint whatever the mode, so a
     * RESTORE brush samples it until setState or setSecondBitmap runs.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        firstBitmap = bitmap;
        firstShader = new BitmapShader(firstBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        brushPaint.setShader(firstShader);
    }

    /**
     * Only bitmapPaint changes; a RESTORE brush takes the new mode at the next setState call.
     */
    public void setMode(int index) {
        if (index == 0) {
            bitmapPaint.setXfermode(null);
        } else {
            bitmapPaint.setXfermode(new PorterDuffXfermode(blendModes[index - 1]));
        }
        invalidate();
    }

    /**
     * value is a percentage: 100 gives alpha 255, 50 gives 127.
     */
    public void setOpacity(int value) {
        bitmapPaint.setAlpha((int) (value * 2.55f));
        invalidate();
    }

    /**
     * The previous overlay is recycled here, so nothing may keep drawing it. The new one is fitted
     * by updateBitmapLayout, which also resets pan and pinch.
     */
    public void setSecondBitmap(Bitmap bitmap) {
        if (overLapBitmap != null && !overLapBitmap.isRecycled()) overLapBitmap.recycle();
        overLapBitmap = bitmap;
        secondShader = new BitmapShader(overLapBitmap, Shader.TileMode.REPEAT, Shader.TileMode
                .REPEAT);
        // A brush restoring from the old overlay paints from the new one.
        if (mode == BrushMode.RESTORE) brushPaint.setShader(secondShader);
        updateBitmapLayout();
    }

    /**
     * ZOOM leaves the brush paint as it is.
     */
    public void setState(BrushMode state) {
        this.mode = state;
        if (this.mode == BrushMode.ERASER) {
            brushPaint.setShader(firstShader);
            brushPaint.setAlpha(255);
            // The base image is painted as it is, not blended as the overlay is in RESTORE.
            brushPaint.setXfermode(null);
        } else if (this.mode == BrushMode.RESTORE) {
            brushPaint.setShader(secondShader);
            brushPaint.setXfermode(bitmapPaint.getXfermode());
            brushPaint.setAlpha(bitmapPaint.getAlpha());
        }
        // The shader just set takes the current zoom, image and overlay matrices (there is none to
        // take them before an overlay is set).
        if (brushPaint.getShader() != null) applyShaderMatrix();
    }

    /**
     * Keeps the given matrix object itself, so refreshMatrices has to run again whenever it is
     * changed in place.
     */
    public void setZoomMatrix(Matrix zoomMatrix) {
        this.zoomMatrix = zoomMatrix;
        refreshMatrices();
    }

    /**
     * ZOOM turns off stroke input; ERASER paints with the base image; RESTORE paints with the
     * overlay.
     */
    public enum BrushMode {
        ZOOM, ERASER, RESTORE
    }
}
