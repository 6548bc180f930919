/*
 * Draws all child views through one shared Matrix, so that pinching scales them and one-finger
 * dragging pans them as a unit. Events with two or more pointers go to a ScaleGestureDetector,
 * whose listener post-scales the matrix about the point where the pinch began. Single-finger drags
 * translate the matrix only while locked, and only when the touch starts inside the transformed
 * content rectangle. When a pinch or drag ends, finishGesture() pushes the new transform into the
 * scale overlay or the brush view, chosen by mode. dispatchDraw applies the matrix to the canvas
 * before the children draw.
 */
package com.brisatix.backgroundchanger.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import app.adjustment.BrushImageView;

/* Class used as container for processing and scale overlay in processing activity
 * it can transform [move, scale] all its child views at once */

public class ZoomLayout extends RelativeLayout {

    /**
     * Mode decides what finishGesture() refreshes: the scale overlay at child 1, or the brush view.
     */
    public static final int EDITING_MODE = 0;
    public static final int DRAWING_MODE = 1;
    /**
     * Shared by dispatchDraw, the scale listener and panning; getZoomMatrix and
     * getMatrixTransformations both return this same instance, so callers see later gestures.
     */
    public final Matrix transformMatrix = new Matrix();
    /**
     * Scratch array that onScale fills to read the current zoom before deciding whether to scale
     * further.
     */
    public final float[] matrixValues = new float[9];
    /**
     * Finger offset from touchStart at the previous move, so each move translates only by the
     * change since the last event.
     */
    public final PointF lastTouch = new PointF();
    /**
     * Only right and bottom are set here, in onMeasure, to the measured size; it is the
     * untransformed content area.
     */
    public final RectF contentBounds = new RectF();
    /**
     * contentBounds mapped through transformMatrix on each single-finger event, giving the
     * on-screen area used for the ACTION_DOWN hit test.
     */
    public final RectF visibleBounds = new RectF();
    public int mode;
    public float touchStartX, touchStartY;
    public boolean locked = false;
    public ScaleGestureDetector scaleDetector;
    public float focusX, focusY;
    /**
     * Set when a pinch ends, so the finger still down does not pan until a fresh ACTION_DOWN
     * clears it.
     */
    public boolean scaleEnded = false;
    /** Set once a pan or zoom has moved the content; cleared with transformMatrix. */
    public boolean transformed = false;

    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The focus is captured once, so every scale step of this pinch pivots about the point
            // where it started.
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            transformMatrix.getValues(matrixValues);
            // Only scale and translate are posted here, so MSCALE_X is the zoom. Inside 0.45 to
            // 4.5 any factor applies; at 0.4 a factor of 0.9 is dropped but 1.1 applies, giving
            // 0.44. Limits are checked before scaling, so one step can overshoot: 4.4 × 1.1 =
            // 4.84.
            if ((matrixValues[Matrix.MSCALE_X] > 0.45f && matrixValues[Matrix.MSCALE_X] < 4.5f) ||
                    (matrixValues[Matrix.MSCALE_X] <= 0.45f && detector.getScaleFactor() > 1)
                    || matrixValues[Matrix.MSCALE_X] >= 4.5f && detector.getScaleFactor() < 1) {
                transformMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), focusX, focusY);
                transformed = true;
                invalidate();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Blocks panning with the remaining finger, then syncs dependent views as after a
            // drag.
            scaleEnded = true;
            finishGesture();
        }
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    /**
     * Does nothing while unlocked. Child layout is assumed: child 1 is a BrushImageView, and the
     * last child of child 0 is the Editor.BrushView.
     */
    public final void finishGesture() {
        if (locked) {
            if (mode == EDITING_MODE) {
                BrushImageView scaleOverlay = (BrushImageView) getChildAt(1);
                scaleOverlay.refreshMatrices();
            } else if (mode == DRAWING_MODE) {
                // drawMatrix becomes the inverse of shaderMatrix and rValues its values;
                // inverseMatrix becomes the inverse of shaderMatrix concatenated with baseMatrix.
                Editor.BrushView drawView =
                        (Editor.BrushView) ((RelativeLayout) getChildAt(0)).getChildAt(((RelativeLayout) getChildAt(0)).getChildCount() - 1);
                drawView.shaderMatrix.invert(drawView.drawMatrix);
                drawView.drawMatrix.getValues(drawView.rValues);
                drawView.inverseMatrix.setConcat(drawView.shaderMatrix,
                        drawView.baseMatrix);
                drawView.inverseMatrix.invert(drawView.inverseMatrix);
                drawView.updateShaderMatrix();
                if (drawView.brushType == Editor.BrushView.BrushType.DASHED) {
                    // Dash lengths scale by density and the two matrix scales: with density 2,
                    // lValues scale 1 and rValues scale 0.5, dashes and gaps are 20 and 27, with
                    // phase 1.
                    drawView.maskPaint.setPathEffect(new DashPathEffect(new float[]{
                            20 * drawView.density / drawView.lValues[Matrix.MSCALE_X] *
                                    drawView.rValues[Matrix.MSCALE_X],
                            27 * drawView.density / drawView.lValues[Matrix.MSCALE_X] *
                                    drawView.rValues[Matrix.MSCALE_X]}, 1));
                }
                drawView.updateStrokeWidths();
            }
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // setMatrix replaces the canvas's matrix rather than concatenating, so children draw under
        // transformMatrix alone.
        canvas.setMatrix(transformMatrix);
        super.dispatchDraw(canvas);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (contentBounds.right != MeasureSpec.getSize(widthMeasureSpec) ||
                contentBounds.bottom != MeasureSpec.getSize(heightMeasureSpec)) {
            contentBounds.right = MeasureSpec.getSize(widthMeasureSpec);
            contentBounds.bottom = MeasureSpec.getSize(heightMeasureSpec);
        }
    }

    public Matrix getZoomMatrix() {
        return transformMatrix;
    }

    public Matrix getMatrixTransformations() {
        return transformMatrix;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        performClick();
        // Pinches reach the detector even when unlocked, but finishGesture then does nothing.
        if (event.getPointerCount() >= 2) {
            scaleDetector.onTouchEvent(event);
        } else if (locked) { // first finger detection
            transformMatrix.mapRect(visibleBounds, contentBounds);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning false on ACTION_DOWN outside the content leaves the rest of this
                    // gesture unclaimed.
                    if (!visibleBounds.contains(event.getX(), event.getY())) return false;
                    scaleEnded = false;
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                    // Always yields (0, 0): the first move is measured from the touch-down point.
                    lastTouch.x = event.getX() - touchStartX;
                    lastTouch.y = event.getY() - touchStartY;
                    break;
                case MotionEvent.ACTION_UP:
                    finishGesture();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!scaleEnded) {// don't pan with the finger left over from a scale gesture
                        // Start (100,100), previous offset (10,0), finger now at (115,105): the
                        // offset is (15,5), so the translation is (5,5).
                        transformMatrix.postTranslate(
                                event.getX() - touchStartX - lastTouch.x,
                                event.getY() - touchStartY - lastTouch.y);
                        transformed = true;
                        lastTouch.x = event.getX() - touchStartX;
                        lastTouch.y = event.getY() - touchStartY;
                        invalidate();
                    }
                    break;
            }
        }
        // Unlocked, single-finger events are not consumed.
        return locked;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setLock(boolean locked) {
        this.locked = locked;
    }
}
