/*
 * Tracks a two-finger twist and reports it to a RotateListener. The first finger down and the next
 * finger added are recorded, with their positions, at the moment the second one lands. Each later
 * move compares that snapshot with the current positions and passes the angle, in degrees, to
 * onRotate. Lifting the last finger calls onRotateEnd.
 */
package app.adjustment;

import android.view.MotionEvent;

import androidx.annotation.NonNull;

public class RotateGestureTracker {
    /**
     * Positions taken when the second finger went down; they are not updated during moves, so
     * angle is the total rotation since then.
     */
    public float firstX, firstY, secondX, secondY;
    /**
     * Midpoint of that snapshot.
     */
    public float midX, midY;
    /**
     * Latest rotation in degrees, within [-180, 180].
     */
    public float angle;
    public int firstPointerId;
    public int secondPointerId;
    public RotateListener listener;

    public RotateGestureTracker(RotateListener listener) {
        this.listener = listener;
        firstPointerId = MotionEvent.INVALID_POINTER_ID;
        secondPointerId = MotionEvent.INVALID_POINTER_ID;
    }

    public boolean handleTouch(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstPointerId = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                // Needs both fingers; a move with one finger is ignored.
                if (firstPointerId != MotionEvent.INVALID_POINTER_ID && secondPointerId != MotionEvent
                        .INVALID_POINTER_ID) {
                    float fromSecondX = secondX;
                    float fromSecondY = secondY;
                    float fromFirstX = firstX;
                    float fromFirstY = firstY;
                    float toSecondX = event.getX(event.findPointerIndex(secondPointerId));
                    float toSecondY = event.getY(event.findPointerIndex(secondPointerId));
                    float toFirstX = event.getX(event.findPointerIndex(firstPointerId));
                    float toFirstY = event.getY(event.findPointerIndex(firstPointerId));
                    // Angle of the first-to-second finger line at the snapshot minus its angle
                    // now, folded into [-180, 180]. Example: 170 degrees then -170 gives 340,
                    // which becomes -20.
                    float angle = (float) Math.toDegrees(
                            (float) Math.atan2(fromSecondY - fromFirstY, fromSecondX - fromFirstX) -
                                    (float) Math.atan2(toSecondY - toFirstY, toSecondX - toFirstX)) % 360;
                    if (angle < -180) angle += 360;
                    this.angle = angle > 180 ? angle - 360 : angle;
                    if (listener != null) {
                        listener.onRotate(this);
                    }
                }
                break;
            // The final finger lifting ends the gesture and notifies the listener.
            case MotionEvent.ACTION_UP:
                firstPointerId = MotionEvent.INVALID_POINTER_ID;
                if (listener != null) {
                    listener.onRotateEnd(this);
                }
                break;
            // Falls through, so a cancel clears both pointer ids without calling onRotateEnd.
            case MotionEvent.ACTION_CANCEL:
                firstPointerId = MotionEvent.INVALID_POINTER_ID;
            case MotionEvent.ACTION_POINTER_UP:
                secondPointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            // Any further finger replaces the second pointer and takes a new snapshot.
            case MotionEvent.ACTION_POINTER_DOWN:
                secondPointerId = event.getPointerId(event.getActionIndex());
                firstX = event.getX(event.findPointerIndex(firstPointerId));
                firstY = event.getY(event.findPointerIndex(firstPointerId));
                secondX = event.getX(event.findPointerIndex(secondPointerId));
                secondY = event.getY(event.findPointerIndex(secondPointerId));

                midX = (firstX + secondX) / 2;
                midY = (firstY + secondY) / 2;
                break;
        }
        // Always reports the event as handled.
        return true;
    }

    public interface RotateListener {
        void onRotate(RotateGestureTracker tracker);

        void onRotateEnd(RotateGestureTracker tracker);
    }
}
