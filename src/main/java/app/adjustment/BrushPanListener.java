package app.adjustment;

/**
 * Pan listener of a BrushImageView: holds the view whose drawMatrix the one-finger pan moves;
 * the view applies the translation itself.
 */
public class BrushPanListener implements PanGestureTracker.PanListener {
    /**
     * The view is kept public and final; no pan callback is overridden here.
     */
    public final BrushImageView imageView;

    public BrushPanListener(BrushImageView imageView) {
        this.imageView = imageView;
    }
}
