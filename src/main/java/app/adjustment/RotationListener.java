/*
 * Applies rotate gestures to the shared TransformState matrix, one increment per event.
 */
package app.adjustment;

public class RotationListener implements RotateGesture.RotateListener {

    public final TransformState state;

    public RotationListener(TransformState state) {
        this.state = state;
    }

    @Override
    public void onRotate(RotateGesture gesture) {
        // Rotates by last minus new angle around the gesture focus, e.g. 10 then 25 gives -15; the
        // end callback resets the base to 0.
        state.matrix.postRotate(state.rotation - gesture.angle, gesture.focusX, gesture.focusY);
        state.rotation = gesture.angle;
    }

    @Override
    public void onRotateEnd(RotateGesture gesture) {
        state.rotation = 0f;
    }
}
