package com.brisatix.backgroundchanger.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that shows its image inside a circle: drawing is clipped to the largest circle that
 * fits the view, centred in it.
 */
public class CircleImage extends AppCompatImageView {
    public final Path clipPath = new Path();

    public CircleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Without reset, each resize would add another circle to the path, and the clip would
        // become their union.
        clipPath.reset();
        // The radius is half the shorter side so the circle fits. For example, 100x60 gives centre
        // (50, 30) and radius 30.
        clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        // save and restore keep the clip from applying to anything drawn after this view.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
