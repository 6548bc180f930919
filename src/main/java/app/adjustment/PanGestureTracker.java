/*
 * Pan state kept for BrushImageView: start point, offset already applied, per-event delta, and the
 * tracking pointer id, which becomes INVALID_POINTER_ID after a finger lifts.
 */
package app.adjustment;

import android.graphics.PointF;

/**
 * State of a one-finger pan; updated by {@link BrushImageView#onTouchEvent}.
 */
public class PanGestureTracker {
    public int activePointer;
    public final PanListener listener;
    public float startX, startY;
    public float deltaX, deltaY;
    public final PointF position;

    public PanGestureTracker(PanListener listener) {
        this.position = new PointF();
        this.listener = listener;
    }

    public interface PanListener {
    }
}
