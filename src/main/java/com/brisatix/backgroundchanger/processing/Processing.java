/*
 * Edits a background image with up to five overlay layers, each a Layer view in the activity's
 * pictureLayout that draws its bitmap through its own transform and carries four handle views for
 * copying, removing, rotating and scaling, and mirroring it. All inner classes share the layers
 * list, the draw-order list layerOrder and currentLayer (-1 for none), and a selected layer is the
 * last layerOrder entry. Processing.onTouchEvent turns touches into handle actions, topmost-layer
 * selection, pinch scaling and panning. AdjustmentLayer previews filters while touchLock is off,
 * DrawView records brush strokes that commitDrawer moves into a bitmap, and replaced bitmaps are
 * recycled.
 */
package com.brisatix.backgroundchanger.processing;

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
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import b.b.k.j;

import c.e.a.i.e_2;

import com.brisatix.backgroundchanger.R;

import d.a.a.a.a.g;

import java.util.ArrayList;

/**
 * Background view and controller for the editor. Its onMeasure sets viewWidth, viewHeight and
 * layerParams, which every Layer reads for its size and for the pivot of its initial scale.
 */
public class Processing extends AppCompatImageView implements ScaleGestureDetector.OnScaleGestureListener
{
    /**
     * Overlay view holding one bitmap, drawn through transform combined with its image matrix. It
     * owns four LayerHandle views, and on every draw it redraws its outline and repositions them.
     */
    public class Layer extends AppCompatImageView
    {
        // Inner (nested) class for handle buttons

        public class LayerHandle extends View
        {
            // 0: PLUS; 1: DUST; 2: RESIZE; 3: FLIP

            public byte handleType;
            /**
             * Handle position in the layer's bitmap coordinates, fixed at construction from the
             * bitmap size. screenPosition receives its mapping through drawMatrix and is
             * overwritten on each hit test and each layer draw.
             */
            public float[] localPosition = new float[] {0, 0};
            public float[] screenPosition = new float[] {0, 0};
            /**
             * Set only by an ACTION_DOWN on a RESIZE handle. Processing.onTouchEvent reads it on
             * handle index 2 to forward events to the layer's rotate-and-scale code, and
             * Layer.onTouchEvent clears it on ACTION_UP.
             */
            public boolean dragging = false;

            /**
             * Places the handle at a bitmap corner: RESIZE at (width, height), ADD at (width, 0),
             * FLIP at (0, height), and DUST keeps (0, 0). It reads the outer layer's bitmap, so
             * both Layer constructors assign bitmap before initHandles builds the handles.
             */
            public LayerHandle(Context context, byte handleType) {
                super(context);
                this.handleType = handleType;

                if (this.handleType == 2)
                {
                    localPosition[1] = bitmap.getHeight();
                    localPosition[0] = bitmap.getWidth();
                }
                else if (this.handleType == 0)
                {
                    localPosition[0] = bitmap.getWidth();
                }
                else if (this.handleType == 3)
                {
                    localPosition[1] = bitmap.getHeight();
                }
            }

            /**
             * Maps the corner through the layer's current drawMatrix and tests whether the touch
             * lies strictly inside a square of side 2 * handleRadius around it. With handleRadius
             * 45 and the corner at (300, 200), a touch at (340, 160) hits and one at (345, 200)
             * does not.
             */
            public boolean hitTest(MotionEvent event) {
                drawMatrix.mapPoints(screenPosition, localPosition);

                return  screenPosition[0] - handleRadius < event.getX() && event.getX() < screenPosition[0] + handleRadius &&
                        screenPosition[1] - handleRadius < event.getY() && event.getY() < screenPosition[1] + handleRadius;
            }

            @Override
            public void onDraw(Canvas canvas) {
                // The view is 2 * handleRadius square, so the circle is centred in it and shrunk
                // by one dp. The icon is picked by handleType, which is why the iconBitmaps order
                // must match the handle constants.
                canvas.drawCircle(handleRadius, handleRadius, handleRadius - getOuterProcessing().density, getOuterProcessing().shadowPaint);
                canvas.drawBitmap(iconBitmaps.get(handleType), iconOffsetY, iconOffsetX, bitmapPaint);
            }

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // The offsets centre icon 0 in the measured size. They are stored on the outer
                // Processing, so every handle of every layer shares them and the other icons are
                // drawn at the same offsets.
                iconOffsetX = (MeasureSpec.getSize(widthMeasureSpec) - iconBitmaps.get(0).getWidth()) / 2;
                iconOffsetY = (MeasureSpec.getSize(heightMeasureSpec) - iconBitmaps.get(0).getHeight()) / 2;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                performClick();
                // No break follows the first case, so ACTION_DOWN falls through to the empty
                // cases. Only a down on a RESIZE handle changes state, and every event then goes
                // on to the View's default handling.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        if (handleType == 2) dragging = true;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                }
                return super.onTouchEvent(event);
            }

            @Override
            public boolean performClick() {
                return super.performClick();
            }
        }

        public Matrix drawMatrix = new Matrix(); // Used to draw bitmap
        /**
         * Holds the user's edits to the layer: the initial 0.8 scale, the offset of copies, pinch
         * scaling, panning, and handle rotation and scaling all accumulate here.
         */
        public Matrix transform;
        /**
         * handleRadius is 15 dp and handleSize is set in onLayout. localDistance holds the
         * touch-to-centre distance from the previous event of a resize drag.
         */
        public float handleRadius, handleSize, localDistance;
        public float downX, downY;

        /**
         * Scratch point. updateCenter resets it to the view centre and onTouchEvent maps it
         * through transform in place, so it must be reset before each mapping.
         */
        public float[] center = new float[] {0, 0};

        public Bitmap bitmap;
        /**
         * Bitmap-space rectangle from (0, 0) to the bitmap size. Processing tests inverse-mapped
         * touches against it to find the layer under a finger.
         */
        public RectF bounds = new RectF();

        public ArrayList<LayerHandle> handles = new ArrayList<>();

        /**
         * Bitmap-space corners in the order top-left, top-right, bottom-left, bottom-right.
         * transformedCorners holds them after mapping through drawMatrix and is also passed by
         * reference to the adjustment corner guides.
         */
        public float[][] corners = new float[4][2];
        public float[][] transformedCorners = new float[4][2];

        /**
         * The new layer starts scaled by 0.8 about the centre of the background view's last
         * measured size.
         */
        public Layer(Context context, Bitmap bitmap) {
            super(context, null);
            handleRadius = density * 15;
            this.bitmap = bitmap;

            transform = new Matrix();
            transform.postScale(0.8f, 0.8f, viewWidth / 2f, viewHeight / 2f);

            initHandles();
        }

        public Layer(Context context, Layer copy) {
            super(context, null);
            handleRadius = density * 15;
            // The copy gets its own pixels, so recycling one layer's leaves the other's. It is also offset
            // by 6 dp so it does not sit exactly over its source.
            bitmap = copy.bitmap.copy(copy.bitmap.getConfig(), true);

            transform = new Matrix(copy.transform);
            transform.postTranslate(6 * density, 6 * density);

            initHandles();
        }

