package com.brisatix.backgroundchanger.adjustment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.adjustment.CurveFragment;

/**
 * Tone curve editor of the curve panel. Channel 0 is the composite (all colours), 1 red, 2 green
 * and 3 blue. Each channel keeps its own control points in a 0..1 range, starting with the
 * identity curve (0,0), (0.5,0.5), (1,1). Dragging a point hands the channel's points to the
 * fragment's tone curve filter and asks the editor for a new render.
 */
public class CurveView extends View {

    /**
     * One point array per channel, indexed by channel; channel must stay in 0..3 or drawing and
     * touch handling go out of bounds.
     */
    public final PointF[][] controlPoints = new PointF[4][];
    /**
     * Curve and point colour per channel, in the same order as controlPoints.
     */
    public final int[] channelColors = {Color.DKGRAY, Color.RED, Color.GREEN, Color.BLUE};
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path curvePath = new Path();
    public CurveFragment fragment;
    public int channel;
    /**
     * Index of the point being dragged in the current channel, -1 while nothing is dragged.
     */
    public int dragIndex = -1;
    /**
     * Both radii are in pixels: 6 dp drawn and 24 dp grab reach, so at density 2 they are 12 px
     * and 48 px.
     */
    public float pointRadius;
    public float touchRadius;

    public CurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        pointRadius = 6f * density;
        touchRadius = 24f * density;
        for (int i = 0; i < controlPoints.length; i++) {
            controlPoints[i] = new PointF[]{new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1f, 1f)};
        }
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(density);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeWidth(2f * density);
        pointPaint.setStyle(Paint.Style.FILL);
    }

    public void setCurveFragment(CurveFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Shows and edits the curve of the given channel (0 all, 1 red, 2 green, 3 blue).
     */
    public void setColor(int channel) {
        this.channel = channel;
        // A drag in progress belongs to the old channel's points, so it is dropped.
        dragIndex = -1;
        invalidate();
    }

    // The curve area is inset by the point radius so that points on the border stay visible.
    public final float toViewX(float x) {
        // For example, with width 300 and radius 12, x 0.5 maps to 12 + 0.5 * 276 = 150.
        return pointRadius + x * (getWidth() - 2f * pointRadius);
    }

    public final float toViewY(float y) {
        // Y is flipped: 0 sits pointRadius above the bottom edge and 1 sits pointRadius below the
        // top.
        return getHeight() - pointRadius - y * (getHeight() - 2f * pointRadius);
    }

    public final float toCurveX(float x) {
        // Clamped, so a finger beyond the border still gives 0 or 1.
        return Math.max(0f, Math.min(1f, (x - pointRadius) / (getWidth() - 2f * pointRadius)));
    }

    public final float toCurveY(float y) {
        return Math.max(0f, Math.min(1f, (getHeight() - pointRadius - y) / (getHeight() - 2f * pointRadius)));
    }

    /**
     * Natural cubic spline through the points (sorted by x), as the tone curve filter builds it;
     * returns the second derivatives at the points.
     */
    public static float[] secondDerivatives(PointF[] points) {
        int n = points.length;
        float[] result = new float[n];
        // With two points the curve is a straight line, and all second derivatives stay 0.
        if (n < 3) {
            return result;
        }
        // Tridiagonal system solved with the Thomas algorithm; both ends have a zero second
        // derivative.
        float[] c = new float[n];
        float[] d = new float[n];
        // Forward sweep; c[0] and d[0] stay 0 for the zero start condition. The x values must
        // strictly increase, or h0 or h1 is 0 and the division gives infinity or NaN.
        for (int i = 1; i < n - 1; i++) {
            float h0 = points[i].x - points[i - 1].x;
            float h1 = points[i + 1].x - points[i].x;
            float a = h0 / 6f;
            float b = (h0 + h1) / 3f;
            float cc = h1 / 6f;
            float r = (points[i + 1].y - points[i].y) / h1 - (points[i].y - points[i - 1].y) / h0;
            float m = b - a * c[i - 1];
            c[i] = cc / m;
            d[i] = (r - a * d[i - 1]) / m;
        }
        // Back substitution; result[0] and result[n - 1] are left at 0, the natural end
        // conditions.
        for (int i = n - 2; i > 0; i--) {
            result[i] = d[i] - c[i] * result[i + 1];
        }
        return result;
    }

    /**
     * Value of the curve at x, kept inside 0..1.
     */
    public static float curveValue(PointF[] points, float[] sd, float x) {
        int i = 0;
        // Finds the segment that holds x; i stops at n - 2, so i + 1 is always valid. This needs
        // at least two points.
        while (i < points.length - 2 && x > points[i + 1].x) {
            i++;
        }
        PointF p0 = points[i];
        PointF p1 = points[i + 1];
        float h = p1.x - p0.x;
        float y;
        // Left of the first point, or on a zero-width segment, the curve holds the segment's start
        // value.
        if (x <= p0.x || h <= 0f) {
            y = p0.y;
        } else if (x >= p1.x) {
            y = p1.y;
        } else {
            float a = (p1.x - x) / h;
            float b = (x - p0.x) / h;
            // a and b weight the two ends. On the identity curve sd is all 0, so x 0.25 gives 0.5
            // * 0 + 0.5 * 0.5 = 0.25.
            y = a * p0.y + b * p1.y + ((a * a * a - a) * sd[i] + (b * b * b - b) * sd[i + 1]) * h * h / 6f;
        }
        // The spline can overshoot between points, so the value is clamped.
        return Math.max(0f, Math.min(1f, y));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Quarter grid and the diagonal of the unchanged curve.
        for (int i = 0; i <= 4; i++) {
            canvas.drawLine(toViewX(i / 4f), toViewY(0f), toViewX(i / 4f), toViewY(1f), gridPaint);
            canvas.drawLine(toViewX(0f), toViewY(i / 4f), toViewX(1f), toViewY(i / 4f), gridPaint);
        }
        canvas.drawLine(toViewX(0f), toViewY(0f), toViewX(1f), toViewY(1f), gridPaint);

        PointF[] points = controlPoints[channel];
        // Computed once per draw rather than once per sample.
        float[] sd = secondDerivatives(points);
        curvePath.reset();
        // About one sample per pixel of curve width and at least 2; width 300 with radius 12 gives
        // 276 steps.
        int steps = Math.max(2, (int) (getWidth() - 2f * pointRadius));
        for (int s = 0; s <= steps; s++) {
            float x = (float) s / steps;
            float vx = toViewX(x);
            float vy = toViewY(curveValue(points, sd, x));
            if (s == 0) {
                curvePath.moveTo(vx, vy);
            } else {
                curvePath.lineTo(vx, vy);
            }
        }
        curvePaint.setColor(channelColors[channel]);
        canvas.drawPath(curvePath, curvePaint);

        pointPaint.setColor(channelColors[channel]);
        for (PointF p : points) {
            canvas.drawCircle(toViewX(p.x), toViewY(p.y), pointRadius, pointPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PointF[] points = controlPoints[channel];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The nearest point within reach of the finger is picked up.
                dragIndex = -1;
                // Only points within touchRadius count. With <=, a later point wins a tie, so of
                // two stacked points the last one is picked.
                float best = touchRadius;
                for (int i = 0; i < points.length; i++) {
                    float distance = (float) Math.hypot(toViewX(points[i].x) - event.getX(), toViewY(points[i].y) - event.getY());
                    if (distance <= best) {
                        best = distance;
                        dragIndex = i;
                    }
                }
                // Returning false on a miss means this view receives no further events of that
                // gesture.
                return dragIndex != -1;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragIndex != -1) {
                    PointF p = points[dragIndex];
                    // The end points keep x at 0 and 1; inner points stay between their neighbours
                    // so the points remain ordered by x.
                    if (dragIndex > 0 && dragIndex < points.length - 1) {
                        // The 0.01 gap keeps x strictly increasing, which the spline's divisions
                        // rely on.
                        float min = points[dragIndex - 1].x + 0.01f;
                        float max = points[dragIndex + 1].x - 0.01f;
                        p.x = Math.max(min, Math.min(max, toCurveX(event.getX())));
                    }
                    // Y is free for every point, the end points included.
                    p.y = toCurveY(event.getY());
                    applyPoints();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                dragIndex = -1;
                // Lifting the finger is reported as a click so accessibility services see it.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragIndex = -1;
                return true;
        }
        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Hands a copy of the current channel's points to the fragment's tone curve filter and has
     * the adjustment layer render again.
     */
    public final void applyPoints() {
        // A copy, so the filter never holds the arrays this view keeps changing while dragging.
        PointF[] points = new PointF[controlPoints[channel].length];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(controlPoints[channel][i].x, controlPoints[channel][i].y);
        }
        switch (channel) {
            case 0:
                fragment.curveFilter.setRgbCompositeControlPoints(points);
                break;
            case 1:
                fragment.curveFilter.setRedControlPoints(points);
                break;
            case 2:
                fragment.curveFilter.setGreenControlPoints(points);
                break;
            case 3:
                fragment.curveFilter.setBlueControlPoints(points);
                break;
        }
        // fragment must have been set through setCurveFragment before the first drag reaches here.
        fragment.editor.getLayers().renderer.requestRender();
    }
}
