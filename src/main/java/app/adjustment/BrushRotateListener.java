package app.adjustment;

/**
 * Rotates the overlay of a BrushImageView with two fingers, applying only the change in angle
 * since the previous event around the gesture's midpoint.
 */
public class BrushRotateListener implements RotateGestureTracker.RotateListener {
    public final BrushImageView imageView;
    /**
     * The angle seen at the previous event. It is 0 before each gesture's first event, so that
     * event applies its full angle.
     */
    public float lastAngle;

    public BrushRotateListener(BrushImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onRotate(RotateGestureTracker tracker) {
        // The turn is the previous angle minus the current one. For example, 10 then 25 gives -15,
        // the opposite sign of the tracker's change.
        imageView.drawMatrix.postRotate(lastAngle - tracker.angle, tracker.midX, tracker.midY);
        // Stored so the next event rotates only by the delta.
        lastAngle = tracker.angle;
        imageView.invalidate();
    }

    @Override
    public void onRotateEnd(RotateGestureTracker tracker) {
        // Reset so the next gesture starts from zero and does not jump.
        lastAngle = 0f;
    }
}
