/*
 * Hosts a layered photo editor on top of an image view: the view shows a background bitmap, and
 * image and text layers are sibling views in the activity's pLayout, each added right after itself
 * with four handle views. Touches reach onTouchEvent, which routes them in turn to the rotation
 * tracker, to a layer while its resize handle is held, to the scale detector for two fingers, or
 * to handle buttons, topmost-first hit testing and dragging. imageLayers and textLayers hold the
 * layers, while layerRefs and layerModes, kept parallel, record the stacking slots; currentLayer,
 * currentMode and selectedIndex name the selection across all four lists and must be updated
 * together. BrushView records finger strokes over a copied bitmap that applyBrushResult takes
 * back, and AdjustmentLayer shows a GPUImage preview while touch on the editor is switched off.
 * The first ImageLayer constructor sizes images from layoutWidth and layoutHeight, which onMeasure
 * sets.
 */
package com.brisatix.backgroundchanger.editor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisatix.backgroundchanger.R;

import app.adjustment.RotateGestureTracker;
import app.editor.LayerListFragment;
import app.editor.RotationHandler;
import filters.AppUtils;
import app.template.TemplateCategory;
import jp.co.cyberagent.android.gpuimage.GLTextureView;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Editor extends AppCompatImageView implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Filter preview made by setAdjustmentLayer and taken out of its parent by removeAdjustment.
     */
    public AdjustmentLayer adjustmentLayer;
    /**
     * Brush overlay whose sourceBitmap applyBrushResult moves into a layer or the background
     * before setting this field to null.
     */
    public BrushView drawer;
    public float density;
    /**
     * Icon offsets shared by every handle view and recomputed by each handle's onMeasure from the
     * handle size and the first icon's size.
     */
    public int iconOffsetY;
    public int iconOffsetX;
    /**
     * True when single-finger moves drag the selected layer; onScaleEnd clears it and the next
     * ACTION_UP sets it again, so moves that end a pinch drag nothing.
     */
    public boolean zoomMode;
    /**
     * Set by onLayout to a tenth of the background width, scaled when the view is wider than the
     * fitted background.
     */
    public float scaleStep;
    /**
     * Position of the last ACTION_DOWN on the editor; drags are measured from this point.
     */
    public float touchDownX;
    public float touchDownY;
    public float scaledDensity;
    /**
     * Kind of the selected layer: in TOOLS mode currentLayer indexes imageLayers, in TEXT mode it
     * indexes textLayers, and BACKGROUND means nothing is selected.
     */
    public LayerMode currentMode;
    /**
     * False while an adjustment preview is shown; onTouchEvent then consumes every event without
     * acting on any layer.
     */
    public boolean touchEnabled;
    public float pivotScale;
    public RecyclerView recycler;
    /**
     * Layout params shared by every handle view; each layer constructor replaces it with one of
     * the same size, since handleRadius depends only on density.
     */
    public RelativeLayout.LayoutParams handleParams;
    /**
     * Stacking slot of the selection, an index into layerRefs and layerModes, or -1; the layer
     * list shows it at selectedIndex + 1 because row 0 is the background.
     */
    public int selectedIndex;
    /**
     * Sizes read from the last measure specs; ImageLayer.onLayout and onLayout here compare their
     * ratio with bitmap ratios.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Size of the background as fitted by onMeasure; every layer view is given this size through
     * layerParams, so layer coordinates line up with the background.
     */
    public int layoutWidth;
    public int layoutHeight;
    /**
     * Owned by the editor: setImageBitmap recycles the previous one and keeps a copy of the new
     * one, and recycleBitmaps frees it.
     */
    public Bitmap backgroundBitmap = null;
    /**
     * Outline, icon and bitmap paint for image layers, 2 dp wide; its filtering flag smooths
     * scaled layer bitmaps.
     */
    public final Paint linePaint = new Paint();
    /**
     * Dashed paint for the centre guides drawn while an image layer is snapped.
     */
    public final Paint dashPaint = new Paint();
    /**
     * Paint for the handle circles, carrying a soft shadow of 3 dp.
     */
    public final Paint shadowPaint = new Paint();
    /**
     * Outline paint for the selected text layer; its width is divided by the layer's scale so the
     * outline stays about 2 dp on screen.
     */
    public final Paint guidePaint = new Paint();
    /**
     * Scratch matrix that receives the inverse of a layer's transform during hit testing.
     */
    public final Matrix touchMatrix = new Matrix();
    /**
     * Scratch matrix for the horizontal flip done by the mirror handle.
     */
    public final Matrix tempMatrix = new Matrix();
    /**
     * Touch point being mapped into a layer's own coordinates; mapPoints overwrites it, so it is
     * reloaded for each layer tested.
     */
    public final float[] layerPoint = new float[2];
    /**
     * Part of the current drag already applied since ACTION_DOWN, so each move applies only the
     * new part of the finger's travel.
     */
    public final PointF scrollOffset = new PointF();
    /**
     * Index into imageLayers or textLayers, chosen by currentMode, or -1 when nothing is selected.
     */
    public int currentLayer = -1;
    /**
     * Four white handle icons; the index equals the handle kind: 0 add, 1 clear, 2 resize, 3
     * mirror.
     */
    public final ArrayList<Bitmap> iconBitmaps = new ArrayList<>();
    /**
     * Image layers in creation order; addImageLayer allows at most seven.
     */
    public final ArrayList<ImageLayer> imageLayers = new ArrayList<>();
    /**
     * Text layers in creation order; the add handle allows at most ten.
     */
    public final ArrayList<TextLayer> textLayers = new ArrayList<>();
    /**
     * Kind of each stacking slot; it has one entry per entry of layerRefs and is added to, removed
     * from and swapped with it.
     */
    public final ArrayList<LayerMode> layerModes = new ArrayList<>();
    /**
     * Stacking order from bottom to top: entry i describes slot i, holding that slot number in
     * modeIndex and the layer's index in its kind's list in layerIndex.
     */
    public final ArrayList<LayerRef> layerRefs = new ArrayList<>();
    /**
     * Starts as 0 by 0; onMeasure sets it to the fitted size, and every layer view is added with
     * this one object.
     */
    public RelativeLayout.LayoutParams layerParams;
    public ScaleGestureDetector scaleDetector;
    public RotateGestureTracker rotationDetector;
    public float focusX;
    public float focusY;
    /**
     * Matrix entries that isUpright reads; entries 0 and 1 give the rotation.
     */
    public final float[] matrixValues = new float[9];
    /**
     * Set while the dragged or scaled image layer's centre lines are within a few dp of the
     * layout's centre lines; ImageLayer.onDraw then draws dashed guides.
     */
    public boolean snappedX = false;
    public boolean snappedY = false;
    public boolean snappedRotation = false;
    /**
     * True from a layer or scale gesture's start until its end; cleared by clearTouchActive.
     */
    public boolean touchActive = false;
    /**
     * The hosting activity; its pLayout receives every layer and handle view.
     */
    public EditorActivity activity;
    /**
     * Display width in pixels; onMeasure fits the background to this width instead of the width
     * from the measure spec.
     */
    public int screenWidth;
    public float lastAngle;

    /**
     * Valid only in TOOLS mode with a selection; with currentLayer at -1 the list lookup throws.
     */
    public ImageLayer getLayer() {
        return imageLayers.get(currentLayer);
    }

    /**
     * BACKGROUND means no layer is selected, TOOLS an image layer and TEXT a text layer.
     */
    public enum LayerMode {
        BACKGROUND,
        TOOLS,
        TEXT
    }

    /**
     * Text view that draws its string and rounded background itself through transform, instead of
     * using the text view's layout; it is sized to the whole layout area and owns four handle
     * views placed at the corners of its text box.
     */
    public class TextLayer extends AppCompatTextView {
        public final ArrayList<TextHandle> handles;
        /**
         * Text box in layer coordinates: measured text width widened by padding on each side, top
         * at 0 and bottom at ascent plus descent.
         */
        public final RectF bounds;
        public final Matrix transform;
        public final float[] center;
        /**
         * Corners of bounds: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
         */
        public final float[][] corners;
        public final Rect textBounds;
        public final Paint backgroundPaint;
        /**
         * Half the side of a handle view, 15 dp; also the half-width of the handle's hit square.
         */
        public final float handleRadius;
        public float padding;
        public float cornerRadius;
        public float touchStartX;
        public float touchStartY;
        /**
         * Distance from the mapped centre to the last touch; during ACTION_MOVE it briefly holds
         * the scale ratio instead.
         */
        public float pivotRadius;
        public List<Typeface> typefaces;
        public String text;
        public int textColor;
        public int shadowColor;
        public float shadowRadius;
        public float shadowDx;
        public float shadowDy;
        public int textAlpha;
        public int shadowAlpha;
        public int backgroundAlpha;
        /**
         * Both 10 dp; the shadow setters multiply slider values by these units, and the getters
         * divide by them.
         */
        public float radiusUnit;
        public float shadowUnit;
        /**
         * Colour of the rounded background; when its alpha is not 0, applyShadow moves the shadow
         * from the text to the background.
         */
        public int backgroundColor;

        public TextLayer(Context context, String text) {
            super(context, null);
            this.bounds = new RectF();
            this.transform = new Matrix();
            this.center = new float[2];
            this.handles = new ArrayList<>();
            this.corners = new float[4][2];
            this.textBounds = new Rect();
            // Handle size is fixed in dp, so it does not change with the layer's zoom.
            this.handleRadius = 15.0F * Editor.this.density;
            this.textColor = Color.WHITE;
            this.backgroundPaint = new Paint();
            this.shadowColor = 0;
            this.shadowRadius = 0.0F;
            this.shadowDx = 0.0F;
            this.shadowDy = 0.0F;
            this.textAlpha = 255;
            this.shadowAlpha = 255;
            this.backgroundAlpha = 255;
            this.backgroundColor = 0;
            this.text = text;
            // A background colour of 0 is fully transparent, so a new layer shows only its text.
            this.backgroundPaint.setColor(0);
            this.backgroundPaint.setAntiAlias(true);
            this.backgroundPaint.setDither(true);
            this.backgroundPaint.setFilterBitmap(true);
            this.backgroundPaint.setStyle(Paint.Style.FILL);
            // Kinds 0 to 3 choose both the corner and the icon; handles.get(2) is the resize
            // handle that onTouchEvent arms.
            this.handles.add(new TextHandle(this.getContext(), (byte) 0));
            this.handles.add(new TextHandle(this.getContext(), (byte) 1));
            this.handles.add(new TextHandle(this.getContext(), (byte) 2));
            this.handles.add(new TextHandle(this.getContext(), (byte) 3));
            this.padding = 4.0F * Editor.this.density;
            // Rounded corners use the same radius as the horizontal padding, 4 dp.
            this.cornerRadius = this.padding;
            this.shadowUnit = 10.0F * Editor.this.density;
            this.radiusUnit = this.shadowUnit;
            this.setText(text);
            this.setTextSize(18.0F * Editor.this.scaledDensity);
            this.setTextColor(this.textColor);
            // Bounds are measured after setTextSize, because getPaint already carries the new size
            // here.
            this.updateTextBounds();
            int size = (int) (2.0F * this.handleRadius);
            // Square params of twice the handle radius, shared with every other handle view.
            handleParams = new RelativeLayout.LayoutParams(size, size);
        }

        /**
         * Removes the layer and its handle views, then drops textLayers at currentLayer, so the
         * layer passed in must be the selected text layer; removeLayer runs while currentMode is
         * still TEXT, which it needs to pick which refs to renumber.
         */
        public static void deleteLayer(TextLayer layer, ViewGroup viewGroup) {
            if (layer == null) throw new NullPointerException();
            viewGroup.removeView(layer);
            for (TextHandle handle : layer.handles) {
                viewGroup.removeView(handle);
            }
            layer.handles.clear();
            layer.getEditor().textLayers.remove(layer.getEditor().currentLayer);
            Editor.removeLayer(layer.getEditor(), layer.getEditor().currentLayer);
            // removeLayer has set selectedIndex to -1, so this scrolls the layer list to row 0,
            // the background.
            layer.getEditor().scrollRecyclerToSelection();
        }

        /**
         * GONE handles stay children of the parent, so the five-child blocks that moveLayer counts
         * keep their size.
         */
        public static void hideHandles(TextLayer textLayer) {
            for (TextHandle handle : textLayer.handles) {
                handle.setVisibility(View.GONE);
            }
        }

        /**
         * Moves the layer by only the part of the drag not yet applied. Example: down at x 100
         * gives a first move to 110 a delta of 10 and sets scrollOffset.x to 10; a move to 115
         * then gives 115 - 100 - 10 = 5.
         */
        public static void dragText(TextLayer layer, MotionEvent event) {
            if (layer == null) throw new NullPointerException();
            float deltaX = event.getX() - layer.getEditor().touchDownX - layer.getEditor().scrollOffset.x;
            float deltaY = event.getY() - layer.getEditor().touchDownY - layer.getEditor().scrollOffset.y;
            layer.transform.postTranslate(deltaX, deltaY);
            layer.invalidate();
            layer.getEditor().scrollOffset.x = event.getX() - layer.getEditor().touchDownX;
            layer.getEditor().scrollOffset.y = event.getY() - layer.getEditor().touchDownY;
        }

        /**
         * Adds the layer and then its four handles right after it, forming the block of five
         * children that moveLayer and removeViews rely on; unlike the image version it leaves
         * selectedIndex alone.
         */
        public static void attachLayer(TextLayer textLayer, ViewGroup viewGroup) {
            viewGroup.addView(textLayer, textLayer.getEditor().layerParams);
            for (TextHandle handle : textLayer.handles) {
                viewGroup.addView(handle, textLayer.getEditor().handleParams);
            }
        }

        /**
         * Takes the tight text width from getTextBounds, then replaces the vertical extent with
         * font metrics so the box has the same height for any string. Example: ascent -20 and
         * descent 5 give a box from 0 to 25, and onDraw puts the baseline at 20.
         */
        public final void updateTextBounds() {
            this.getPaint().getTextBounds(this.text, 0, this.text.length(), this.textBounds);
            Log.v("Editor", "//|\\ bounds.top = " + this.textBounds.top);
            Log.v("Editor", "//|\\ getPaint().ascent = " + this.getPaint().getFontMetrics().ascent);
            Log.v("Editor", "//|\\ FontMetrics().descent = " + this.getPaint().getFontMetrics().descent);
            Log.v("Editor", "//|\\ FontMetrics().top = " + this.getPaint().getFontMetrics().top);
            Log.v("Editor", "Leading = " + this.getPaint().getFontMetrics().leading);
            // Top is forced to 0 because onDraw draws the baseline at -ascent, which puts the top
            // of the ascent at y 0.
            this.textBounds.top = 0;
            float ascent = -this.getPaint().ascent();
            this.textBounds.bottom = (int) (ascent + this.getPaint().descent());
            this.bounds.set(this.textBounds);
            // Padding widens only the left and right sides; the top and bottom follow the font
            // metrics.
            this.bounds.right = this.bounds.right + this.padding;
            this.bounds.left = this.bounds.left - this.padding;
            this.corners[0][0] = this.bounds.left;
            this.corners[0][1] = this.bounds.top;
            this.corners[1][0] = this.bounds.right;
            this.corners[1][1] = this.bounds.top;
            this.corners[2][0] = this.bounds.left;
            this.corners[2][1] = this.bounds.bottom;
            this.corners[3][0] = this.bounds.right;
            this.corners[3][1] = this.bounds.bottom;
            this.updateCenter();

            // Each handle sits on the corner of the text box that matches its kind.
            for (TextHandle handle : this.handles) {
                handle.basePoint[0] = this.bounds.left;
                handle.basePoint[1] = this.bounds.top;
                byte kind = handle.kind;
                // Kind 1 keeps the top-left default; kind 0 goes top-right, kind 2 bottom-right
                // and kind 3 bottom-left, the same corners as the image handles.
                if (kind == 2) {
                    handle.basePoint[1] = this.bounds.bottom;
                    handle.basePoint[0] = this.bounds.right;
                } else if (kind == 0) {
                    handle.basePoint[0] = this.bounds.right;
                } else if (kind == 3) {
                    handle.basePoint[1] = this.bounds.bottom;
                }
            }
        }

        /**
         * setMatrix replaces the whole canvas matrix, including the view's own offset, so drawing
         * relies on the layer sitting at the layout's origin; the handles are laid out here, so
         * they only follow the layer after an invalidate.
         */
        @Override
        public void onDraw(Canvas canvas) {
            canvas.setMatrix(this.transform);
            canvas.drawRoundRect(this.bounds, this.cornerRadius, this.cornerRadius, this.backgroundPaint);
            canvas.drawText(this.text, 0.0F, -this.getPaint().getFontMetrics().ascent, this.getPaint());
            // View does not override equals, so this is an identity test: the outline appears only
            // on the selected text layer while text mode is active.
            if (Editor.this.currentLayer != -1 && Editor.this.isTextMode() && Editor.this.textLayers.get(Editor.this.currentLayer).equals(this)) {
                canvas.drawLine(this.corners[0][0], this.corners[0][1], this.corners[2][0], this.corners[2][1], Editor.this.guidePaint);
                canvas.drawLine(this.corners[0][0], this.corners[0][1], this.corners[1][0], this.corners[1][1], Editor.this.guidePaint);
                canvas.drawLine(this.corners[1][0], this.corners[1][1], this.corners[3][0], this.corners[3][1], Editor.this.guidePaint);
                canvas.drawLine(this.corners[2][0], this.corners[2][1], this.corners[3][0], this.corners[3][1], Editor.this.guidePaint);
            }

            for (TextHandle handle : this.handles) {
                // Each handle is laid out as a square centred on its corner mapped into view
                // coordinates.
                this.transform.mapPoints(handle.mappedPoint, handle.basePoint);
                handle.layout((int) (handle.mappedPoint[0] - this.handleRadius), (int) (handle.mappedPoint[1] - this.handleRadius), (int) (handle.mappedPoint[0] + this.handleRadius), (int) (handle.mappedPoint[1] + this.handleRadius));
            }

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            super.performClick();
            // The centre is recomputed and mapped into view coordinates on every event, because
            // the transform may have changed since the last one.
            this.updateCenter();
            this.transform.mapPoints(this.center);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.touchStartX = event.getX();
                    this.touchStartY = event.getY();
                    this.pivotRadius = (float) Math.sqrt(Math.pow(this.touchStartX - this.center[0], 2.0D) + Math.pow(this.touchStartY - this.center[1], 2.0D));
                    Editor.this.touchActive = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // Releasing the finger disarms the resize handle, so the editor stops
                    // forwarding events here.
                    this.handles.get(2).selected = false;
                    Editor.this.clearTouchActive();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float prevX = this.touchStartX - this.center[0];
                    float prevY = this.touchStartY - this.center[1];
                    float currX = event.getX() - this.center[0];
                    float currY = event.getY() - this.center[1];
                    float currRadius = (float) Math.sqrt(Math.pow(currX, 2.0D) + Math.pow(currY, 2.0D));
                    // The cross product of the previous and current vectors divided by their
                    // lengths is the sine of the turn between them. Example: from (100, 0) to
                    // (100, 10) the cross product is 1000 and the lengths are 100 and about 100.5,
                    // giving a sine of about 0.0995 and about 5.7 degrees.
                    float angle = (float) Math.toDegrees(Math.asin((prevX * currY - prevY * currX) / (this.pivotRadius * currRadius)));
                    // Ratio of the new distance to the old one is the scale step; moving from 100
                    // px to 110 px from the centre gives 1.1.
                    this.pivotRadius = currRadius / this.pivotRadius;
                    // Rotation is applied before the transform about the box centre in layer
                    // coordinates, and scaling after it about the same point in view coordinates,
                    // so both keep the centre fixed.
                    this.transform.preRotate(angle, this.bounds.centerX(), this.bounds.centerY());
                    transform.postScale(pivotRadius, pivotRadius, center[0], center[1]);
                    // mapRadius(0) is 0, so the width is 2 dp divided by the layer's scale; since
                    // the canvas draws through the transform, the outline stays about 2 dp on
                    // screen.
                    guidePaint.setStrokeWidth(2.0F * density / transform.mapRadius(1.0F) - transform.mapRadius(0.0F));
                    this.invalidate();
                    // Restores the real distance, which the next move event uses as its
                    // denominator.
                    this.pivotRadius = currRadius;
                    this.touchStartX = event.getX();
                    this.touchStartY = event.getY();
            }

            return super.onTouchEvent(event);
        }

        /**
         * Raises the handles after the layer so they stay drawn above it.
         */
        @Override
        public void bringToFront() {
            super.bringToFront();
            for (TextHandle handle : this.handles) {
                handle.bringToFront();
            }

        }

        /**
         * Returns the live transform; onScale posts scaling onto the returned matrix, so changes
         * made through it move the layer.
         */
        @Override
        public Matrix getMatrix() {
            return this.transform;
        }

        public void updateCenter() {
            this.center[0] = this.bounds.centerX();
            this.center[1] = this.bounds.centerY();
        }

        /**
         * Places the shadow on the rounded background when the background colour is visible and on
         * the text otherwise, clearing the other one. Every caller passes shadowRadius as radius,
         * so both branches use the same radius.
         */
        public final void applyShadow(float radius, float dx, float dy, int color) {
            if (Color.alpha(this.backgroundColor) != 0 && this.backgroundColor != 0) {
                this.getPaint().setShadowLayer(0.0F, 0.0F, 0.0F, 0);
                this.backgroundPaint.setShadowLayer(this.shadowRadius, dx, dy, color);
            } else {
                this.getPaint().setShadowLayer(radius, dx, dy, color);
                this.backgroundPaint.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
            }

            this.invalidate();
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        /**
         * Keeps the layer's own textAlpha and takes only the red, green and blue parts of color.
         * Example: textAlpha 128 and opaque red give 0x80FF0000; the colour goes straight to the
         * paint that onDraw uses.
         */
        @Override
        public void setTextColor(int color) {
            this.textColor = Color.argb(this.textAlpha, Color.red(color), Color.green(color), Color.blue(color));
            this.getPaint().setColor(this.textColor);
            this.invalidate();
        }

        private Editor getEditor() {
            return Editor.this;
        }

        /**
         * Small view that draws one handle button; TextLayer.onDraw positions it, and
         * Editor.onTouchEvent tests it with hitTest instead of relying on its clicks.
         */
        public class TextHandle extends View {
            public final float[] basePoint = new float[2];
            public final float[] mappedPoint = new float[2];
            public boolean selected = false;
            public final byte kind;

            /**
             * Hit square of side twice the handle radius around the corner mapped through the
             * current transform, compared with the event's coordinates; the edges are excluded.
             */
            public boolean hitTest(MotionEvent event) {
                TextLayer.this.transform.mapPoints(this.mappedPoint, this.basePoint);
                return this.mappedPoint[0] - TextLayer.this.handleRadius < event.getX() && event.getX() < this.mappedPoint[0] + TextLayer.this.handleRadius && this.mappedPoint[1] - TextLayer.this.handleRadius < event.getY() && event.getY() < this.mappedPoint[1] + TextLayer.this.handleRadius;
            }

            @Override
            public void onDraw(Canvas canvas) {
                float r = TextLayer.this.handleRadius;
                // Circle inset by 1 dp from the view's edge, drawn with the shadowed paint.
                canvas.drawCircle(r, r, r - Editor.this.density, Editor.this.shadowPaint);
                // The icon index equals the handle kind, so the order of icons in the Editor
                // constructor decides each button's picture.
                canvas.drawBitmap(Editor.this.iconBitmaps.get(this.kind), Editor.this.iconOffsetX, Editor.this.iconOffsetY, Editor.this.linePaint);
            }

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Centres the icon using the first icon's size; handle views are square, so the
                // width-based and height-based offsets are equal.
                Editor.this.iconOffsetY = (View.MeasureSpec.getSize(widthMeasureSpec) - Editor.this.iconBitmaps.get(0).getWidth()) / 2;
                Editor.this.iconOffsetX = (View.MeasureSpec.getSize(heightMeasureSpec) - Editor.this.iconBitmaps.get(0).getHeight()) / 2;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                super.performClick();
                // Only the resize handle (kind 2) arms itself on touch down, which makes the
                // editor forward later events to the layer.
                if (event.getAction() == MotionEvent.ACTION_DOWN && this.kind == 2) {
                    this.selected = true;
                }

                return super.onTouchEvent(event);
            }

            public TextHandle(Context context, byte kind) {
                super(context);
                this.kind = kind;
            }

            @Override
            public boolean performClick() {
                return super.performClick();
            }
        }

        final Editor getEditorInstance() {
            return Editor.this;
        }
    }

    /**
     * Overlay that records a finger stroke in view coordinates (rawPath) and in bitmap coordinates
     * (mappedPath, through the inverse of baseMatrix), draws rawPath with the paints of the
     * current brush type, and on ACTION_UP restarts a loader in the activity. Touches are ignored
     * while any loader runs.
     */
    public static class BrushView extends View {
        /**
         * Type to return to when erasing ends; applyType keeps it up to date, and setEnabledMode
         * applies it.
         */
        public BrushType savedType;
        public boolean enabled;
        public BrushType brushType;
        /**
         * Kept across strokes: ACTION_DOWN only adds a moveTo, so onDraw shows every stroke made
         * so far.
         */
        public final Path rawPath = new Path();
        /**
         * Reset at each ACTION_DOWN, so it holds only the current stroke, in bitmap coordinates.
         */
        public final Path mappedPath = new Path();
        /**
         * drawPaint and glowPaint use widths scaled by baseMatrix (lValues); maskPaint and
         * blurPaint get the same styles at widths scaled by shaderMatrix (rValues).
         */
        public final Paint drawPaint = new Paint();
        public final Paint glowPaint = new Paint();
        public final Paint blurPaint = new Paint();
        public final Paint maskPaint = new Paint();
        public final PointF lastRaw = new PointF();
        public final PointF lastMapped = new PointF();
        /**
         * Current touch mapped into bitmap coordinates; filled before the action switch so every
         * branch sees the same point.
         */
        public final float[] touchPoint = new float[2];
        public final Matrix inverseMatrix = new Matrix();
        public final Matrix drawMatrix = new Matrix();
        /**
         * Matrix entries read once in the constructor; entry 0 is the x scale used for every
         * stroke width.
         */
        public final float[] lValues = new float[9];
        public final float[] rValues = new float[9];
        /**
         * Multiplies every stroke width; updateStrokeWidths applies a changed value.
         */
        public float widthFactor = 0.5F;
        /**
         * Brush opacity from 0 to 1; applyAlpha turns it into a paint alpha, except that erasing
         * is always opaque.
         */
        public float alpha = 1.0F;
        /**
         * Minimum finger travel on either axis, 10 dp, before a move extends the path.
         */
        public float touchSlop;
        public int color;
        public Bitmap sourceBitmap;
        public float density;
        public float baseWidth;
        public RectF clipRect;
        public Context context;
        public Matrix baseMatrix;
        public Matrix shaderMatrix;

        /**
         * First undoes what the current type changed on the paints, then records savedType and
         * configures the paints for the new type. While erasing, choosing another type only stores
         * it in savedType and stays in erase; a later applyType with that same type leaves erase.
         */
        public void applyType(BrushType type) {
            BrushType neon = BrushType.NEON;
            BrushType dashed = BrushType.DASHED;
            BrushType erase = BrushType.ERASE;
            if (this.brushType == dashed) {
                this.maskPaint.setPathEffect(null);
                this.drawPaint.setPathEffect(null);
            } else if (this.brushType == erase) {
                if (this.savedType != type) {
                    this.savedType = type;
                    return;
                }

                this.maskPaint.setShader(null);
                this.drawPaint.setShader(null);
                this.applyAlpha(false);
            } else if (this.brushType == neon) {
                // Neon turned the core paints white, so leaving it restores the brush colour.
                this.maskPaint.setColor(this.color);
                this.drawPaint.setColor(this.color);
                this.applyAlpha(false);
            }

            // savedType becomes the type being left, except when leaving erase, where it becomes
            // the requested type.
            BrushType previousType = this.brushType;
            if (previousType == erase) {
                this.savedType = type;
            } else {
                this.savedType = previousType;
            }

            this.brushType = type;
            if (type == BrushType.NORMAL) {
                // Width is baseWidth times the matrix's x scale times widthFactor. Example:
                // baseWidth 40, scale 0.5 and factor 0.5 give 10.
                this.maskPaint.setStrokeWidth(this.baseWidth * this.rValues[0] * this.widthFactor);
                this.drawPaint.setStrokeWidth(this.baseWidth * this.lValues[0] * this.widthFactor);
            } else if (type == neon) {
                this.glowPaint.setStrokeWidth(this.baseWidth * this.lValues[0] * this.widthFactor);
                // Blur radius is half the glow width plus 1, so a 10 px glow blurs by 6 px.
                this.glowPaint.setMaskFilter(new BlurMaskFilter(this.glowPaint.getStrokeWidth() / 2.0F + 1.0F, BlurMaskFilter.Blur.NORMAL));
                // A white core one fifth as wide as the coloured glow; with a 10 px glow the core
                // is 2 px.
                this.drawPaint.setStrokeWidth(this.glowPaint.getStrokeWidth() * 0.2F);
                this.drawPaint.setColor(Color.WHITE);
                this.blurPaint.setStrokeWidth(this.baseWidth * this.rValues[0] * this.widthFactor);
                this.blurPaint.setMaskFilter(new BlurMaskFilter(this.blurPaint.getStrokeWidth() / 2.0F + 1.0F, BlurMaskFilter.Blur.NORMAL));
                this.maskPaint.setStrokeWidth(this.blurPaint.getStrokeWidth() * 0.2F);
                this.maskPaint.setColor(Color.WHITE);
            } else if (type == erase) {
                this.maskPaint.setStrokeWidth(this.baseWidth * this.rValues[0] * this.widthFactor);
                this.drawPaint.setStrokeWidth(this.baseWidth * this.lValues[0] * this.widthFactor);
                // Both paints fill strokes with pixels of sourceBitmap, tiled, so erasing paints
                // the source picture back.
                this.maskPaint.setShader(new BitmapShader(this.sourceBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                this.drawPaint.setShader(new BitmapShader(this.sourceBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                this.updateShaderMatrix();
                // Erasing always uses full opacity, whatever alpha holds.
                this.applyAlpha(true);
            } else if (type == dashed) {
                this.maskPaint.setStrokeWidth(this.baseWidth * this.rValues[0] * this.widthFactor * 0.25F);
                this.drawPaint.setStrokeWidth(this.baseWidth * this.lValues[0] * this.widthFactor * 0.25F);
                // Dashes of 20 dp drawn and 27 dp skipped, with a phase of 1.
                this.drawPaint.setPathEffect(new DashPathEffect(new float[]{this.density * 20.0F, this.density * 27.0F}, 1.0F));
                // Dash lengths are rescaled by rValues[0] / lValues[0] so the mask's dashes fall
                // where the visible ones do in bitmap space.
                this.maskPaint.setPathEffect(new DashPathEffect(new float[]{20.0F * this.density / this.lValues[0] * this.rValues[0], this.density * 27.0F / this.lValues[0] * this.rValues[0]}, 1.0F));
            }

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false while a loader runs refuses the gesture, so a stroke cannot begin
            // during processing.
            if (LoaderManager.getInstance((AppCompatActivity) this.context).hasRunningLoaders()) {
                return false;
            } else {
                super.performClick();
                // Maps the touch into bitmap space through the inverse of baseMatrix.
                this.inverseMatrix.mapPoints(this.touchPoint, new float[]{event.getX(), event.getY()});
                super.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        this.mappedPath.reset();
                        this.rawPath.moveTo(event.getX(), event.getY());
                        this.mappedPath.moveTo(this.touchPoint[0], this.touchPoint[1]);
                        this.saveTouchPoint(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Loader id 10 is started for neon strokes and id 5 for every other type;
                        // the activity is its callback.
                        LoaderManager.getInstance((EditorActivity) this.context).restartLoader(this.brushType == BrushType.NEON ? 10 : 5, null, (EditorActivity) this.context).forceLoad();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Points closer than touchSlop on both axes are skipped; otherwise the
                        // last point is the control point and the new point the end of a quadratic
                        // segment.
                        if (Math.abs(event.getX() - this.lastRaw.x) >= this.touchSlop || Math.abs(event.getY() - this.lastRaw.y) >= this.touchSlop) {
                            this.rawPath.quadTo(this.lastRaw.x, this.lastRaw.y, event.getX(), event.getY());
                            this.mappedPath.quadTo(this.lastMapped.x, this.lastMapped.y, this.touchPoint[0], this.touchPoint[1]);
                            this.saveTouchPoint(event);
                        }
                }

                this.invalidate();
                // Returning enabled decides whether the view keeps the gesture; false on
                // ACTION_DOWN stops later events of that gesture reaching it.
                return this.enabled;
            }
        }

        /**
         * The context must be an Activity for the display metrics and an AppCompatActivity for the
         * loader calls in onTouchEvent.
         */
        public BrushView(Context context, float baseWidth, RectF clipRect, Matrix baseMatrix, Bitmap bitmap, Matrix shaderMatrix, int color) {
            super(context);
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            this.touchSlop = metrics.density * 10.0F;
            this.color = color;
            // Works on a copy of the bitmap; applyBrushResult later hands this copy to the editor.
            this.sourceBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
            this.density = metrics.density;
            this.baseWidth = baseWidth;
            this.clipRect = clipRect;
            this.context = context;
            this.baseMatrix = baseMatrix;
            this.shaderMatrix = shaderMatrix;
            // If baseMatrix cannot be inverted, invert returns false and inverseMatrix stays the
            // identity.
            baseMatrix.invert(this.inverseMatrix);
            this.configurePaint(this.maskPaint);
            this.configurePaint(this.drawPaint);
            this.configurePaint(this.glowPaint);
            this.configurePaint(this.blurPaint);
            // Software rendering so the blur mask filters of the neon brush take effect.
            this.setLayerType(LAYER_TYPE_SOFTWARE, this.glowPaint);
            this.baseMatrix.getValues(this.lValues);
            this.shaderMatrix.getValues(this.rValues);
            // brushType is still null here, so no undo branch runs and savedType becomes null.
            this.applyType(BrushType.NORMAL);
            this.updateStrokeWidths();
        }

        /**
         * eraseFlag switches to erasing whatever enableFlag is; otherwise disabling only records
         * the flag, and enabling returns to savedType, or NORMAL when none was saved.
         */
        public void setEnabledMode(boolean enableFlag, boolean eraseFlag) {
            this.enabled = enableFlag;
            BrushType type;
            if (eraseFlag) {
                type = BrushType.ERASE;
            } else {
                if (!enableFlag) {
                    return;
                }
                type = this.savedType;
                if (type == null) {
                    type = BrushType.NORMAL;
                }
            }

            applyType(type);
        }

        /**
         * The mask paint's alpha is set first and copied to the other three paints. Example: alpha
         * 0.5 gives 127 outside erase mode.
         */
        public final void applyAlpha(boolean eraseFlag) {
            if (eraseFlag) {
                this.maskPaint.setAlpha(255);
            } else {
                this.maskPaint.setAlpha((int) (this.alpha * 255.0F));
            }

            this.drawPaint.setAlpha(this.maskPaint.getAlpha());
            this.glowPaint.setAlpha(this.maskPaint.getAlpha());
            this.blurPaint.setAlpha(this.maskPaint.getAlpha());
        }

        /**
         * Round joins and caps keep stroke ends and corners smooth at any width.
         */
        public final void configurePaint(Paint paint) {
            paint.setAntiAlias(true);
            paint.setColor(this.color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * Stores both the view-space and the bitmap-space point, so the next segment of each path
         * starts where the last one ended.
         */
        public final void saveTouchPoint(MotionEvent event) {
            this.lastRaw.x = event.getX();
            this.lastRaw.y = event.getY();
            this.lastMapped.x = this.touchPoint[0];
            this.lastMapped.y = this.touchPoint[1];
        }

        /**
         * setConcat applies baseMatrix first and shaderMatrix second; the result becomes the local
         * matrix of drawPaint's shader when one is set.
         */
        public final void updateShaderMatrix() {
            Matrix matrix = new Matrix();
            matrix.setConcat(this.shaderMatrix, this.baseMatrix);
            if (this.drawPaint.getShader() != null) {
                this.drawPaint.getShader().setLocalMatrix(matrix);
            }

        }

        /**
         * Recomputes widths for the current type, for example after widthFactor changes; neon's
         * blur filters are rebuilt because their radius comes from the width.
         */
        public final void updateStrokeWidths() {
            BrushType neon = BrushType.NEON;
            BrushType dashed = BrushType.DASHED;
            if (this.brushType == neon) {
                this.blurPaint.setStrokeWidth(this.baseWidth * this.rValues[0] * this.widthFactor);
                this.blurPaint.setMaskFilter(new BlurMaskFilter(this.blurPaint.getStrokeWidth() / 2.0F + 1.0F, BlurMaskFilter.Blur.NORMAL));
                this.glowPaint.setStrokeWidth(this.baseWidth * this.lValues[0] * this.widthFactor);
                this.glowPaint.setMaskFilter(new BlurMaskFilter(this.glowPaint.getStrokeWidth() / 2.0F + 1.0F, BlurMaskFilter.Blur.NORMAL));
                this.setStrokeScale(0.2F);
            } else {
                BrushType normal = BrushType.NORMAL;
                BrushType erase = BrushType.ERASE;
                if (this.brushType == normal || this.brushType == erase) {
                    this.setStrokeScale(1.0F);
                } else if (this.brushType == dashed) {
                    this.setStrokeScale(0.25F);
                }
            }

        }

        /**
         * multiplier is 1 for normal and erase, 0.25 for dashed and 0.2 for the neon cores.
         */
        public final void setStrokeScale(float multiplier) {
            this.maskPaint.setStrokeWidth(this.baseWidth * this.rValues[0] * this.widthFactor * multiplier);
            this.drawPaint.setStrokeWidth(this.baseWidth * this.lValues[0] * this.widthFactor * multiplier);
        }

        /**
         * The clip is set while baseMatrix is active, so it is kept in device space and still
         * limits the strokes drawn afterwards through drawMatrix; strokes therefore stay inside
         * the picture's area on screen.
         */
        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.setMatrix(this.baseMatrix);
            canvas.clipRect(this.clipRect);
            canvas.setMatrix(this.drawMatrix);
            // For neon the blurred glow is drawn first and the thin core over it.
            if (this.brushType == BrushType.NEON) {
                canvas.drawPath(this.rawPath, this.glowPaint);
            }

            canvas.drawPath(this.rawPath, this.drawPaint);
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        public enum BrushType {
            NORMAL,
            NEON,
            DASHED,
            ERASE;
        }
    }

    /**
     * Image view sized to the whole layout area that draws its bitmap through transform itself; it
     * owns four handle views placed at the bitmap's corners.
     */
    public class ImageLayer extends AppCompatImageView {
        public final float[] center;
        public final ArrayList<ImageHandle> handles;
        public final Matrix transform;
        public final float handleRadius;
        /**
         * Bitmap rectangle in layer coordinates, from (0, 0) to its width and height; hit testing
         * maps touches into this space.
         */
        public RectF bounds;
        /**
         * Bitmap corners in view coordinates, refreshed only by onDraw while this layer is
         * selected; the centre-snap tests and the adjustment border read them.
         */
        public float[][] corners;
        public Bitmap bitmap;
        /**
         * Unmapped corners: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
         */
        public float[][] baseCorners;
        /**
         * Distance from the mapped centre to the last touch; it holds the scale ratio for a moment
         * during ACTION_MOVE.
         */
        public float lastRadius;
        public float lastTouchX;
        public float lastTouchY;
        /**
         * Set by onLayout to 14 percent of the bitmap width, scaled when the view is wider than
         * the bitmap's fitted width.
         */
        public float handleOffset;

        /**
         * Fits the bitmap's longer side to 70 percent of the layout and centres it. Example:
         * layout 1000 by 800 and bitmap 2000 by 1000 give scale 0.35, a 700 by 350 image, and
         * offsets of 150 and 225.
         */
        public ImageLayer(Context context, Bitmap bitmap) {
            super(context, null);
            this.center = new float[2];
            this.handles = new ArrayList<>();
            this.baseCorners = new float[4][2];
            this.corners = new float[4][2];
            this.handleRadius = 15.0F * Editor.this.density;
            this.bitmap = bitmap;
            this.transform = new Matrix();
            float scale;
            if (this.bitmap.getWidth() > this.bitmap.getHeight()) {
                scale = (float) Editor.this.layoutWidth * 0.7F / (float) this.bitmap.getWidth();
            } else {
                scale = (float) Editor.this.layoutHeight * 0.7F / (float) this.bitmap.getHeight();
            }

            float offsetX = ((float) Editor.this.layoutWidth - scale * (float) this.bitmap.getWidth()) / 2.0F;
            float offsetY = ((float) Editor.this.layoutHeight - scale * (float) this.bitmap.getHeight()) / 2.0F;
            this.transform.setScale(scale, scale);
            this.transform.postTranslate(offsetX, offsetY);
            this.initCorners();
        }

        /**
         * The given matrix is stored as the transform itself, so later edits to the layer change
         * that matrix object as well.
         */
        public ImageLayer(Context context, Bitmap bitmap, Matrix matrix, TemplateCategory.TemplateItem.ItemKind kind) {
            super(context, null);
            this.center = new float[2];
            this.handles = new ArrayList<>();
            this.baseCorners = new float[4][2];
            this.corners = new float[4][2];
            this.handleRadius = 15.0F * Editor.this.density;
            this.bitmap = bitmap;
            this.transform = matrix;
            this.initCorners();
        }

        /**
         * Duplicates a layer with its own bitmap copy and matrix copy, shifted 6 dp right and down
         * so the copy shows beside the original.
         */
        public ImageLayer(Context context, ImageLayer imageLayer) {
            super(context, null);
            this.center = new float[2];
            this.handles = new ArrayList<>();
            this.baseCorners = new float[4][2];
            this.corners = new float[4][2];
            this.handleRadius = 15.0F * Editor.this.density;
            this.bitmap = imageLayer.bitmap.copy(imageLayer.bitmap.getConfig(), true);
            this.transform = new Matrix(imageLayer.transform);
            float offset = 6.0F * Editor.this.density;
            this.transform.postTranslate(offset, offset);
            this.initCorners();
        }

        /**
         * Removes the layer and its handle views and drops imageLayers at currentLayer, so the
         * layer passed in must be the selected image layer; removeLayer then renumbers refs while
         * currentMode is still TOOLS.
         */
        public static void deleteLayer(ImageLayer layer, ViewGroup viewGroup) {
            if (layer == null) throw new NullPointerException();
            viewGroup.removeView(layer);

            for (ImageHandle handle : layer.handles) {
                viewGroup.removeView(handle);
            }

            layer.handles.clear();
            layer.getEditor().imageLayers.remove(layer.getEditor().currentLayer);
            Editor.removeLayer(layer.getEditor(), layer.getEditor().currentLayer);
            layer.getEditor().scrollRecyclerToSelection();
        }

        public static void hideHandles(ImageLayer imageLayer) {
            for (ImageHandle handle : imageLayer.handles) {
                handle.setVisibility(View.GONE);
            }

        }

        /**
         * Applies the drag step on each axis separately. While an axis is snapped, scrollOffset is
         * not advanced, so the step keeps growing across moves until it passes 5 dp; the layer
         * then moves by the step minus 5 dp and the snap releases. Example at density 2: moves of
         * 4 px and 8 px do nothing, and 12 px moves the layer 2 px.
         */
        public static void dragImage(ImageLayer layer, MotionEvent event) {
            if (layer == null) throw new NullPointerException();
            float deltaX = event.getX() - layer.getEditor().touchDownX - layer.getEditor().scrollOffset.x;
            float deltaY = event.getY() - layer.getEditor().touchDownY - layer.getEditor().scrollOffset.y;
            // While snapped to a center line, small moves are absorbed.
            if (!layer.getEditor().snappedX || Math.abs(deltaX) > layer.getEditor().density * 5.0F) {
                if (layer.getEditor().snappedX) {
                    layer.transform.postTranslate(deltaX > 0.0F ? deltaX - layer.getEditor().density * 5.0F : deltaX + layer.getEditor().density * 5.0F, 0.0F);
                    layer.getEditor().snappedX = false;
                } else {
                    layer.transform.postTranslate(deltaX, 0.0F);
                    // isNearCenterX reads corners from the last onDraw, so it tests the position
                    // before the translation just applied.
                    layer.getEditor().snappedX = layer.isNearCenterX() && !layer.getEditor().snappedX;
                }

                layer.getEditor().scrollOffset.x = event.getX() - layer.getEditor().touchDownX;
            }

            if (!layer.getEditor().snappedY || Math.abs(deltaY) > layer.getEditor().density * 5.0F) {
                if (layer.getEditor().snappedY) {
                    layer.transform.postTranslate(0.0F, deltaY > 0.0F ? deltaY - layer.getEditor().density * 5.0F : deltaY + layer.getEditor().density * 5.0F);
                    layer.getEditor().snappedY = false;
                } else {
                    layer.transform.postTranslate(0.0F, deltaY);
                    layer.getEditor().snappedY = layer.isNearCenterY() && !layer.getEditor().snappedY;
                }

                layer.getEditor().scrollOffset.y = event.getY() - layer.getEditor().touchDownY;
            }

            layer.invalidate();
        }

        /**
         * Adds the layer and its four handles as one block of five children, then points
         * selectedIndex at the top slot; addImageLayer saves and restores selectedIndex around
         * this call.
         */
        public static void attachLayer(ImageLayer imageLayer, ViewGroup viewGroup) {
            viewGroup.addView(imageLayer, imageLayer.getEditor().layerParams);
            for (ImageHandle handle : imageLayer.handles) {
                viewGroup.addView(handle, imageLayer.getEditor().handleParams);
            }
            imageLayer.getEditor().selectedIndex = imageLayer.getEditor().layerRefs.size() - 1;
        }

        public static void showHandles(ImageLayer imageLayer) {
            for (ImageHandle handle : imageLayer.handles) {
                handle.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Creates the four handles, whose constructors read bitmap for their corner, so bitmap
         * must be set before this runs; each constructor calls it exactly once.
         */
        public final void initCorners() {
            int size = (int) (handleRadius * 2.0F);
            handleParams = new RelativeLayout.LayoutParams(size, size);
            handles.add(new ImageHandle(getContext(), (byte) 0));
            handles.add(new ImageHandle(getContext(), (byte) 1));
            handles.add(new ImageHandle(getContext(), (byte) 2));
            handles.add(new ImageHandle(getContext(), (byte) 3));
            // Sets the image view's drawable, although onDraw here draws bitmap itself without
            // calling the image view's own drawing.
            setImageBitmap(bitmap);
            bounds = new RectF();
            bounds.right = bitmap.getWidth();
            bounds.bottom = bitmap.getHeight();
            baseCorners[2][0] = 0.0F;
            baseCorners[1][1] = 0.0F;
            baseCorners[0][1] = 0.0F;
            baseCorners[0][0] = 0.0F;
            baseCorners[1][0] = (float) bitmap.getWidth();
            baseCorners[2][1] = (float) bitmap.getHeight();
            baseCorners[3][0] = (float) bitmap.getWidth();
            baseCorners[3][1] = (float) bitmap.getHeight();
            updateCenter();
        }

        /**
         * corners 0 and 2 are the ends of the left edge, so their y sum is twice its midpoint;
         * comparing with layoutHeight snaps when that midpoint is within 2.5 dp of the centre
         * line. Example: y values 300 and 500 sum to 800, which snaps in an 800 px layout.
         */
        public final boolean isNearCenterY() {
            float sumY = corners[0][1] + corners[2][1];
            return Math.abs(sumY - layoutHeight) < 5.0f * density;
        }

        /**
         * corners 0 and 1 are the ends of the top edge, so this snaps when the top edge's midpoint
         * is within 2.5 dp of the vertical centre line.
         */
        public final boolean isNearCenterX() {
            float deltaX = corners[0][0] + corners[1][0] - (float) layoutWidth;
            return Math.abs(deltaX) < 5.0F * density;
        }

        /**
         * The bitmap's centre, as TextLayer's is. The touch code maps this point through
         * the transform afterwards.
         */
        public void updateCenter() {
            center[0] = bounds.centerX();
            center[1] = bounds.centerY();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Draws through transform with linePaint, whose bitmap filtering smooths scaled
            // pixels.
            canvas.drawBitmap(this.bitmap, this.transform, Editor.this.linePaint);
            // Corners, outline and guides are updated only for the selected image in tools mode;
            // unselected layers keep their last corners.
            if (Editor.this.currentLayer != -1 && Editor.this.isToolsMode() && Editor.this.imageLayers.get(Editor.this.currentLayer).equals(this)) {
                for (int i = 0; i <= 3; ++i) {
                    transform.mapPoints(corners[i], baseCorners[i]);
                }

                canvas.drawLine(corners[0][0], corners[0][1], corners[2][0], corners[2][1], linePaint);
                canvas.drawLine(corners[0][0], corners[0][1], corners[1][0], corners[1][1], linePaint);
                canvas.drawLine(corners[1][0], corners[1][1], corners[3][0], corners[3][1], linePaint);
                canvas.drawLine(corners[2][0], corners[2][1], corners[3][0], corners[3][1], linePaint);
                if (Editor.this.snappedX) {
                    canvas.drawLine(Editor.this.layoutWidth / 2.0F, 0.0F, Editor.this.layoutWidth / 2.0F, Editor.this.layoutHeight, dashPaint);
                }

                if (Editor.this.snappedY) {
                    canvas.drawLine(0.0F, Editor.this.layoutHeight / 2.0F, Editor.this.layoutWidth, Editor.this.layoutHeight / 2.0F, dashPaint);
                } else if (Editor.this.snappedRotation) {
                    canvas.drawLine(0.0F, (corners[2][1] + corners[0][1]) / 2.0F, Editor.this.layoutWidth, (corners[2][1] + corners[0][1]) / 2.0F, dashPaint);
                }

                if (Editor.this.snappedY && Editor.this.snappedX) {
                    // A circle marks the layout centre when both axes are snapped.
                    canvas.drawCircle((float) Editor.this.layoutWidth / 2.0F, (float) Editor.this.layoutHeight / 2.0F, 8.0F * Editor.this.density, linePaint);
                }
            }

            // Lays out each handle as a square centred on its mapped corner, so handles follow the
            // layer on every redraw.
            for (ImageHandle handle : handles) {
                transform.mapPoints(handle.mappedPoint, handle.basePoint);
                handle.layout((int) (handle.mappedPoint[0] - handleRadius), (int) (handle.mappedPoint[1] - handleRadius), (int) (handle.mappedPoint[0] + handleRadius), (int) (handle.mappedPoint[1] + handleRadius));
            }

        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Example: a 1000 by 500 view and a 500 by 500 bitmap give ratios 0.5 and 1, so
            // handleOffset is 1000 / 500 * 500 * 0.14 = 140; a 1000 by 2000 view gives 500 * 0.14
            // = 70.
            if (changed) {
                float imageRatio = (float) viewHeight / (float) viewWidth;
                float ratio = bounds.bottom / bounds.right;
                if (imageRatio <= ratio) {
                    handleOffset = (float) viewWidth / (float) ((int) ((float) viewHeight * bounds.right / bounds.bottom)) * bounds.right * 0.14F;
                } else {
                    handleOffset = bounds.right * 0.14F;
                }
            }

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            super.performClick();
            updateCenter();
            transform.mapPoints(center);
            float prevY;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    lastRadius = (float) Math.sqrt(Math.pow(lastTouchX - center[0], 2.0D) + Math.pow(lastTouchY - center[1], 2.0D));
                    Editor.this.touchActive = true;
                    break;
                case MotionEvent.ACTION_UP:
                    handles.get(2).selected = false;
                    Editor.this.touchActive = false;
                    // When the layer ends within half a degree of upright, the rotation guide is
                    // cleared and the layer redrawn.
                    if (Editor.isUpright(Editor.this)) {
                        Editor.this.snappedRotation = false;
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float prevX = lastTouchX - center[0];
                    prevY = lastTouchY - center[1];
                    float distX = event.getX() - center[0];
                    float distY = event.getY() - center[1];
                    float dist = (float) Math.sqrt(Math.pow(distX, 2.0D) + Math.pow(distY, 2.0D));
                    // Sine of the turn between the previous and current vectors, from their cross
                    // product divided by both lengths.
                    float angle = (float) Math.toDegrees(Math.asin((prevX * distY - prevY * distX) / (lastRadius * dist)));
                    // Scale step as the ratio of new to old distance, applied below about the
                    // mapped centre.
                    lastRadius = dist / lastRadius;
                    transform.preRotate(angle, bounds.centerX(), bounds.centerY());
                    transform.postScale(lastRadius, lastRadius, center[0], center[1]);
                    invalidate();
                    // Restores the real distance for the next move's ratio.
                    lastRadius = dist;
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
            }

            return super.onTouchEvent(event);
        }

        /**
         * Static route to isNearCenterX, used by onScale.
         */
        public static boolean isNearCenterXOf(ImageLayer layer) {
            return layer.isNearCenterX();
        }

        /**
         * Raises the handles after the layer so they stay drawn above it.
         */
        @Override
        public void bringToFront() {
            super.bringToFront();
            for (ImageHandle handle : handles) {
                handle.bringToFront();
            }

        }

        /**
         * Returns the live transform; onScale posts scaling onto it directly.
         */
        @Override
        public Matrix getMatrix() {
            return transform;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        private Editor getEditor() {
            return Editor.this;
        }

        /**
         * Small view drawing one handle button at a bitmap corner; the editor tests it with
         * hitTest on touch down.
         */
        public class ImageHandle extends View {
            public final float[] basePoint = new float[2];
            public final float[] mappedPoint = new float[2];
            public boolean selected = false;
            public final byte kind;

            /**
             * True when the event lies strictly inside the square of side twice the handle radius
             * around the corner mapped through the current transform.
             */
            public boolean hitTest(MotionEvent event) {
                transform.mapPoints(mappedPoint, basePoint);
                boolean sameX = mappedPoint[0] - handleRadius < event.getX() && event.getX() < mappedPoint[0] + handleRadius;
                boolean sameY = mappedPoint[1] - handleRadius < event.getY() && event.getY() < mappedPoint[1] + handleRadius;
                return sameX && sameY;
            }

            /**
             * Picks the corner from the bitmap size: kind 0 top-right, kind 1 top-left, kind 2
             * bottom-right and kind 3 bottom-left; it runs only in the constructor, and the mirror
             * handle keeps the bitmap's size.
             */
            public final void updateOffset() {
                basePoint[0] = 0.0F;
                basePoint[1] = 0.0F;
                if (kind == 2) {
                    basePoint[1] = (float) bitmap.getHeight();
                    basePoint[0] = (float) bitmap.getWidth();
                } else if (kind == 0) {
                    basePoint[0] = (float) bitmap.getWidth();
                } else if (kind == 3) {
                    basePoint[1] = (float) bitmap.getHeight();
                }

            }

            @Override
            public void onDraw(Canvas canvas) {
                float r = handleRadius;
                // Circle inset by 1 dp, drawn with the shadowed paint, under an icon chosen by
                // kind.
                canvas.drawCircle(r, r, r - getEditorInstance().density, getEditorInstance().shadowPaint);
                canvas.drawBitmap(iconBitmaps.get(kind), iconOffsetX, iconOffsetY, linePaint);
            }

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Centres the icon using the first icon's size; handle views are square, so both
                // offsets are equal.
                iconOffsetY = (MeasureSpec.getSize(widthMeasureSpec) - iconBitmaps.get(0).getWidth()) / 2;
                iconOffsetX = (MeasureSpec.getSize(heightMeasureSpec) - iconBitmaps.get(0).getHeight()) / 2;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                super.performClick();
                // Only the resize handle (kind 2) arms itself on touch down, which makes the
                // editor forward later events to the layer.
                if (event.getAction() == MotionEvent.ACTION_DOWN && kind == 2) {
                    selected = true;
                }

                return super.onTouchEvent(event);
            }

            public ImageHandle(Context context, byte id) {
                super(context);
                kind = id;
                updateOffset();
            }

            @Override
            public boolean performClick() {
                return super.performClick();
            }
        }

        final Editor getEditorInstance() {
            return Editor.this;
        }
    }

    /**
     * Layout holding a texture view rendered by GPUImage, with a border view over it; onMeasure
     * keeps its size at the bitmap's aspect ratio.
     */
    public class AdjustmentLayer extends RelativeLayout {
        public GPUImage renderer;
        public float aspectRatio;

        public AdjustmentLayer(Context context, ImageLayer imageLayer) {
            super(context);
            this.initRenderer(context, imageLayer.bitmap, imageLayer.transform, imageLayer.corners);
        }

        /**
         * Child clipping is switched off so the children can draw past this layout's bounds; the
         * renderer is given the bitmap and asked to render once before any filter is set.
         */
        public final void initRenderer(Context context, Bitmap bitmap, Matrix transform, float[][] corners) {
            this.setClipChildren(false);
            this.setClipToPadding(false);
            GLTextureView view = new GLTextureView(context);
            aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            renderer = new GPUImage(context);
            renderer.setGLTextureView(view);
            renderer.setImage(bitmap);
            renderer.requestRender();
            if (transform != null) {
                Matrix matrix = new Matrix();
                float[] values = new float[9];
                transform.getValues(values);
                // Only the x scale and the translation of the layer's matrix are read; sizeRatio
                // is the bitmap's longer side over the matching layout side. Example: layer scale
                // 0.35, a 2000 px wide bitmap and a 1000 px layout give 0.35 × 2 = 0.7.
                float scale = values[Matrix.MSCALE_X];
                float sizeRatio;
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    sizeRatio = (float) bitmap.getWidth() / (float) layoutWidth;
                } else {
                    sizeRatio = (float) bitmap.getHeight() / (float) layoutHeight;
                }

                matrix.setScale(scale, scale);
                matrix.postScale(sizeRatio, sizeRatio);
                matrix.postTranslate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
                view.setTransform(matrix);
            }

            this.addView(view);
            // The border view holds the same corners array it was given, so for an image layer it
            // draws the corners from that layer's last onDraw.
            this.addView(new BorderView(context, corners));
        }

        /**
         * Replaces the renderer's filter.
         */
        public void setFilter(GPUImageFilter filter) {
            this.renderer.setFilter(filter);
        }

        public AdjustmentLayer(Context context, Bitmap bitmap, float[][] corners) {
            super(context);
            this.initRenderer(context, bitmap, null, corners);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Fits the largest box of the bitmap's aspect ratio inside the given size. Example:
            // 1000 by 1000 with ratio 2 gives 1000 by 500, and with ratio 0.5 gives 500 by 1000.
            // Before a bitmap is set, aspectRatio is 0 and the specs pass through unchanged.
            if (this.aspectRatio != 0.0F) {
                int width = View.MeasureSpec.getSize(widthMeasureSpec);
                int height = View.MeasureSpec.getSize(heightMeasureSpec);
                if ((float) width / this.aspectRatio < (float) height) {
                    height = Math.round((float) width / this.aspectRatio);
                } else {
                    width = Math.round((float) height * this.aspectRatio);
                }

                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Draws the four edges of a quadrilateral given as corners 0 top-left, 1 top-right, 2
     * bottom-left, 3 bottom-right.
     */
    public class BorderView extends View {
        public final Paint borderPaint = new Paint();
        public final float[][] corners;

        public BorderView(Context context, float[][] corners) {
            super(context);
            this.corners = corners;
            borderPaint.setStrokeWidth(2.3F * Editor.this.density);
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStrokeJoin(Paint.Join.ROUND);
            borderPaint.setStyle(Paint.Style.FILL);
            // This colour replaces the white set a few lines above.
            borderPaint.setColor(ContextCompat.getColor(context, R.color.colorThird));
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawLine(corners[0][0], corners[0][1], corners[2][0], corners[2][1], borderPaint);
            canvas.drawLine(corners[0][0], corners[0][1], corners[1][0], corners[1][1], borderPaint);
            canvas.drawLine(corners[1][0], corners[1][1], corners[3][0], corners[3][1], borderPaint);
            canvas.drawLine(corners[2][0], corners[2][1], corners[3][0], corners[3][1], borderPaint);
        }
    }

    /**
     * Entry of the stacking order: modeIndex is the slot number and layerIndex the index in
     * imageLayers or textLayers, chosen by that slot's mode.
     */
    public class LayerRef {
        /**
         * Defaults to the number of refs at construction, which is the slot the ref takes only
         * when it is appended right away, as every creator here does.
         */
        public Integer modeIndex = Editor.this.layerRefs.size();
        public Integer layerIndex;

        public LayerRef(Integer layerIndex) {
            this.layerIndex = layerIndex;
        }
    }

    /**
     * The context must be an EditorActivity; its display metrics give density, scaledDensity and
     * the screen width.
     */
    public Editor(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.zoomMode = false;
        this.touchEnabled = true;
        // The later setLayerType call replaces this, so the view ends with a software layer, which
        // the shadow on shadowPaint is drawn with.
        this.setLayerType(LAYER_TYPE_HARDWARE, null);
        this.activity = (EditorActivity) context;
        DisplayMetrics metrics = new DisplayMetrics();
        scaleDetector = new ScaleGestureDetector(context, this);
        rotationDetector = new RotateGestureTracker(new RotationHandler(this));
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.density = metrics.density;
        this.scaledDensity = metrics.scaledDensity;
        this.screenWidth = metrics.widthPixels;
        // Icon order is the handle kind: 0 add, 1 clear, 2 resize, 3 mirror.
        this.iconBitmaps.add(this.loadIconBitmap(context, R.drawable.add));
        this.iconBitmaps.add(this.loadIconBitmap(context, R.drawable.clear));
        this.iconBitmaps.add(this.loadIconBitmap(context, R.drawable.resize));
        this.iconBitmaps.add(this.loadIconBitmap(context, R.drawable.mirror));
        // An empty 1000 by 1000 bitmap gives onMeasure and onLayout a size before any picture is
        // loaded.
        this.backgroundBitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        // Calls the image view's own setter, skipping the override below that copies its argument
        // and recycles it.
        super.setImageBitmap(this.backgroundBitmap);
        this.setPaintDefault(this.linePaint);
        this.setPaintDefault(this.dashPaint);
        this.linePaint.setStrokeWidth(2.0F * this.density);
        this.guidePaint.setStrokeWidth(2.0F * this.density);
        this.dashPaint.setStrokeWidth(2.0F * this.density);
        this.setupPaint(this.guidePaint, this.getResources().getColor(R.color.colorThird));
        this.setupPaint(this.dashPaint, this.getResources().getColor(R.color.colorFirst));
        this.setupPaint(this.shadowPaint, this.getResources().getColor(R.color.colorThird));
        this.shadowPaint.setShadowLayer(3.0F * this.density, 0.0F, 0.0F, ContextCompat.getColor(context, R.color.colorShadow));
        this.setLayerType(LAYER_TYPE_SOFTWARE, this.shadowPaint);
        // Zero-sized until onMeasure fills in the fitted size.
        this.layerParams = new RelativeLayout.LayoutParams(0, 0);
        this.linePaint.setColor(this.getResources().getColor(R.color.colorThird));
        float[] intervals = new float[]{6.0F * this.density, 6.0F * this.density};
        // Guides are dashes of 6 dp with 6 dp gaps, starting at a phase of 10 dp.
        this.dashPaint.setPathEffect(new DashPathEffect(intervals, 10.0F * this.density));
    }

    /**
     * Renumbers refs after one layer was taken out of its list at index: refs of the current
     * mode's kind above index lose one from layerIndex, and refs above selectedIndex lose one from
     * modeIndex; only then are slot selectedIndex and its mode removed and the selection cleared.
     * The lists are shortened after the loop so each modeIndex lookup still finds the old slot's
     * mode.
     */
    public static void removeLayer(Editor editor, int index) {
        int i;
        for (i = 0; i < editor.layerRefs.size(); ++i) {
            if (index < editor.layerRefs.get(i).layerIndex && editor.layerModes.get(editor.layerRefs.get(i).modeIndex) == editor.currentMode) {
                // Example: refs [image 0, text 0, image 1], deleting image 0 from slot 0: image 1
                // becomes layerIndex 0, and text 0 and image 1 move to slots 0 and 1.
                --editor.layerRefs.get(i).layerIndex;
            }

            if (editor.selectedIndex < editor.layerRefs.get(i).modeIndex) {
                --editor.layerRefs.get(i).modeIndex;
            }
        }

        editor.layerRefs.remove(editor.selectedIndex);
        editor.layerModes.remove(editor.selectedIndex);
        editor.currentLayer = -1;
        editor.selectedIndex = -1;
        editor.currentMode = LayerMode.BACKGROUND;
    }

    /**
     * atan2 of entries 1 and 0 gives the rotation angle, and 57.2957... converts radians to
     * degrees; rounding to 0 means within half a degree of upright.
     */
    public static boolean isUpright(Editor editor) {
        float[] values = editor.matrixValues;
        return Math.round(Math.atan2(values[1], values[0]) * 57.29577951308232) == 0L;
    }

    /**
     * Adds a new image layer from bitmap when fromMemory is true; otherwise it duplicates the
     * selected image layer and ignores bitmap. Either way the new layer takes the top slot and
     * becomes selected.
     */
    public void addImageLayer(Bitmap bitmap, boolean fromMemory) {
        if (this.imageLayers.size() < 7) {
            if (fromMemory) {
                imageLayers.add(new ImageLayer(this.getContext(), bitmap));
                this.currentMode = LayerMode.TOOLS;
            } else {
                // The duplicate branch reads currentLayer, so it needs a selected image layer; the
                // duplicate handle calls it that way.
                imageLayers.add(new ImageLayer(this.getContext(), this.imageLayers.get(this.currentLayer)));
            }

            this.currentLayer = this.imageLayers.size() - 1;
            this.layerRefs.add(new LayerRef(this.currentLayer));
            // attachLayer overwrites selectedIndex, so it is restored for updateHandles to hide
            // the previous selection's handles, and only then set to the new top slot.
            int selected = this.selectedIndex;
            this.layerModes.add(LayerMode.TOOLS);
            ImageLayer.attachLayer(this.imageLayers.get(this.currentLayer), this.activity.pLayout);
            this.selectedIndex = selected;
            this.updateHandles();
            this.selectedIndex = this.layerRefs.size() - 1;
            this.scrollRecyclerToSelection();
        } else {
            // Shown when seven image layers already exist; the limit is added to the message.
            Toast.makeText(this.getContext(), this.getResources().getString(R.string.you_can_not) + " 7", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The selected image's bitmap when an image layer is selected, otherwise the background.
     */
    public Bitmap getBitmap() {
        return this.currentLayer != -1 && imageLayers.size() > 0 ? this.imageLayers.get(this.currentLayer).bitmap : this.backgroundBitmap;
    }

    /**
     * The text getters return 0 outside text mode; otherwise they turn the selected layer's stored
     * values into slider positions between about 0 and 1.
     */
    public float getTextBackgroundOpacity() {
        // Example: backgroundAlpha 255 gives 1.
        return this.isTextMode() ? (float) this.textLayers.get(this.currentLayer).backgroundAlpha / 255.0F : 0.0F;
    }

    public float getTextOpacity() {
        return this.isTextMode() ? (float) this.textLayers.get(this.currentLayer).textAlpha / 255.0F : 0.0F;
    }

    public float getTextShadowDifferenceX() {
        // The offset in shadow units plus 0.5; with no offset it returns 0.5.
        return this.isTextMode() ? this.textLayers.get(this.currentLayer).shadowDx / this.textLayers.get(this.currentLayer).shadowUnit + 0.5F : 0.0F;
    }

    public float getTextShadowDifferenceY() {
        return this.isTextMode() ? this.textLayers.get(this.currentLayer).shadowDy / this.textLayers.get(this.currentLayer).shadowUnit + 0.5F : 0.0F;
    }

    public float getTextShadowOpacity() {
        return this.isTextMode() ? (float) this.textLayers.get(this.currentLayer).shadowAlpha / 255.0F : 0.0F;
    }

    public float getTextShadowRadius() {
        // Example: a stored radius of 0.01 gives 0.
        return this.isTextMode() ? (this.textLayers.get(this.currentLayer).shadowRadius - 0.01F) / this.textLayers.get(this.currentLayer).radiusUnit : 0.0F;
    }

    /**
     * Hides the handles of the slot still named by selectedIndex, when there are at least two
     * refs, then shows those of the layer named by currentLayer and currentMode. Callers set the
     * new currentLayer and currentMode before calling and move selectedIndex afterwards.
     */
    public final void updateHandles() {
        if (this.selectedIndex != -1 && this.layerRefs.size() >= 2) {
            if (this.isTextLayer(this.layerRefs.get(this.selectedIndex).modeIndex)) {
                for (TextLayer.TextHandle textHandle : this.textLayers.get(this.layerRefs.get(this.selectedIndex).layerIndex).handles) {
                    textHandle.setVisibility(GONE);
                }

                this.textLayers.get(this.layerRefs.get(this.selectedIndex).layerIndex).invalidate();
            } else {
                for (ImageLayer.ImageHandle imageHandle : this.imageLayers.get(this.layerRefs.get(this.selectedIndex).layerIndex).handles) {
                    imageHandle.setVisibility(GONE);
                }

                this.imageLayers.get(this.layerRefs.get(this.selectedIndex).layerIndex).invalidate();
            }
        }

        // Any mode other than TEXT takes the image branch, so this expects currentLayer to index
        // imageLayers there.
        if (this.isTextMode()) {
            for (TextLayer.TextHandle textHandle : this.textLayers.get(this.currentLayer).handles) {
                textHandle.setVisibility(View.VISIBLE);
            }

            this.textLayers.get(this.currentLayer).invalidate();
        } else {
            for (ImageLayer.ImageHandle imageHandle : this.imageLayers.get(this.currentLayer).handles) {
                imageHandle.setVisibility(View.VISIBLE);
            }

            this.imageLayers.get(this.currentLayer).invalidate();
        }

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Example: a 1000 by 500 view and the 1000 by 1000 background give ratios 0.5 and 1, so
        // scaleStep is 1000 / 500 * 1000 * 0.1 = 200; a taller view gives 100.
        if (changed) {
            float imageRatio = (float) this.viewHeight / (float) this.viewWidth;
            float bitmapRatio = (float) this.backgroundBitmap.getHeight() / (float) this.backgroundBitmap.getWidth();
            if (imageRatio <= bitmapRatio) {
                this.scaleStep = (float) viewWidth / (int) ((float) viewHeight * (float) backgroundBitmap.getWidth() / (float) backgroundBitmap.getHeight()) * (float) backgroundBitmap.getWidth() * 0.1F;
            } else {
                this.scaleStep = backgroundBitmap.getWidth() * 0.1F;
            }
        }


    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Records the spec sizes, then fits the background into a box of the screen width by the
        // view height.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (this.viewWidth != width || this.viewHeight != height) {
            this.viewWidth = width;
            this.viewHeight = height;
        }

        Bitmap background = this.backgroundBitmap;
        float imageRatio = (float) viewHeight / (float) screenWidth;
        float bitmapRatio = (float) background.getHeight() / (float) background.getWidth();
        int targetWidth;
        int targetHeight;
        // Example: screen width 1080 and a 1000 by 1000 background; a height of 1500 gives ratio
        // 1.39, above 1, so the size is 1080 by 1080; a height of 900 gives ratio 0.83, so the
        // size is 900 by 900.
        if (imageRatio <= bitmapRatio) {
            targetWidth = (int) ((float) background.getWidth() * (float) viewHeight / (float) background.getHeight());
            targetHeight = viewHeight;
        } else {
            targetHeight = (int) ((float) background.getHeight() * (float) screenWidth / (float) background.getWidth());
            targetWidth = screenWidth;
        }


        this.layoutWidth = targetWidth;
        // layerParams is the object every layer view was added with, so changing it here resizes
        // them all at their next layout.
        this.layerParams.width = targetWidth;
        this.layoutHeight = targetHeight;
        this.layerParams.height = targetHeight;
        this.setMeasuredDimension(targetWidth, targetHeight);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float stepScale = 0;
        ArrayList layers;
        View view;
        if (this.isTextMode()) {
            layers = this.textLayers;
        } else {
            layers = this.imageLayers;
        }

        // currentLayer indexes whichever list currentMode picked; with nothing selected it is -1
        // and the lookup throws.
        view = (View) layers.get(this.currentLayer);
        // mapRadius(0) is 0, so this is the matrix's average scale.
        stepScale = view.getMatrix().mapRadius(1.0F) - view.getMatrix().mapRadius(0.0F);
        if (stepScale > 0.4F && stepScale < 5.0F || stepScale <= 0.4F && detector.getScaleFactor() > 1.0F || stepScale >= 5.0F && detector.getScaleFactor() < 1.0F) {
            // focusX and focusY are recorded once in onScaleBegin, so a whole pinch scales about
            // its starting point.
            view.getMatrix().postScale(detector.getScaleFactor(), detector.getScaleFactor(), focusX, focusY);
            // Only image layers snap; currentLayer indexes textLayers in text mode.
            if (!this.isTextMode()) {
                this.snappedX = ImageLayer.isNearCenterXOf(this.imageLayers.get(this.currentLayer));
                this.snappedY = this.imageLayers.get(this.currentLayer).isNearCenterY();
            }
            if (this.isTextMode()) {
                // Keeps the text outline about 2 dp on screen by dividing by the new scale.
                this.guidePaint.setStrokeWidth(2.0F * this.density / view.getMatrix().mapRadius(1.0F) - view.getMatrix().mapRadius(0.0F));
            }

            view.invalidate();
        }

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        performClick();
        super.onTouchEvent(event);
        // With no layers or with touch switched off, every event is consumed and nothing changes.
        if (this.layerRefs.size() <= 0 || !this.touchEnabled) {
            return true;
        }
        rotationDetector.handleTouch(event);
        // While the selected layer's resize handle is held, events go to the layer's
        // rotate-and-scale code and nowhere else.
        if (this.currentLayer != -1 && this.isToolsMode() && this.imageLayers.get(this.currentLayer).handles.get(2).selected) {
            this.imageLayers.get(this.currentLayer).onTouchEvent(event);
            return true;
        } else if (this.currentLayer != -1 && this.isTextMode() && this.textLayers.get(this.currentLayer).handles.get(2).selected) {
            this.textLayers.get(this.currentLayer).onTouchEvent(event);
            return true;
        } else if (event.getPointerCount() >= 2) {
            scaleDetector.onTouchEvent(event);
            return true;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int index;
                    // Handle buttons are tested before the layers, since handles lie partly
                    // outside the layer's bounds.
                    if (this.currentLayer != -1) {
                        if (this.isToolsMode()) {
                            if (this.imageLayers.get(this.currentLayer).handles.get(0).hitTest(event)) {
                                // Duplicate handle; returning false on ACTION_DOWN gives up the
                                // rest of the gesture.
                                this.addImageLayer(null, false);
                                return false;
                            }

                            if (this.imageLayers.get(this.currentLayer).handles.get(1).hitTest(event)) {
                                ImageLayer.deleteLayer(this.imageLayers.get(this.currentLayer), this.activity.pLayout);
                                return false;
                            }

                            if (this.imageLayers.get(this.currentLayer).handles.get(3).hitTest(event)) {
                                ImageLayer imageLayer = this.imageLayers.get(this.currentLayer);
                                // Flips the bitmap horizontally about its centre into a new
                                // bitmap, then recycles the old one; the size is unchanged, so the
                                // handles keep their corners.
                                this.tempMatrix.setScale(-1.0F, 1.0F, (float) imageLayer.bitmap.getWidth() / 2.0F, (float) imageLayer.bitmap.getHeight() / 2.0F);
                                Bitmap resultBitmap = Bitmap.createBitmap(imageLayer.bitmap, 0, 0, imageLayer.bitmap.getWidth(), imageLayer.bitmap.getHeight(), this.tempMatrix, false);
                                if (imageLayer.bitmap != null && !imageLayer.bitmap.isRecycled()) {
                                    imageLayer.bitmap.recycle();
                                }

                                imageLayer.bitmap = resultBitmap;
                                imageLayer.invalidate();
                                return false;
                            }
                        } else if (this.isTextMode()) {
                            if (this.textLayers.get(this.currentLayer).handles.get(0).hitTest(event)) {
                                // The new text layer copies the selected layer's string but none
                                // of its styling, and appears at the layout origin.
                                String addingText = this.textLayers.get(this.currentLayer).text;
                                if (this.textLayers.size() < 10) {
                                    this.textLayers.add(new TextLayer(this.getContext(), addingText));
                                    TextLayer.attachLayer(this.textLayers.get(this.textLayers.size() - 1), this.activity.pLayout);
                                    // The mode is appended before the ref is created; the ref's
                                    // modeIndex depends only on the number of refs, so both name
                                    // the same new slot.
                                    this.layerModes.add(LayerMode.TEXT);
                                    this.currentLayer = this.textLayers.size() - 1;
                                    this.layerRefs.add(new LayerRef(this.currentLayer));
                                    this.currentMode = LayerMode.TEXT;
                                    this.updateHandles();
                                    this.selectedIndex = this.layerRefs.size() - 1;
                                    this.scrollRecyclerToSelection();
                                }

                                return false;
                            }

                            if (this.textLayers.get(this.currentLayer).handles.get(1).hitTest(event)) {
                                TextLayer.deleteLayer(this.textLayers.get(this.currentLayer), this.activity.pLayout);
                                return false;
                            }

                            // The mirror handle does nothing for text but still swallows the
                            // touch.
                            if (this.textLayers.get(this.currentLayer).handles.get(3).hitTest(event)) {
                                return false;
                            }
                        }
                    }

                    // A new drag starts here, so the already applied part of the drag is reset.
                    this.touchDownX = event.getX();
                    this.touchDownY = event.getY();
                    this.scrollOffset.x = 0.0F;
                    this.scrollOffset.y = 0.0F;
                    boolean locked = false;

                    // Hit-test layers from the topmost down.
                    for (index = this.layerRefs.size() - 1; index >= 0; --index) {
                        // Reloaded for each layer because mapPoints below overwrites it with layer
                        // coordinates.
                        this.layerPoint[0] = this.touchDownX;
                        this.layerPoint[1] = this.touchDownY;
                        if (this.isTextLayer(this.layerRefs.get(index).modeIndex)) {
                            // The inverse transform maps the touch into the layer's own
                            // coordinates, where bounds is an unrotated rectangle.
                            this.textLayers.get(this.layerRefs.get(index).layerIndex).transform.invert(this.touchMatrix);
                            this.touchMatrix.mapPoints(this.layerPoint);
                            if (this.textLayers.get(this.layerRefs.get(index).layerIndex).bounds.contains(this.layerPoint[0], this.layerPoint[1])) {
                                // Selecting again the layer that is already selected skips
                                // updateHandles and the list scroll.
                                if (this.currentLayer != this.layerRefs.get(index).layerIndex || this.currentMode != LayerMode.TEXT) {
                                    this.currentLayer = this.layerRefs.get(index).layerIndex;
                                    this.currentMode = LayerMode.TEXT;
                                    this.updateHandles();
                                    this.selectedIndex = this.layerRefs.get(index).modeIndex;
                                    this.scrollRecyclerToSelection();
                                }

                                // Raises the selected layer and its handles above the others, and
                                // marks a layer touch as running.
                                restoreHandles();
                                touchActive = true;
                                return true;
                            }
                        } else {
                            // Slots that are not text and not TOOLS are skipped.
                            int modeIndex = this.layerRefs.get(index).modeIndex;
                            if (this.layerModes.get(modeIndex) == LayerMode.TOOLS) {

                                this.imageLayers.get(this.layerRefs.get(index).layerIndex).transform.invert(this.touchMatrix);
                                this.touchMatrix.mapPoints(this.layerPoint);
                                // contains excludes the right and bottom edges, so the truncated
                                // point is a valid pixel index for getPixel.
                                if (this.imageLayers.get(this.layerRefs.get(index).layerIndex).bounds.contains(this.layerPoint[0], this.layerPoint[1])) {
                                    // Only opaque pixels select an image layer.
                                    if (imageLayers.get(layerRefs.get(index).layerIndex).bitmap.getPixel((int) layerPoint[0], (int) layerPoint[1]) != 0) {

                                        if (currentLayer != layerRefs.get(index).layerIndex || currentMode != LayerMode.TOOLS) {
                                            currentLayer = layerRefs.get(index).layerIndex;
                                            currentMode = LayerMode.TOOLS;
                                            updateHandles();
                                            selectedIndex = layerRefs.get(index).modeIndex;
                                            scrollRecyclerToSelection();
                                        }

                                        this.restoreHandles();
                                        this.touchActive = true;
                                        return true;
                                    }
                                }

                                // A touch on a transparent pixel inside the already selected image
                                // keeps it selected, while layers below are still tested.
                                if (this.imageLayers.get(this.layerRefs.get(index).layerIndex).bounds.contains(this.layerPoint[0], this.layerPoint[1]) && this.currentLayer == this.layerRefs.get(index).layerIndex && this.currentMode == LayerMode.TOOLS) {
                                    locked = true;
                                }
                            }
                        }


                    }

                    // A touch on no layer deselects: the selected slot's handles are hidden, the
                    // mode returns to BACKGROUND and the layer list selects its background row.
                    if (!locked && this.layerRefs.size() > 0 && this.currentLayer != -1) {
                        if (this.isTextMode()) {
                            TextLayer.hideHandles(this.textLayers.get(this.layerRefs.get(this.selectedIndex).layerIndex));
                            this.textLayers.get(this.layerRefs.get(this.selectedIndex).layerIndex).invalidate();
                        } else {
                            ImageLayer.hideHandles(this.imageLayers.get(this.layerRefs.get(this.selectedIndex).layerIndex));
                            this.imageLayers.get(this.layerRefs.get(this.selectedIndex).layerIndex).invalidate();
                        }

                        this.currentLayer = -1;
                        this.currentMode = LayerMode.BACKGROUND;
                        this.recycler.smoothScrollToPosition(0);
                        if (this.recycler.getAdapter() != null) {
                            LayerListFragment.LayerAdapter adapter = (LayerListFragment.LayerAdapter) this.recycler.getAdapter();
                            adapter.fragment.selectedIndex = 0;
                            adapter.notifyDataSetChanged();
                        }
                    } else if (locked) {
                        this.restoreHandles();
                    }

                    // true keeps the gesture so moves drag the selected layer; false lets it go.
                    return locked;
                case MotionEvent.ACTION_UP:
                    float deltaX = Math.abs(event.getX() - this.touchDownX);
                    float deltaY = Math.abs(event.getY() - this.touchDownY);
                    // The layer touch ends here; the rest of this branch restores elevations and
                    // guides.
                    this.clearTouchActive();
                    // After a pinch zoomMode is false, so this first ACTION_UP turns dragging back
                    // on for the next gesture instead of changing the offset.
                    if (this.getZoom()) {
                        this.scrollOffset.x -= deltaX;
                        this.scrollOffset.y -= deltaY;
                    } else {
                        this.setZoom(true);
                    }
                    // Drops the selected layer and its handles back to elevation 0, undoing
                    // restoreHandles.
                    if (this.isTextMode()) {
                        ViewCompat.setElevation(this.textLayers.get(this.currentLayer), 0.0F);

                        for (index = 0; index < 4; ++index) {
                            ViewCompat.setElevation(this.textLayers.get(this.currentLayer).handles.get(index), 0.0F);
                        }
                    } else if (this.isToolsMode()) {
                        ViewCompat.setElevation(this.imageLayers.get(this.currentLayer), 0.0F);

                        for (index = 0; index < 4; ++index) {
                            ViewCompat.setElevation(this.imageLayers.get(this.currentLayer).handles.get(index), 0.0F);
                        }
                    }

                    // Releasing the finger ends any snap, and the redraw removes the guides.
                    if (this.snappedX || this.snappedY) {
                        this.snappedX = this.snappedY = false;
                        if (this.isTextMode()) {
                            this.textLayers.get(this.currentLayer).invalidate();
                        } else {
                            this.imageLayers.get(this.currentLayer).invalidate();
                        }
                    }

                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Moves drag only while zoomMode is on; the branch falls through to return
                    // true.
                    if (this.getZoom()) {
                        if (this.isTextMode()) {
                            TextLayer.dragText(this.textLayers.get(this.currentLayer), event);
                        } else if (this.isToolsMode()) {
                            ImageLayer.dragImage(this.imageLayers.get(this.currentLayer), event);
                        }
                    }
                default:
                    return true;
            }
        }
    }

    /**
     * Moves the selected layer one step in the stacking order; direction is +1 or -1. In the parent
     * layout each layer is five consecutive children: the layer, then its four handles.
     */
    public final void moveLayer(int direction) {
        // Each layer occupies five children: the layer itself and its four handles.
        if (this.isToolsMode()) {
            int indexOfChild = this.activity.pLayout.indexOfChild(this.imageLayers.get(this.currentLayer));
            // The block removed starts at the layer, so this relies on the handles following it
            // directly, as attachLayer adds them.
            this.activity.pLayout.removeViews(indexOfChild, 5);
            // With the block removed, starting at index + 5 * direction puts the block just past,
            // or just before, the neighbouring five-child block. For example, a layer at child 6
            // with direction = 1 is re-added at 11, and its handles at 12 to 15.
            int position = direction * 5 + indexOfChild;
            this.activity.pLayout.addView(this.imageLayers.get(this.currentLayer), position, this.layerParams);

            for (ImageLayer.ImageHandle handle : this.imageLayers.get(this.currentLayer).handles) {
                position++;
                // Re-added handles get the shared handle params, keeping their square size.
                this.activity.pLayout.addView(handle, position, this.handleParams);
            }
        } else if (this.isTextMode()) {
            int indexOfChild = this.activity.pLayout.indexOfChild(this.textLayers.get(this.currentLayer));
            this.activity.pLayout.removeViews(indexOfChild, 5);
            int position = direction * 5 + indexOfChild;
            this.activity.pLayout.addView(this.textLayers.get(this.currentLayer), position, this.layerParams);

            for (TextLayer.TextHandle handle : this.textLayers.get(this.currentLayer).handles) {
                position++;
                this.activity.pLayout.addView(handle, position, this.handleParams);
            }
        }

        // Swaps the two LayerRef entries and their modeIndex values so that the reference list
        // follows the new child order. selectedIndex + direction must be a valid index.
        LayerRef selectedRef = this.layerRefs.get(this.selectedIndex);
        // Example with direction 1 and selectedIndex 2: the selected ref's modeIndex becomes 3,
        // the ref at slot 3 gets 2, the two refs trade places, and selectedIndex ends at 3.
        selectedRef.modeIndex += direction;
        LayerRef neighbourRef = this.layerRefs.get(this.selectedIndex + direction);
        neighbourRef.modeIndex += -direction;
        this.layerRefs.set(this.selectedIndex, this.layerRefs.get(this.selectedIndex + direction));
        this.layerRefs.set(this.selectedIndex + direction, selectedRef);
        // layerModes is swapped with them, so each modeIndex still finds the kind of its layer.
        Collections.swap(this.layerModes, this.selectedIndex, this.selectedIndex + direction);
        // The selection follows the moved layer to its new slot; the layer list is not scrolled
        // here.
        this.selectedIndex += direction;
    }

    /**
     * Recycles the background, the handle icons and every image layer's bitmap; afterwards none of
     * them can be drawn, so this suits only an editor that is being discarded.
     */
    public void recycleBitmaps() {
        if (this.backgroundBitmap != null && !this.backgroundBitmap.isRecycled()) {
            this.backgroundBitmap.recycle();
        }

        for (Bitmap image : this.iconBitmaps) {
            if (image != null && !image.isRecycled()) {
                image.recycle();
            }
        }

        for (ImageLayer imageLayer : this.imageLayers) {
            Bitmap image = imageLayer.bitmap;
            if (image != null && !image.isRecycled()) {
                imageLayer.bitmap.recycle();
            }
        }

    }

    /**
     * Empties pLayout and adds the editor first, then each slot from bottom to top with its
     * handles hidden, so the children match the block order moveLayer expects. attachLayer for
     * images overwrites selectedIndex, so it is saved and restored.
     */
    public void rebuildViews() {
        int selection = this.selectedIndex;
        this.activity.pLayout.removeAllViews();
        this.activity.pLayout.addView(this, this.layerParams);

        for (int i = 0; i < this.layerRefs.size(); ++i) {
            if (this.isTextLayer(this.layerRefs.get(i).modeIndex)) {
                TextLayer.attachLayer(this.textLayers.get(this.layerRefs.get(i).layerIndex), this.activity.pLayout);
                TextLayer.hideHandles(this.textLayers.get(this.layerRefs.get(i).layerIndex));
            } else {
                ImageLayer.attachLayer(this.imageLayers.get(this.layerRefs.get(i).layerIndex), this.activity.pLayout);
                ImageLayer.hideHandles(this.imageLayers.get(this.layerRefs.get(i).layerIndex));
            }
        }

        this.selectedIndex = selection;
        // Only the selected layer's handles are shown again.
        if (this.currentLayer > -1 && this.imageLayers.size() + this.textLayers.size() > 0) {
            // In text mode currentLayer indexes textLayers.
            if (this.isTextMode()) {
                for (TextLayer.TextHandle handle : this.textLayers.get(this.currentLayer).handles) {
                    handle.setVisibility(View.VISIBLE);
                }
            } else {
                ImageLayer.showHandles(this.imageLayers.get(this.currentLayer));
            }
        }

    }

    /**
     * With an image layer selected the layer takes ownership of bitmap and its old bitmap is
     * recycled; otherwise the background setter copies bitmap and recycles it, so the caller must
     * not use it afterwards.
     */
    public void setBitmap(Bitmap bitmap) {
        if (this.currentLayer != -1 && imageLayers.size() > 0) {
            if (!this.imageLayers.get(this.currentLayer).bitmap.isRecycled()) {
                this.imageLayers.get(this.currentLayer).bitmap.recycle();
            }

            this.imageLayers.get(this.currentLayer).bitmap = bitmap;
        } else {
            this.setImageBitmap(bitmap);
        }

    }

    /**
     * Keeps the stored backgroundAlpha and takes only the colour parts; when a shadow exists it is
     * reapplied, because applyShadow picks the text or the background from this colour.
     */
    public void setTextBackgroundColor(int color) {
        if (this.isTextMode()) {
            TextLayer layer = this.textLayers.get(this.currentLayer);
            layer.backgroundColor = Color.argb(layer.backgroundAlpha, Color.red(color), Color.green(color), Color.blue(color));
            layer.backgroundPaint.setColor(layer.backgroundColor);
            if (layer.shadowColor != 0) {
                layer.applyShadow(layer.shadowRadius, layer.shadowDx, layer.shadowDy, layer.shadowColor);
            } else {
                layer.invalidate();
            }
        }
    }

    /**
     * Stores the opacity as an alpha from 0 to 255 and reapplies it to the current background
     * colour. Example: 0.5 gives 127.
     */
    public void setTextBackgroundOpacity(float opacity) {
        if (this.isTextMode()) {
            TextLayer layer = this.textLayers.get(this.currentLayer);
            layer.backgroundAlpha = (int) (opacity * 255.0F);
            layer.backgroundColor = Color.argb(layer.backgroundAlpha, Color.red(layer.backgroundColor), Color.green(layer.backgroundColor), Color.blue(layer.backgroundColor));
            layer.backgroundPaint.setColor(layer.backgroundColor);
            layer.invalidate();
        }
    }

    /**
     * Same scheme for the text colour: 0.5 gives an alpha of 127 with the colour parts kept.
     */
    public void setTextOpacity(float opacity) {
        if (isTextMode()) {
            TextLayer layer = textLayers.get(currentLayer);
            layer.textAlpha = (int) (opacity * 255.0F);
            layer.textColor = Color.argb(layer.textAlpha, Color.red(layer.textColor), Color.green(layer.textColor), Color.blue(layer.textColor));
            layer.getPaint().setColor(layer.textColor);
            layer.invalidate();
        }

    }

    /**
     * Keeps the stored shadowAlpha and takes only the colour parts of color.
     */
    public void setTextShadowColor(int color) {
        if (this.isTextMode()) {
            TextLayer layer = this.textLayers.get(this.currentLayer);
            layer.shadowColor = Color.argb(layer.shadowAlpha, Color.red(color), Color.green(color), Color.blue(color));
            layer.applyShadow(layer.shadowRadius, layer.shadowDx, layer.shadowDy, layer.shadowColor);
        }

    }

    /**
     * The slider value times the 10 dp unit gives the offset. Example: at density 2, a value of
     * 0.5 gives 10 px.
     */
    public void setTextShadowDifferenceX(float difference) {
        if (this.isTextMode()) {
            TextLayer layer = this.textLayers.get(this.currentLayer);
            layer.shadowDx = difference * layer.shadowUnit;
            layer.applyShadow(layer.shadowRadius, layer.shadowDx, layer.shadowDy, layer.shadowColor);
        }

    }

    public void setTextShadowDifferenceY(float difference) {
        if (this.isTextMode()) {
            TextLayer layer = this.textLayers.get(this.currentLayer);
            layer.shadowDy = difference * layer.shadowUnit;
            layer.applyShadow(layer.shadowRadius, layer.shadowDx, layer.shadowDy, layer.shadowColor);
        }

    }

    /**
     * Same scheme as setTextOpacity for the shadow colour.
     */
    public void setTextShadowOpacity(float opacity) {
        if (this.isTextMode()) {
            TextLayer layer = this.textLayers.get(this.currentLayer);
            layer.shadowAlpha = (int) (opacity * 255.0F);
            layer.shadowColor = Color.argb(layer.shadowAlpha, Color.red(layer.shadowColor), Color.green(layer.shadowColor), Color.blue(layer.shadowColor));
            layer.applyShadow(layer.shadowRadius, layer.shadowDx, layer.shadowDy, layer.shadowColor);
        }

    }

    /**
     * Adding 0.01 keeps the radius above 0 at the slider's low end; Paint.setShadowLayer removes
     * the shadow when the radius is 0.
     */
    public void setTextShadowRadius(float radius) {
        if (this.isTextMode()) {
            TextLayer layer = this.textLayers.get(this.currentLayer);
            layer.shadowRadius = (radius + 0.01F) * layer.radiusUnit;
            layer.applyShadow(layer.shadowRadius, layer.shadowDx, layer.shadowDy, layer.shadowColor);
        }

    }

    /**
     * Applies only the first typeface of the list, then measures the bounds again because the text
     * width changes with the face.
     */
    public void setTypefaces(List<Typeface> typefaces) {
        if (this.isTextMode()) {
            TextLayer layer = this.textLayers.get(this.currentLayer);
            layer.typefaces = typefaces;
            layer.getPaint().setTypeface(layer.typefaces.get(0));
            layer.updateTextBounds();
            layer.invalidate();
        }

    }

    /**
     * Moves the brush result into the selected image, recycling its old bitmap, or into the
     * background, where the setter copies the drawer's bitmap and recycles it; the drawer is then
     * dropped, so this runs once per brush view.
     */
    public void applyBrushResult() {
        if (this.currentLayer != -1) {
            this.imageLayers.get(this.currentLayer).bitmap.recycle();
            this.imageLayers.get(this.currentLayer).bitmap = this.drawer.sourceBitmap;
        } else {
            this.setImageBitmap(this.drawer.sourceBitmap);
        }

        this.drawer = null;
    }

    /**
     * Puts the selected layer at elevation 1 and its handles at 2 to 5, above layers left at 0, so
     * they draw on top and receive touches first.
     */
    public void restoreHandles() {
        int index;
        if (this.isTextMode()) {
            ViewCompat.setElevation(this.textLayers.get(this.currentLayer), 1.0F);

            for (index = 0; index < 4; ++index) {
                ViewCompat.setElevation(this.textLayers.get(this.currentLayer).handles.get(index), (float) (index + 2));
            }
        } else if (this.isToolsMode()) {
            ViewCompat.setElevation(this.imageLayers.get(this.currentLayer), 1.0F);

            for (index = 0; index < 4; ++index) {
                ViewCompat.setElevation(this.imageLayers.get(this.currentLayer).handles.get(index), (float) (index + 2));
            }
        }

    }

    /**
     * Row 0 of the layer list is the background, so slot n is row n + 1; with selectedIndex at -1
     * this selects the background row.
     */
    public final void scrollRecyclerToSelection() {
        this.recycler.smoothScrollToPosition(this.selectedIndex + 1);
        if (this.recycler.getAdapter() != null) {
            LayerListFragment.LayerAdapter adapter = (LayerListFragment.LayerAdapter) this.recycler.getAdapter();
            adapter.fragment.selectedIndex = this.selectedIndex + 1;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the displayed image directly, without copying bitmap, recycling it or changing
     * backgroundBitmap.
     */
    public static void setBaseImageBitmap(Editor editor, Bitmap bitmap) {
        editor.superSetImageBitmap(bitmap);
    }

    private void setPaintDefault(Paint paint) {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }

    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }

    public int getCurrentLayer() {
        return currentLayer;
    }

    public BrushView getDrawer() {
        return drawer;
    }

    public AdjustmentLayer getLayers() {
        return adjustmentLayer;
    }

    public ArrayList<LayerRef> getList() {
        return layerRefs;
    }

    public boolean getZoom() {
        return zoomMode;
    }

    public void clearTouchActive() {
        if (this.touchActive) {
            this.touchActive = false;
        }

    }

    /**
     * Tints the drawable white and draws it into a new bitmap at its intrinsic size; returns null
     * when the drawable cannot be loaded.
     */
    public Bitmap loadIconBitmap(Context context, int drawableId) {
        Drawable drawable = AppUtils.tintDrawable(ContextCompat.getDrawable(context, drawableId), Color.WHITE);
        if (drawable != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Before Lollipop the drawable is wrapped and made mutable before drawing.
                drawable = DrawableCompat.wrap(drawable).mutate();
            }

            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } else {
            return null;
        }
    }

    public boolean isTextMode() {
        return this.currentMode == LayerMode.TEXT;
    }

    /**
     * index is a slot number, as held in LayerRef.modeIndex, not an index into textLayers.
     */
    public final boolean isTextLayer(int index) {
        return this.layerModes.get(index) == LayerMode.TEXT;
    }

    public boolean isToolsMode() {
        return this.currentMode == LayerMode.TOOLS;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        focusX = detector.getFocusX();
        focusY = detector.getFocusY();
        touchActive = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        clearTouchActive();
        setZoom(false);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Shows the selected image layer and its handles again, removes the preview and turns touch
     * back on.
     */
    public void removeAdjustment(ViewGroup viewgroup) {
        if (this.currentLayer != -1) {
            this.imageLayers.get(this.currentLayer).setVisibility(VISIBLE);
            ImageLayer.showHandles(this.imageLayers.get(this.currentLayer));
            this.imageLayers.get(this.currentLayer).invalidate();
        }

        viewgroup.removeView(this.adjustmentLayer);
        this.touchEnabled = true;
    }

    /**
     * Turns touch off and adds a filter preview: for a selected image layer, sized to the layout
     * and with the layer's handles hidden; otherwise for the background, inserted at child index
     * 1, right above the editor at index 0.
     */
    public void setAdjustmentLayer(ViewGroup viewgroup) {
        this.touchEnabled = false;
        if (this.currentLayer != -1) {
            this.adjustmentLayer = new AdjustmentLayer(this.getContext(), imageLayers.get(currentLayer));
            viewgroup.addView(this.adjustmentLayer, this.layerParams);
            ImageLayer.hideHandles(this.imageLayers.get(this.currentLayer));
        } else {
            this.adjustmentLayer = new AdjustmentLayer(this.getContext(), this.backgroundBitmap, new float[4][2]);
            viewgroup.addView(this.adjustmentLayer, 1);
        }

    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (this.backgroundBitmap != null && !this.backgroundBitmap.isRecycled()) {
            this.backgroundBitmap.recycle();
        }

        this.backgroundBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
        super.setImageBitmap(this.backgroundBitmap);
        bitmap.recycle();
    }

    public void setRecycler(RecyclerView recyclerView) {
        this.recycler = recyclerView;
    }

    /**
     * Only acts in text mode, where currentLayer indexes textLayers.
     */
    public void setTextColor(int color) {
        if (this.isTextMode()) {
            this.textLayers.get(this.currentLayer).setTextColor(color);
        }

    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setZoom(boolean zoom) {
        zoomMode = zoom;
    }

    /**
     * Shared setup for the outline, dash and handle paints: antialiasing, colour, round joins and
     * fill style.
     */
    public final void setupPaint(Paint paint, int color) {
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.FILL);
    }

    private void superSetImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }
}