        /**
         * Adds the layer first and its handles after it, so the handles sit above it in the
         * parent, then makes its handles the visible ones. handleParams is whichever value
         * initHandles last assigned; it has the same size for every layer because handleRadius is
         * 15 dp for all of them.
         */
        public static void attachLayer(Layer layer, ViewGroup parent)
        {
            // Add layer & its handlers to a parent view
            parent.addView(layer, layer.getProcessing().layerParams);
            for (Layer.LayerHandle handler : layer.handles)
                parent.addView(handler, layer.getProcessing().handleParams);
            showLayerHandles(layer);
        }

        /**
         * Creates the handles in ADD, DUST, RESIZE, FLIP order so that handles.get(type) returns
         * the handle of that type. It then resets bounds and corners to the bitmap size and
         * recentres.
         */
        public final void initHandles()
        {
            handleParams = new RelativeLayout.LayoutParams((int)(handleRadius * 2), (int)(handleRadius * 2));
            handles.add(new LayerHandle(getContext(), ADD));
            handles.add(new LayerHandle(getContext(), DUST));
            handles.add(new LayerHandle(getContext(), RESIZE));
            handles.add(new LayerHandle(getContext(), FLIP));

            setImageBitmap(bitmap);
            bounds = new RectF();
            bounds.right = bitmap.getWidth();
            bounds.bottom = bitmap.getHeight();
            // The zero entries are the top-left point and the y of top-right and x of bottom-left.
            // For an 800 by 600 bitmap the others become (800, 0), (0, 600) and (800, 600).
            corners[0][0] = corners[0][1] = corners[1][1] = corners[2][0] = 0;
            corners[1][0] = bitmap.getWidth();
            corners[2][1] = bitmap.getHeight();
            corners[3][0] = bitmap.getWidth();
            corners[3][1] = bitmap.getHeight();
            updateCenter();
        }

        public static void hideHandles(Layer layer)
        {
            for (LayerHandle handle : layer.handles)
                handle.setVisibility(View.GONE);
        }

        public static void showLayerHandles(Layer layer)
        {
            layer.showHandles();
        }

        /**
         * Expects this layer to have just become the last entry of layerOrder, as addLayer and
         * moveToTop leave it. The entry before it is then the previously selected layer, whose
         * handles are hidden; with fewer than two entries nothing is hidden.
         */
        public final void showHandles()
        {
            if (layerOrder.size() >= 2)
            {
                Layer previous = layers.get(layerOrder.get(layerOrder.size() - 2));
                for (LayerHandle handler : previous.handles)
                    handler.setVisibility(View.GONE);
                previous.invalidate();
            }

            for (LayerHandle handler : handles)
                handler.setVisibility(View.VISIBLE);

            // Raising the layer also raises its handles through the bringToFront override, so the
            // selected layer and its handles draw over the others.
            bringToFront();
            invalidate();
        }

        /**
         * Anyone asking this view for its matrix gets the editing transform instead of the View's
         * own matrix.
         */
        @Override
        public Matrix getMatrix() { return transform; }

        /**
         * Handles are raised after the layer so they stay above it.
         */
        @Override
        public void bringToFront() {
            super.bringToFront();
            for (LayerHandle handler : handles)
                handler.bringToFront();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // The image matrix is applied first, then transform. Hit tests and handle placement
            // reuse this drawMatrix, so they reflect the state of the last draw.
            drawMatrix.setConcat(transform, getImageMatrix());
            canvas.drawBitmap(bitmap, drawMatrix, bitmapPaint);

            // Draw boundary lines if picked
            if (currentLayer != -1 && layers.get(currentLayer).equals(this)) {
                // The outline is drawn only for the selected layer. With currentLayer at -1, the
                // check stops before layers.get is reached.
                for (int i = 0; i <= 3; ++i)
                    drawMatrix.mapPoints(transformedCorners[i], corners[i]);

                canvas.drawLine(transformedCorners[0][0], transformedCorners[0][1], transformedCorners[2][0], transformedCorners[2][1], strokePaint);
                canvas.drawLine(transformedCorners[0][0], transformedCorners[0][1], transformedCorners[1][0], transformedCorners[1][1], strokePaint);
                canvas.drawLine(transformedCorners[1][0], transformedCorners[1][1], transformedCorners[3][0], transformedCorners[3][1], strokePaint);
                canvas.drawLine(transformedCorners[2][0], transformedCorners[2][1], transformedCorners[3][0], transformedCorners[3][1], strokePaint);
            }

            // Reposition handles
            for (LayerHandle handle : handles)
            {
                // Handles are laid out from inside onDraw, centred on their mapped corners, so
                // they follow the layer on every redraw without a layout pass.
                drawMatrix.mapPoints(handle.screenPosition, handle.localPosition);
                handle.layout(
                        (int)(handle.screenPosition[0] - handleRadius),
                        (int)(handle.screenPosition[1] - handleRadius),
                        (int)(handle.screenPosition[0] + handleRadius),
                        (int)(handle.screenPosition[1] + handleRadius)
                );
            }
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            super.onLayout(changed, left, top, right, bottom);
            if(changed)
            {
                float screenHeight = specHeight;
                float screenWidth = specWidth;
                float boundHeight = bounds.bottom;
                float boundWidth = bounds.right;

                // Example for the first branch: spec 1000 by 1500 and an 800 by 1600 bitmap give
                // 1.5 <= 2, so handleSize = 1000 / 750 * 800 * 0.14, about 149.3. A relatively
                // wider bitmap takes 14% of its width instead.
                if (screenHeight / screenWidth <= boundHeight / boundWidth)
                    handleSize = screenWidth / (int)((screenHeight * boundWidth) / boundHeight) * boundWidth * 0.14f;
                else handleSize = boundWidth * 0.14f;
            }
        }

        // Dragging the resize handle rotates and scales the layer around its center
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            performClick();
            // Recentring comes first because the mapping below overwrites center in place. The
            // mapped centre is where the layer's middle appears on screen, and both angle and
            // distance are measured from it.
            updateCenter();
            float screenDistance;

            // Touches arrive in view coordinates, so the center is mapped through the layer transform
            transform.mapPoints(center);

            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // The down point is the reference for both the first move's angle and the
                    // first distance ratio.
                    downX = event.getX();
                    downY = event.getY();

                    // Distance from the touch to the layer center
                    double powX = Math.pow(downX - center[0], 2), powY = Math.pow(downY - center[1], 2);
                    localDistance = (float)Math.sqrt(powX + powY);
                    break;

                case MotionEvent.ACTION_UP:
                    // Reaches the RESIZE handle of the selected layer through currentLayer, which
                    // ends the drag that Processing forwards.
                    layers.get(currentLayer).handles.get(2).dragging = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Vectors from the mapped centre to the previous touch and to the current
                    // touch.
                    float prevX = downX - center[0],
                            prevY = downY - center[1],
                            newX = event.getX() - center[0],
                            newY = event.getY() - center[1];

                    powX = Math.pow(newX, 2);
                    powY = Math.pow(newY, 2);

                    screenDistance = (float)Math.sqrt(powX + powY);

