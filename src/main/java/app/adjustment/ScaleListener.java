/*
 * Keeps the shared TransformState; it overrides no scale callback.
 */
package app.adjustment;

public class ScaleListener implements ScaleGesture.ScaleListener {

    public final TransformState state;

    public ScaleListener(TransformState state) {
        this.state = state;
    }
}
