/*
 * A seek bar shown vertically: the canvas is rotated -90 degrees, and width and height are swapped
 * in measuring and sizing. Touch maps the finger's Y position to progress, so the top is the
 * maximum. With the gradient attribute on, the track becomes a left-to-right color gradient, which
 * is also rendered into a square bitmap. The selected color is sampled from that bitmap's top row
 * at the progress fraction and tints the thumb. Listener callbacks come from onTouchEvent, through
 * whichever listener setOnSeekBarChangeListener stored.
 */
package com.brisatix.backgroundchanger.processing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.brisatix.backgroundchanger.R;

public class ColorSelector extends AppCompatSeekBar {

    /**
     * Stays 0 when the gradient is disabled, since only gradient code assigns it.
     */
    public int selectedColor;
    public boolean gradientEnabled;
    public Bitmap gradientBitmap;
    /**
     * A no-op default, so onTouchEvent can call it before any listener is set.
     */
    public OnSeekBarChangeListener changeListener = new OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    public ColorSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ColorSelector, 0, 0);
        // Index 0 is the first ColorSelector styleable attribute, false when absent.
        gradientEnabled = array.getBoolean(0, false);
        array.recycle();
        if (gradientEnabled) {
            Drawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                    Color.WHITE,
                    Color.parseColor("#FF0000"),
                    Color.parseColor("#FFFF00"),
                    Color.parseColor("#00FF00"),
                    Color.parseColor("#00FFFF"),
                    Color.parseColor("#0000FF"),
                    Color.parseColor("#FF00FF"),
                    Color.parseColor("#FF1969"),
                    Color.BLACK});
            setProgressDrawable(drawable);
            // The gradient runs left to right, so each bitmap column holds one color and row 0 is
            // enough to sample.
            int size = (int) getResources().getDimension(R.dimen.color_selector_height);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
            gradientBitmap = bitmap;
            // Starts at the middle column: a width of 101 samples x = 50.
            selectedColor = gradientBitmap.getPixel((int) ((gradientBitmap.getWidth() - 1) / 2f), 0);
            getThumb().setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
        }
        // Forces left-to-right layout, so the gradient and progress direction are not mirrored in
        // RTL locales.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    public int getColor() {
        return selectedColor;
    }

    @Override
    public void onDraw(Canvas c) {
        // The rotation plus a translate by -height draws the horizontal bar upright inside the
        // tall view, with progress growing upward.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are passed swapped and the result swapped back, so the bar measures as
        // horizontal.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swaps back to the bar's horizontal frame so its track and thumb are laid out along the
        // long side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        performClick();
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                changeListener.onStartTrackingTouch(this);
                break;
            case MotionEvent.ACTION_UP:
                changeListener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_MOVE:
                // Max 100, height 500, y 125 gives 100 - 25 = 75; a Y above the view exceeds max
                // and is clamped by setProgress.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                if (gradientEnabled) {
                    // The fraction is progress / 100; progress 75 on a 101-wide bitmap samples x =
                    // 75.
                    selectedColor = gradientBitmap.getPixel((int) ((getProgress() / 100f) * (gradientBitmap.getWidth() - 1)), 0);
                    getThumb().setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
                }
                // Re-runs the swapped size logic so the thumb is laid out again for the new
                // progress.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                changeListener.onProgressChanged(this, getProgress(), true);
                break;
            default:
                break;
        }
        // Consumes every event while enabled, including actions the switch ignores.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener changeListener) {
        // Replaces the no-op default; onTouchEvent calls this listener without a null check.
        this.changeListener = changeListener;
    }

}