                    // ((prevX * newY - prevY * newX) / (localDistance * screenDistance)) is the sine value, then equivalent angle.
                    float rotateAngle = (float)Math.toDegrees(Math.asin((prevX * newY - prevY * newX) / (localDistance * screenDistance)));
                    // The distance ratio gives the scale step. Moving from (100, 0) to (0, 100)
                    // relative to the centre gives a cross product of 10000 over 100 * 100, so
                    // sine 1, a 90 degree turn and scale 100 / 100 = 1. Because asin is used, each
                    // step stays between -90 and 90 degrees.
                    float scaleFactor = screenDistance / localDistance;
                    // Storing the new distance makes the next event's scale relative to this one,
                    // so the total scale is the product of the steps.
                    localDistance = screenDistance;

                    // preRotate pivots on the unmapped view centre, which transform maps onto
                    // center. Rotation and the postScale below therefore both act about the same
                    // on-screen point.
                    transform.preRotate(rotateAngle, viewWidth / 2f, viewHeight / 2f);
                    transform.postScale(scaleFactor, scaleFactor, center[0], center[1]);
                    invalidate();

                    // Advancing the reference point makes each move rotate only by the angle since
                    // the previous event.
                    downX = event.getX();
                    downY = event.getY();
                    break;
            }

            return super.onTouchEvent(event);
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        /**
         * Uses the layer view's unmapped centre, taken from the outer view's measured size, not
         * the bitmap's own centre.
         */
        public void updateCenter()
        {
            center[0] = viewWidth / 2f;
            center[1] = viewHeight / 2f;
        }

        final Processing getOuterProcessing()
        {
            return Processing.this;
        }

        private Processing getProcessing()
        {
            return  Processing.this;
        }

    }

    /**
     * Handle types. They double as indices into each layer's handles list and into iconBitmaps.
     */
    private static final byte ADD    = 0;
    private static final byte DUST   = 1;
    private static final byte RESIZE = 2;
    private static final byte FLIP   = 3;

    /**
     * Filled in the constructor in ADD, DUST, RESIZE, FLIP order; LayerHandle draws
     * iconBitmaps.get(handleType).
     */
    public ArrayList<Bitmap> iconBitmaps = new ArrayList<>();
    /**
     * A layer's index in this list is the id used by currentLayer and layerOrder. Removing a layer
     * shifts later ids down by one, and onTouchEvent renumbers layerOrder to match.
     */
    public ArrayList<Layer> layers = new ArrayList<>();

    public ArrayList<Integer> layerOrder = new ArrayList<>(); // Layer indices in drawing order, topmost last
    public Bitmap bitmap = null;

    public float density, handleScale;
    /**
     * currentLayer is the selected layer's index in layers, or -1 for none. specWidth and
     * specHeight are the last measure-spec sizes, and viewWidth and viewHeight are the size
     * onMeasure chose.
     */
    public int iconOffsetX, iconOffsetY, currentLayer = 0, screenWidth, viewWidth, viewHeight, specWidth, specHeight;

    /**
     * inverseMatrix and touchPoint are scratch space for hit tests, and rotateMatrix is used for
     * flipping; all are reused on every touch.
     */
    public final Matrix inverseMatrix = new Matrix(), rotateMatrix = new Matrix();
    public final float[] touchPoint = new float[2];
    public float downX, downY;
    /**
     * One-finger panning of the selected layer happens only while this is true. A single-finger
     * ACTION_UP turns it on, and onScaleEnd turns it off.
     */
    public boolean zoom = false;
    public ProcessingActivity activity;
    public RecyclerView recycler;
    public final Paint bitmapPaint = new Paint();
    public final Paint strokePaint = new Paint();
    public final Paint shadowPaint = new Paint();
    public final PointF zoomOffset = new PointF();
    public ScaleGestureDetector scaleDetector;
    /**
     * layerParams is shared by this view, every layer and the adjustment layer, and is resized in
     * onMeasure. handleParams is replaced each time a layer builds its handles.
     */
    public RelativeLayout.LayoutParams layerParams, handleParams;
    public AdjustmentLayer adjustmentLayer;
    public DrawView drawer;

    public Processing(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        // This hardware layer type is replaced by the software layer set further down.
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        activity = (ProcessingActivity) context;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        scaleDetector = new ScaleGestureDetector(context, this);
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        density = displayMetrics.density;
        screenWidth = displayMetrics.widthPixels;

        // Icons; order of entries mustn't change!
        iconBitmaps.add(createIconBitmap(context, R.drawable.add));      // 0: Add layer
        iconBitmaps.add(createIconBitmap(context, R.drawable.clear));    // 1: Remove layer
        iconBitmaps.add(createIconBitmap(context, R.drawable.resize));   // 2: Resize layer
        iconBitmaps.add(createIconBitmap(context, R.drawable.mirror));   // 3: Flip layer
        // The base-class setter is called directly, so the new empty bitmap is neither copied nor
        // recycled by the override below.
        super.setImageBitmap(bitmap = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888));  // Empty landing layer

        // bitmapPaint = bitmap painter; init to true to perceive bilinear interpolation & anti-alias (since rotation...)
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        // Boundary line and handle painters
        strokePaint.setStrokeWidth(2 * density);
        // Both paints are white, filled and round-joined. strokePaint also gets a 2 dp width for
        // the selected layer's outline.
        setPaint(strokePaint);
        setPaint(shadowPaint);

        shadowPaint.setShadowLayer(3 * density, 0, 0, ContextCompat.getColor(context, R.color.colorShadow));
        // This call replaces the earlier hardware setting, so the view draws into a software
        // layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, shadowPaint);

        // Shared layout params, sized in onMeasure
        layerParams = new RelativeLayout.LayoutParams(0, 0);
    }

    /**
     * Shared setup for strokePaint and shadowPaint; their width and shadow are set by the caller
     * afterwards.
     */
    private void setPaint(Paint painter)
    {
        painter.setAntiAlias(true);
        painter.setColor(Color.WHITE);
        painter.setStrokeJoin(Paint.Join.ROUND);
        painter.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the drawable at its intrinsic size into a new ARGB_8888 bitmap and returns it, or
     * returns null when the resource yields no drawable.
     */
    public Bitmap createIconBitmap(Context context, int id)
    {
        Drawable icon = ContextCompat.getDrawable(context, id);
        if (icon != null)
        {
            if (Build.VERSION.SDK_INT < 21) icon = a.a.b.a.a_2.S0(icon).mutate();

            // Prepare a bitmap with fixed measure
            Bitmap result = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
            return result;
        }

        return null;
    }

    /**
     * Takes ownership of the passed bitmap. The current background is recycled, a copy with the
     * same config and mutability is shown, and the argument itself is recycled, so callers must
     * not use it after the call.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        if (this.bitmap != null && !this.bitmap.isRecycled()) this.bitmap.recycle();

        // Keep a private copy and release the given bitmap
        super.setImageBitmap(this.bitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable()));
        bitmap.recycle();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (changed)
        {
            float screenHeight = specHeight;
            float imageHeight = bitmap.getHeight();
            float imageWidth = bitmap.getWidth();

            // Same rule as Layer.onLayout but with 10%. With spec 1000 by 1500 and an 800 by 800
            // background, 1.5 <= 1 fails, so handleScale = 800 * 0.1 = 80.
            if (screenHeight / specWidth <= imageHeight / imageWidth)
                handleScale = (float) specWidth / (int)(screenHeight * imageWidth / imageHeight) * imageWidth * 0.1f;
            else handleScale = imageWidth * 0.1f;
        }
    }

    // Fits the background bitmap into the screen width and the measured height
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The spec sizes are stored for other methods. The fit below limits the width by
        // screenWidth from the display metrics and the height by the spec height.
        if (specWidth != MeasureSpec.getSize(widthMeasureSpec) || specHeight != MeasureSpec.getSize(heightMeasureSpec))
        {
            specWidth = MeasureSpec.getSize(widthMeasureSpec);
            specHeight = MeasureSpec.getSize(heightMeasureSpec);
        }

        float maxWidth = screenWidth;
        float maxHeight = specHeight;
        float imageHeight = bitmap.getHeight();
        float imageWidth = bitmap.getWidth();
        int width, height;
        // Images taller than the space fill the height, others fill the width. With screenWidth
        // 1080 and specHeight 1600 the limit ratio is about 1.48, so an 800 by 1600 bitmap (ratio
        // 2) gets 800 by 1600 and an 800 by 800 bitmap gets 1080 by 1080.
        if (maxHeight / maxWidth <= imageHeight / imageWidth)
        {
            width = (int)(imageWidth * maxHeight / imageHeight);
            height = (int) maxHeight;
        }
        else
        {
            height = (int)(imageHeight * maxWidth / imageWidth);
            width = (int) maxWidth;
        }

        Point size = new Point(width, height);
        // The chosen size becomes viewWidth, viewHeight and layerParams, so layers attached
        // afterwards get exactly the background's size and pivot on its centre.
        layerParams.width = viewWidth = size.x;
        layerParams.height = viewHeight = size.y;
        setMeasuredDimension(size.x, size.y);
    }

    // Adds a layer from the given bitmap, or a copy of the current layer when copiedmutable is false

    public void addLayer(Bitmap bitmap, boolean copiedmutable)
    {
        // Adds only while fewer than five layers exist; otherwise a toast ending in 5 is shown and
        // nothing changes.
        if (layers.size() < 5)
        {
            // With false, the current layer is duplicated through the copy constructor, so
            // currentLayer must index an existing layer.
            if (copiedmutable) layers.add(new Layer(getContext(), bitmap));
            else layers.add(new Layer(getContext(), layers.get(currentLayer)));
            // The new layer becomes current and its id is appended to layerOrder, which makes it
            // the topmost entry that showHandles expects.
            currentLayer = layers.size() - 1;
            layerOrder.add(currentLayer);
            Layer.attachLayer(layers.get(currentLayer), activity.pictureLayout);
            recycler.k0(currentLayer + 1);
            if (recycler.getAdapter() != null) ((e_2.a_2) recycler.getAdapter()).i(currentLayer + 1);
        }
        else Toast.makeText(getContext(), getResources().getString(R.string.you_can_not) + "5", Toast.LENGTH_SHORT).show();
    }

    // Be sure to call recycle() to free native bitmap resources (non-GC collected)
    public void recycleBitmaps()
    {
        // Each bitmap is recycled at most once. Afterwards none of them can be drawn, so this call
        // belongs at the end of the view's use.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        for (Bitmap iconBitmap : iconBitmaps)
            if (iconBitmap != null && !iconBitmap.isRecycled()) iconBitmap.recycle();
        for (Layer layer : layers)
            if (layer.bitmap != null && !layer.bitmap.isRecycled()) layer.bitmap.recycle();
    }

    public Bitmap getBackgroundBitmap() { return bitmap; }

    public int getCurrentLayer() { return currentLayer; }

    /**
     * Returns the selected layer's bitmap, or the background when no layer is selected or none
     * exist.
     */
    public Bitmap getBitmap()
    {
        if (currentLayer != -1 && layers.size() > 0) return layers.get(currentLayer).bitmap;

        return bitmap;
    }

    /**
     * Removes the entry at from by shifting later entries down one place, then puts currentLayer
     * at the end; the caller sets currentLayer to that entry first. For example, [0, 2, 1] with
     * from 0 and currentLayer 0 becomes [2, 1, 0].
     */
    public final void moveToTop(int from)
    {
        for (; from < layerOrder.size() - 1; ++from)
        {
            layerOrder.set(from, layerOrder.get(from + 1));
        }
        layerOrder.set(layerOrder.size() - 1, currentLayer);
    }

    /**
     * Rebuilds pictureLayout with this view at the bottom and the layers above it in layerOrder
     * order. Each layer's handles are added and then hidden, and only the selected layer's handles
     * are shown at the end.
     */
    public void reattachLayers()
    {
        activity.pictureLayout.removeAllViews();
        activity.pictureLayout.addView(this, layerParams);

        for (int i = 0; i < layerOrder.size(); ++i)
        {
            Layer.attachLayer(layers.get(layerOrder.get(i)), activity.pictureLayout);
            Layer.hideHandles(layers.get(layerOrder.get(i))); // Halt handles from being seen
        }
        // showLayerHandles also brings the selected layer and its handles to the front.
        if (currentLayer > -1 && layers.size() > 0) Layer.showLayerHandles(layers.get(currentLayer));
    }

    public void setZoom(boolean zoom)
    {
        this.zoom = zoom;
    }

    public boolean getZoom()
    {
        return zoom;
    }

    @Override
    public boolean performClick()
    {
        return super.performClick();
    }

    /**
     * Stores the gesture focus; onScale pivots every step of this gesture on this first focus.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        focusX = detector.getFocusX();
        focusY = detector.getFocusY();
        return true;
    }
    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        // mapRadius(0) is 0, so this is the mean scale of transform; a uniform scale of 2 gives 2.
        float bitmapRadius = layers.get(currentLayer).transform.mapRadius(1) - layers.get(currentLayer).transform.mapRadius(0);
        // Scaling is applied freely between 0.4 and 5, and outside that range only back toward it.
        // At 0.3 a factor of 1.1 is applied but 0.9 is ignored; at 5.2 only factors below 1 pass.
        if (bitmapRadius > 0.4f && bitmapRadius < 5f || bitmapRadius <= 0.4f && detector.getScaleFactor() > 1 || bitmapRadius >= 5f && detector.getScaleFactor() < 1)
        {
            layers.get(currentLayer).transform.postScale(detector.getScaleFactor(), detector.getScaleFactor(), focusX, focusY);
            layers.get(currentLayer).invalidate();
        }
        return true;
    }
    /**
     * Leaves pan mode, so one-finger moves after a pinch no longer move the layer until a later
     * ACTION_UP turns it back on.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) { setZoom(false); }

    /**
     * Pinch pivot, set in onScaleBegin.
     */
    public float focusX, focusY;
    /**
     * onTouchEvent handles gestures only while this is true; setAdjustmentLayer clears it and
     * endAdjustment sets it again.
     */
    public boolean touchLock = true;

    /**
     * With a layer selected, the preview uses that layer's bitmap, transform, image matrix and
     * on-screen corners and takes layerParams. Otherwise it shows the background with zeroed
     * corners and is inserted as the container's second child.
     */
    public void setAdjustmentLayer(ViewGroup target)
    {
        touchLock = false;

        if (currentLayer != -1)
        {
            target.addView(adjustmentLayer = new AdjustmentLayer(getContext(), layers.get(currentLayer)), layerParams);
            Layer.hideHandles(layers.get(currentLayer));
        }
        else target.addView(adjustmentLayer = new AdjustmentLayer(getContext(), bitmap, new float[4][2]), 1);
    }

    public void setTouchLock(boolean lock)
    {
        touchLock = lock;
    }

    public AdjustmentLayer getLayers()
    {
        return adjustmentLayer;
    }

    public void endAdjustment(ViewGroup adjustmentContainer)
    {
        if (currentLayer != -1)
        {
            // The GONE and VISIBLE pair on the selected layer requests a new layout and draw of
            // it. Its handles are then shown again and the preview is removed.
            layers.get(currentLayer).setVisibility(View.GONE);
            layers.get(currentLayer).setVisibility(View.VISIBLE);
            for (Layer.LayerHandle handle : layers.get(currentLayer).handles)
                handle.setVisibility(View.VISIBLE);
        }
        adjustmentContainer.removeView(adjustmentLayer);
        touchLock = true;
    }

    /**
     * Container for the filter preview: a child view built in setup, fitted to the bitmap's aspect
     * ratio by onMeasure, with CornerGuides drawn over it.
     */
    public class AdjustmentLayer extends RelativeLayout
    {
        /**
         * Width over height of the previewed bitmap. While it is 0, onMeasure skips the fit.
         */
        public float aspectRatio;
        public d.a.a.a.a.c_2 glRenderer;

        public final void setup(Context context, Bitmap bitmap, Matrix matrix, Matrix imageMatrix, float[][] corners)
        {
            // Children may draw outside this container's bounds, so a transformed preview is not
            // cut at its edge.
            setClipChildren(false);
            setClipToPadding(false);
            final d.a.a.a.a.a_2 glView = new d.a.a.a.a.a_2(context);
            aspectRatio = bitmap.getWidth() / (float) bitmap.getHeight();

            glRenderer = new d.a.a.a.a.c_2(context);
            glRenderer.b = 1;
            glRenderer.c = glView;
            glView.setEGLContextClientVersion(2);
            glRenderer.c.setEGLConfigChooser(glRenderer.c.new c_2(8, 8, 8, 8, 16, 0));
            glRenderer.c.setOpaque(false);
            glRenderer.c.setRenderer(glRenderer.a);
            glRenderer.c.setRenderMode(0);
            glRenderer.c.b();
            glRenderer.e = bitmap;
            glRenderer.a.e(bitmap, false);
            glRenderer.b();
            glRenderer.b();

            // For a layer, displace is the layer matrix applied after a translation by the image
            // matrix's offset; entries 2 and 5 are that matrix's x and y translation. Without a
            // layer, no transform is set.
            if (matrix != null)
            {
                Matrix displace = new Matrix();
                float[] imageDisplace = new float[9];

                imageMatrix.getValues(imageDisplace);
                displace.setTranslate(imageDisplace[2], imageDisplace[5]);
                displace.setConcat(matrix, displace);

                glView.setTransform(displace);
            }

            addView(glView);
            // The guides are added last so they draw above the preview, and they share the corner
            // array they are given.
            addView(new CornerGuides(context, corners));
        }

        /**
         * Corners come from the layer's transformedCorners, which hold the screen positions from
         * the layer's last draw as the selected layer.
         */
        public AdjustmentLayer(Context context, Layer layer)
        {
            super(context);
            setup(context, layer.bitmap, layer.transform, layer.getImageMatrix(), layer.transformedCorners);
        }

        /**
         * No matrix is given, so setup leaves the preview untransformed.
         */
        public AdjustmentLayer(Context context, Bitmap bitmap, float[][] corners)
        {
            super(context);
            setup(context, bitmap, null, null, corners);
        }

        public void setFilter(d.a.a.a.a.i.e_2 filter)
        {
            glRenderer.d_4 = filter;
            g renderer = glRenderer.a;
            renderer.d(new d.a.a.a.a.e_2(renderer, filter));
            glRenderer.b();
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (aspectRatio != 0)
            {
                int previewWidth = MeasureSpec.getSize(widthMeasureSpec);
                int previewHeight = MeasureSpec.getSize(heightMeasureSpec);
                // Picks the largest size of the bitmap's aspect ratio inside the offered space and
                // forces it with EXACTLY specs. A 1000 by 1600 space with ratio 0.5 gives 800 by
                // 1600, and with ratio 2 gives 1000 by 500.
                if (previewWidth / aspectRatio < previewHeight)
                    previewHeight = Math.round(previewWidth / aspectRatio);
                else previewWidth = Math.round(previewHeight * aspectRatio);
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(previewWidth, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Draws the four edges of the quadrilateral given by corners, in the same order as
     * Layer.onDraw: top-left to bottom-left, top-left to top-right, top-right to bottom-right, and
     * bottom-left to bottom-right.
     */
    public class CornerGuides extends View
    {
        public float[][] corners;
        public Paint linePaint = new Paint();

        public CornerGuides(Context context, float[][] corners)
        {
            super(context);
            // Kept by reference, so changes to the caller's array appear on the next draw.
            this.corners = corners;
            linePaint.setStrokeWidth(2.3f * density);
            linePaint.setAntiAlias(true);
            linePaint.setColor(Color.WHITE);
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            linePaint.setStyle(Paint.Style.FILL);
            // Only this last color takes effect; the white set above is replaced.
            linePaint.setColor(ContextCompat.getColor(context, R.color.colorThird));
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawLine(corners[0][0], corners[0][1], corners[2][0], corners[2][1], linePaint);
            canvas.drawLine(corners[0][0], corners[0][1], corners[1][0], corners[1][1], linePaint);
            canvas.drawLine(corners[1][0], corners[1][1], corners[3][0], corners[3][1], linePaint);
            canvas.drawLine(corners[2][0], corners[2][1], corners[3][0], corners[3][1], linePaint);
        }
    }

    /**
     * With a layer selected, its bitmap is recycled and replaced by the drawer's texture directly.
     * With none, setImageBitmap copies the texture and recycles it. drawer is then cleared, so
     * getDrawer returns null until a new one is assigned.
     */
    public void commitDrawer()
    {
        if (currentLayer != -1)
        {
            layers.get(currentLayer).bitmap.recycle();
            layers.get(currentLayer).bitmap = drawer.brushTexture;
        }
        else setImageBitmap(drawer.brushTexture);
        drawer = null;
    }

    /**
     * Drawing overlay. Touches build a screen-space path for display and a layer-space path from
     * the same points, and paint widths come from scales read from the layer and source matrices
     * at construction.
     */
    public static class DrawView extends View
    {
        public enum BrushType { NORMAL, NEON, DASHED, ERASE }

        public Context context;
        public int color;
        /**
         * alpha is the 0 to 1 opacity used by applyAlpha; baseScale and opacityScale multiply into
         * every stroke width.
         */
        public float alpha = 1, baseScale, density;
        public float opacityScale = 0.5f;
        public boolean drawing;
        /**
         * layerMatrix and baseMatrix are the matrices passed in, kept by reference. inverseMatrix
         * inverts layerMatrix as it was at construction, and viewMatrix starts as identity.
         */
        public Matrix baseMatrix, layerMatrix, viewMatrix = new Matrix(), inverseMatrix = new Matrix();
        public Bitmap brushTexture;
        public RectF clipRect;
        /**
         * strokePath is in view coordinates and is what gets drawn. maskPath repeats each stroke
         * in layer coordinates and is reset on every ACTION_DOWN.
         */
        public Path strokePath = new Path(), maskPath = new Path();
        public BrushType brush, previousBrush;
        public Paint linePaint, erasePaint = new Paint(), neonPaint = new Paint(), glowPaint = new Paint();

        /**
         * matrixValues and sourceValues are snapshots of layerMatrix and baseMatrix taken in the
         * constructor. Stroke widths use their MSCALE_X entries, so later changes to those
         * matrices do not change widths.
         */
        public float[] matrixValues = new float[9], sourceValues = new float[9], touchPoint = new float[2];
        /**
         * lastPoint is the last accepted touch in view coordinates and currentPoint the same touch
         * in layer coordinates; they are the control points of the next quadTo.
         */
        public PointF lastPoint = new PointF(), currentPoint = new PointF();
        /**
         * Set to 10 dp; moves shorter than this on both axes add nothing to the paths.
         */
        public float touchSlop;

        public final void initPaint(Paint painter)
        {
            painter.setAntiAlias(true);
            painter.setColor(color);
            painter.setStyle(Paint.Style.STROKE);
            painter.setStrokeJoin(Paint.Join.ROUND);
            painter.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * The texture is copied, so brushTexture belongs to this view and commitDrawer can hand it
         * on. The matrices and clip rectangle are kept as given.
         */
        public DrawView(Context context, float scale, RectF shape, Matrix transform, Bitmap texture, Matrix source, int brushColor)
        {
            super(context);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            touchSlop = 10 * displayMetrics.density; // Sensitivity (didn't use ViewConfiguration)
            color = brushColor;
            linePaint = new Paint();
            brushTexture = texture.copy(texture.getConfig(), texture.isMutable());

            density = displayMetrics.density;
            baseScale = scale;
            clipRect = shape;
            this.context = context;
            layerMatrix = transform;
            baseMatrix = source;
            // Touches are mapped into layer space with the inverse of transform as it is at this
            // moment.
            transform.invert(inverseMatrix);

            initPaint(linePaint);
            initPaint(erasePaint);
            initPaint(neonPaint);
            initPaint(glowPaint);
            // A software layer, which the BlurMaskFilter on the neon paints needs in order to
            // draw.
            setLayerType(View.LAYER_TYPE_SOFTWARE, neonPaint);

            // The scale entries are read before setBrush, which needs them for the NORMAL widths.
            layerMatrix.getValues(matrixValues);
            baseMatrix.getValues(sourceValues);
            setBrush(BrushType.NORMAL);
            updateStrokeWidths();
        }

        /**
         * checked decides whether onTouchEvent consumes events. erase selects ERASE; otherwise a
         * checked call returns to the brush recorded before erasing, or NORMAL when none was
         * recorded.
         */
        public void updateBrush(boolean checked, boolean erase)
        {
            drawing = checked;
            if (erase) setBrush(BrushType.ERASE);
            else if (checked) setBrush(previousBrush != null ? previousBrush : BrushType.NORMAL);
        }

        /**
         * Widths follow the same pattern as setStrokeScale: linePaint uses the source scale and
         * erasePaint the layer scale. With baseScale 20, source scale 2, layer scale 0.5 and
         * opacityScale 0.5, NORMAL gives linePaint 20 and erasePaint 5.
         */
        public void setBrush(BrushType brush)
        {
            boolean normal = brush == BrushType.NORMAL;
            boolean neon = brush == BrushType.NEON;
            boolean dashed = brush == BrushType.DASHED;
            boolean erase = brush == BrushType.ERASE;

            // Undo the paint changes of the previous brush
            if (this.brush == BrushType.DASHED)
            {
                linePaint.setPathEffect(null);
                erasePaint.setPathEffect(null);
            }
            else if (this.brush == BrushType.ERASE)
            {
                // Choosing erase again while erasing changes nothing.
                if (erase) return;
                // While erasing, a brush other than previousBrush is only recorded and erase stays
                // active. The switch goes through only when the request equals previousBrush,
                // which is what updateBrush sends.
                if (previousBrush != brush)
                {
                    previousBrush = brush;
                    return;
                }
                linePaint.setShader(null);
                erasePaint.setShader(null);
                applyAlpha(false);
            }
            else if (this.brush == BrushType.NEON)
            {
                linePaint.setColor(color);
                erasePaint.setColor(color);
                applyAlpha(false);
            }
            // Leaving ERASE records the newly chosen brush; otherwise the brush being left is
            // recorded.
            previousBrush = this.brush == BrushType.ERASE ? brush : this.brush;
            this.brush = brush;

            if (normal)
            {
                float newStrokeWidth = baseScale * sourceValues[Matrix.MSCALE_X] * opacityScale;
                linePaint.setStrokeWidth(newStrokeWidth);
                newStrokeWidth = baseScale * matrixValues[Matrix.MSCALE_X] * opacityScale;
                erasePaint.setStrokeWidth(newStrokeWidth);
            }
            else if (neon)
            {
                // Neon draws a blurred stroke under a thin white core. The blur radius is half the
                // width plus 1 and the core is 20% of the width, so a width of 10 gives blur 6 and
                // core 2.
                float newStrokeWidth = baseScale * matrixValues[Matrix.MSCALE_X] * opacityScale;
                neonPaint.setStrokeWidth(newStrokeWidth);
                neonPaint.setMaskFilter(new BlurMaskFilter(neonPaint.getStrokeWidth() / 2f + 1f, BlurMaskFilter.Blur.NORMAL));
                newStrokeWidth = neonPaint.getStrokeWidth() * 0.2f;
                erasePaint.setStrokeWidth(newStrokeWidth);
                erasePaint.setColor(Color.WHITE);
                newStrokeWidth = baseScale * sourceValues[Matrix.MSCALE_X] * opacityScale;
                glowPaint.setStrokeWidth(newStrokeWidth);
                glowPaint.setMaskFilter(new BlurMaskFilter(glowPaint.getStrokeWidth() / 2f + 1f, BlurMaskFilter.Blur.NORMAL));
                newStrokeWidth = glowPaint.getStrokeWidth() * 0.2f;
                linePaint.setStrokeWidth(newStrokeWidth);
                linePaint.setColor(Color.WHITE);
            }
            else if (erase)
            {
                float newStrokeWidth = baseScale * sourceValues[Matrix.MSCALE_X] * opacityScale;
                linePaint.setStrokeWidth(newStrokeWidth);
                newStrokeWidth = baseScale * matrixValues[Matrix.MSCALE_X] * opacityScale;
                erasePaint.setStrokeWidth(newStrokeWidth);
                // ERASE paints with the copied texture tiled through a shader at full opacity, so
                // the stroke shows the texture's own pixels. Only erasePaint's shader receives the
                // combined matrix.
                linePaint.setShader(new BitmapShader(brushTexture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                erasePaint.setShader(new BitmapShader(brushTexture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                updateShaderMatrix();
                applyAlpha(true);
            }
            else if (dashed)
            {
                float newStrokeWidth = baseScale * sourceValues[Matrix.MSCALE_X] * opacityScale * 0.25f;
                linePaint.setStrokeWidth(newStrokeWidth);
                newStrokeWidth = baseScale * matrixValues[Matrix.MSCALE_X] * opacityScale * 0.25f;
                erasePaint.setStrokeWidth(newStrokeWidth);
                erasePaint.setPathEffect(new DashPathEffect(new float[] { 20 * density, 27 * density }, 1));
                // erasePaint dashes 20 dp on and 27 dp off. linePaint scales both by source scale
                // over layer scale, so density 2, layer scale 0.5 and source scale 2 give 160 and
                // 216.
                linePaint.setPathEffect(new DashPathEffect(new float[] { 20 * density / matrixValues[Matrix.MSCALE_X] * sourceValues[Matrix.MSCALE_X], 27 * density / matrixValues[Matrix.MSCALE_X] * sourceValues[Matrix.MSCALE_X] }, 1));
            }
        }

        /**
         * Erase strokes always get 255; otherwise alpha 0.5 gives (int) 127.5 = 127. The other
         * paints copy linePaint's value.
         */
        public final void applyAlpha(boolean erasable)
        {
            linePaint.setAlpha(erasable ? 255 : (int)(alpha * 255f));
            erasePaint.setAlpha(linePaint.getAlpha());
            neonPaint.setAlpha(linePaint.getAlpha());
            glowPaint.setAlpha(linePaint.getAlpha());
        }

        /**
         * touchPoint must already hold this event's layer-space mapping, which onTouchEvent
         * computes first.
         */
        public final void recordPoint(MotionEvent event)
        {
            lastPoint.x = event.getX();
            lastPoint.y = event.getY();
            currentPoint.x = touchPoint[0];
            currentPoint.y = touchPoint[1];
        }

        @Override
        public boolean performClick()
        {
            return super.performClick();
        }

        /**
         * Maps each event into layer space first. ACTION_DOWN starts a subpath in both paths and
         * ACTION_MOVE extends both once the slop is passed; the view redraws after every event and
         * consumes events only while drawing is set.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            if (b.q.a.a_2.c((j) context).d()) return false;
            super.performClick();
            // Touch position in layer coordinates
            inverseMatrix.mapPoints(touchPoint, new float[] {event.getX(), event.getY()});
            super.onTouchEvent(event);

            switch (event.getAction())
            {
                case MotionEvent.ACTION_UP:
                    int level = brush == BrushType.NEON ? 10 : 5;
                    b.q.a.a_2.c((ProcessingActivity) context).f(level, null, (ProcessingActivity) context).c();
                    break;
                case MotionEvent.ACTION_DOWN:
                    maskPath.reset();
                    // strokePath is not reset, so earlier strokes stay on screen while maskPath
                    // holds only the current one.
                    strokePath.moveTo(event.getX(), event.getY());
                    maskPath.moveTo(touchPoint[0], touchPoint[1]);
                    recordPoint(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // With density 3 the slop is 30, so a move of 20 in x and 25 in y is ignored,
                    // while 31 in x alone is accepted.
                    if (Math.abs(event.getX() - lastPoint.x) >= touchSlop || Math.abs(event.getY() - lastPoint.y) >= touchSlop)
                    {
                        // Each accepted move adds a quadratic segment whose control point is the
                        // previous accepted point.
                        strokePath.quadTo(lastPoint.x, lastPoint.y, event.getX(), event.getY());
                        maskPath.quadTo(currentPoint.x, currentPoint.y, touchPoint[0], touchPoint[1]);
                        recordPoint(event);
                    }
                    break;
            }
            invalidate();
            return drawing;
        }

        /**
         * The shader matrix maps through layerMatrix and then baseMatrix, read live rather than
         * from the snapshots; linePaint's shader does not receive it.
         */
        public final void updateShaderMatrix()
        {
            Matrix transform = new Matrix();
            transform.setConcat(baseMatrix, layerMatrix);
            if (erasePaint.getShader() != null) erasePaint.getShader().setLocalMatrix(transform);
        }

        /**
         * Recomputes widths for the current brush. For NEON it also rebuilds both blur filters
         * from the new widths before setting the 20% core widths.
         */
        public final void updateStrokeWidths()
        {
            if (brush == BrushType.NEON)
            {
                float newStrokeWidth = baseScale * sourceValues[Matrix.MSCALE_X] * opacityScale;
                glowPaint.setStrokeWidth(newStrokeWidth);
                glowPaint.setMaskFilter(new BlurMaskFilter(glowPaint.getStrokeWidth() / 2f + 1f, BlurMaskFilter.Blur.NORMAL));
                newStrokeWidth = baseScale * matrixValues[Matrix.MSCALE_X] * opacityScale;
                neonPaint.setStrokeWidth(newStrokeWidth);
                neonPaint.setMaskFilter(new BlurMaskFilter(neonPaint.getStrokeWidth() / 2f + 1f, BlurMaskFilter.Blur.NORMAL));
                setStrokeScale(0.2f);
            }
            else if (brush == BrushType.NORMAL || brush == BrushType.ERASE) setStrokeScale(1);
            else if (brush == BrushType.DASHED) setStrokeScale(0.25f);
        }

        /**
         * With baseScale 20, source scale 2, layer scale 0.5, opacityScale 0.5 and ratio 0.25,
         * linePaint gets 5 and erasePaint 1.25.
         */
        public final void setStrokeScale(float ratio)
        {
            float newStrokeWidth = baseScale * sourceValues[Matrix.MSCALE_X] * opacityScale * ratio;
            linePaint.setStrokeWidth(newStrokeWidth);
            newStrokeWidth = baseScale * matrixValues[Matrix.MSCALE_X] * opacityScale * ratio;
            erasePaint.setStrokeWidth(newStrokeWidth);
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            // The clip rectangle is applied in layer coordinates. A canvas keeps its clip when the
            // matrix changes, so the path drawn with viewMatrix is cut to the layer's shape on
            // screen.
            canvas.setMatrix(layerMatrix);
            canvas.clipRect(clipRect);
            canvas.setMatrix(viewMatrix);

            // For NEON the blurred neonPaint stroke is drawn first and the core on top; other
            // brushes draw with erasePaint only.
            if (brush == BrushType.NEON) canvas.drawPath(strokePath, neonPaint);
            canvas.drawPath(strokePath, erasePaint);
        }
    }

    public DrawView getDrawer()
    {
        return drawer;
    }

    /**
     * Requires currentLayer to be a valid index, not -1.
     */
    public Layer getLayer()
    {
        return layers.get(currentLayer);
    }

    public void setRecycler(RecyclerView recycler)
    {
        this.recycler = recycler;
    }

    /**
     * Consumes the event except when a handle action runs or a down misses every layer. Nothing is
     * done when there are no layers or while touchLock is false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        performClick();
        // With no layers, every event is consumed and ignored.
        if (layers.size() == 0) return true;

        if (touchLock)
        {
            // A drag that began on the RESIZE handle sends the following events to the layer's
            // rotate-and-scale code until that code's ACTION_UP clears the flag.
            if (currentLayer != -1 && layers.get(currentLayer).handles.get(2).dragging) layers.get(currentLayer).onTouchEvent(event);
            else if (event.getPointerCount() >= 2) scaleDetector.onTouchEvent(event);
            else {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:

                        if (currentLayer != -1)
                        {
                            // Handle tests use positions from the last draw and run before layer
                            // selection, so a tap on a handle never changes the selection.
                            if (layers.get(currentLayer).handles.get(ADD).hitTest(event))
                            {
                                // Duplicate the current layer
                                addLayer(null, false);
                                return false;
                            }
                            else if (layers.get(currentLayer).handles.get(DUST).hitTest(event))
                            {
                                // The removed layer is the selected one, which addLayer, moveToTop
                                // and this branch keep as the last layerOrder entry, so that entry
                                // is dropped. The layer's view and handles also leave the layout.
                                Layer removed = layers.get(currentLayer);
                                ViewGroup parent = activity.pictureLayout;
                                parent.removeView(removed);
                                for (Layer.LayerHandle handle : removed.handles)
                                    parent.removeView(handle);
                                removed.handles.clear();
                                layers.remove(currentLayer);
                                layerOrder.remove(layerOrder.size() - 1);

                                if (layerOrder.size() != 0)
                                {
                                    // Ids above the removed one shift down to match layers. For
                                    // example, layerOrder [2, 0, 1] with layer 1 removed becomes
                                    // [2, 0], then [1, 0], and layer 0 becomes current.
                                    int editedLayer = currentLayer;
                                    for (int i = 0; i < layerOrder.size(); ++i)
                                        if (editedLayer < layerOrder.get(i)) layerOrder.set(i, layerOrder.get(i) - 1);
                                    currentLayer = layerOrder.get(layerOrder.size() - 1);
                                    layers.get(currentLayer).showHandles();
                                }
                                else currentLayer = -1;

                                if (recycler.getAdapter() != null) ((e_2.a_2) recycler.getAdapter()).i(currentLayer + 1);
                                return false;
                            }
                            else if(layers.get(currentLayer).handles.get(FLIP).hitTest(event))
                            {
                                Layer layer = layers.get(currentLayer);
                                // A scale of -1 in x about the bitmap's centre mirrors it left to
                                // right into a new unfiltered bitmap; the old bitmap is recycled
                                // and the view redrawn.
                                rotateMatrix.setScale(-1, 1, layer.bitmap.getWidth() / 2f, layer.bitmap.getHeight() / 2f);
                                Bitmap copy = Bitmap.createBitmap(layer.bitmap, 0, 0, layer.bitmap.getWidth(), layer.bitmap.getHeight(), rotateMatrix, false);
                                if (layer.bitmap != null && !layer.bitmap.isRecycled()) layer.bitmap.recycle();
                                layer.bitmap = copy;
                                layer.invalidate();
                                return false;
                            }
                        }

                        // zoomOffset holds how far the pan has already moved the layer since this
                        // down, so each move applies only the new part.
                        downX = event.getX();
                        downY = event.getY();
                        zoomOffset.x = 0;
                        zoomOffset.y = 0;
                        // i counts positions in layerOrder from the end, so the topmost layer is
                        // tested first and the first hit wins.
                        for (int i = layers.size() - 1; i >= 0 ; --i)
                        {
                            // Hit test in the layer's own coordinates, topmost layer first
                            touchPoint[0] = downX;
                            touchPoint[1] = downY;

                            // The touch is mapped back through the layer's last drawMatrix into
                            // bitmap space and checked against bounds, so rotated and scaled
                            // layers are hit by their actual outline.
                            layers.get(layerOrder.get(i)).drawMatrix.invert(inverseMatrix);
                            inverseMatrix.mapPoints(touchPoint);
                            if (layers.get(layerOrder.get(i)).bounds.contains(touchPoint[0], touchPoint[1]))
                            {
                                // Tapping the already selected layer keeps the order. Any other
                                // hit layer becomes current, moves to the top of the order and
                                // shows its handles.
                                if (currentLayer != layerOrder.get(i))
                                {
                                    currentLayer = layerOrder.get(i);
                                    moveToTop(i);
                                    layers.get(currentLayer).showHandles();
                                    recycler.k0(currentLayer + 1);
                                    if (recycler.getAdapter() != null)
                                        ((e_2.a_2) recycler.getAdapter()).i(currentLayer + 1);
                                }
                                return true;
                            }
                        }

                        // Nothing hit: deselect the current layer
                        if (layerOrder.size() != 0 && currentLayer != -1)
                        {
                            // The last layerOrder entry is the selected layer, so its handles are
                            // hidden and the redraw drops its outline.
                            Layer.hideHandles(layers.get(layerOrder.get(layerOrder.size() - 1)));
                            currentLayer = -1;
                            layers.get(layerOrder.get(layerOrder.size() - 1)).invalidate();
                        }

                        recycler.k0(0);
                        if (recycler.getAdapter() != null) ((e_2.a_2) recycler.getAdapter()).i(0);

                        return false;
                    case MotionEvent.ACTION_MOVE:
                        // Example: a down at x 100 followed by moves to 110 and then 125
                        // translates by 10 and then by 15, since zoomOffset holds 10 after the
                        // first move.
                        if (getZoom())
                        {
                            Layer layer = layers.get(currentLayer);
                            float dX = event.getX() - downX, dY = event.getY() - downY;
                            layer.transform.postTranslate(dX - zoomOffset.x, dY - zoomOffset.y);
                            layer.invalidate();
                            zoomOffset.x = event.getX() - downX;
                            zoomOffset.y = event.getY() - downY;
                        }

                        break;
                    case MotionEvent.ACTION_UP:

                        // dX and dY are declared here; those of the ACTION_MOVE case, inside its if block, do not
                        // share the switch scope.
                        float dX, dY;
                        // In pan mode, the absolute distances are subtracted from zoomOffset;
                        // outside it, this up turns pan mode on for later gestures.
                        dX = Math.abs(event.getX() - downX);
                        dY = Math.abs(event.getY() - downY);

                        if (getZoom())
                        {
                            zoomOffset.x -= dX;
                            zoomOffset.y -= dY;
                        } else setZoom(true);

                        break;
                }
            }
        }

        return true;
    }

    /**
     * Takes ownership of bitmap. With a layer selected, the layer's old bitmap is recycled and
     * this one is used directly, without a copy; otherwise setImageBitmap copies it and then
     * recycles it.
     */
    public void setBitmap(Bitmap bitmap)
    {
        if (currentLayer != -1 && layers.size() > 0)
        {
            if (!layers.get(currentLayer).bitmap.isRecycled()) layers.get(currentLayer).bitmap.recycle();
            layers.get(currentLayer).bitmap = bitmap;
        } else setImageBitmap(bitmap);
    }

    /**
     * Returns the live layerOrder list rather than a copy, so changes by the caller affect hit
     * testing and removal.
     */
    public ArrayList<Integer> getList()
    {
        return layerOrder;
    }

}
