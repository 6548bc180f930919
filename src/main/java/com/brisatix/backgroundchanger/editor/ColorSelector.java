package com.brisatix.backgroundchanger.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.brisatix.backgroundchanger.R;

/**
 * A vertical <code>SeekBar</code> that can optionally show a color gradient
 * and pick the selected color from it.
 * <p>
 * The gradient is enabled by the first styled attribute of the view.
 */
public class ColorSelector extends AppCompatSeekBar {
    /** Notified when tracking starts, stops and when the progress changes. */
    public SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /** If we need to use the gradient design. */
    public boolean useGradient;

    /** The gradient from white over all colors to black. */
    public Bitmap gradientBitmap;

    /** The current selected color by the user. */
    public int currentColor;

    public ColorSelector(Context context, AttributeSet attributes) {
        super(context, attributes);

        // Read the attributes
        TypedArray attributeArray = context.obtainStyledAttributes(attributes,
                R.styleable.ColorSelector, 0, 0);
        // Index 0 is the first attribute of R.styleable.ColorSelector. The default of
        // false gives a plain seekbar and leaves gradientBitmap null, so color lookups run only
        // when this is true.
        useGradient = attributeArray.getBoolean(0, false);
        attributeArray.recycle();

        // Apply the gradient to the color selector
        if(useGradient)
        {
            // Create the drawable for the seekbar
            Drawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.WHITE, Color.parseColor("#FF0000"),Color.parseColor("#FFFF00"),
                        Color.parseColor("#00FF00"),Color.parseColor("#00FFFF"),Color.parseColor("#0000FF"),
                        Color.parseColor("#FF00FF"),Color.parseColor("#FF1969"), Color.BLACK });
            setProgressDrawable(gradientDrawable);

            // Helper to create a bitmap from the drawable
            int colorHeight = (int)getResources().getDimension(R.dimen.color_selector_height);
            // Only row 0 is ever sampled, so only the width of this square bitmap affects the
            // picked colors.
            Bitmap colorBitmap = Bitmap.createBitmap(colorHeight, colorHeight, Bitmap.Config.ARGB_8888);
            Canvas colorCanvas = new Canvas(colorBitmap);
            gradientDrawable.setBounds(0, 0, colorCanvas.getWidth(), colorCanvas.getHeight());
            gradientDrawable.draw(colorCanvas);

            // Keep the gradient and tint the thumb with its middle color
            gradientBitmap = colorBitmap;
            // The thumb starts tinted with the middle column. For example, a width of 101 gives x
            // = 50.
            currentColor = gradientBitmap.getPixel((int)((gradientBitmap.getWidth() - 1) / 2f), 0);
            getThumb().setColorFilter(currentColor, PorterDuff.Mode.MULTIPLY);
        }
        // Forcing left-to-right keeps the rotated track's direction the same in right-to-left
        // locales.
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * @return the current selected color.
     */
    public int getColor()
    {
        return currentColor;
    }

    @Override
    public void onDraw(Canvas c) {
        // Rotating by -90 and shifting by the height draws the horizontal bar so it runs bottom to
        // top.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public synchronized void onMeasure(int width, int height) {
        // The specs are swapped so the horizontal bar is measured against the vertical space, and
        // the result is then swapped back.
        super.onMeasure(height, width);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The sizes are swapped to match the rotated drawing in onDraw.
        super.onSizeChanged(height, width, oldHeight, oldWidth);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float ratio=0f;
        // Called on every event, even when disabled, so accessibility services see the click.
        performClick();
        if(!isEnabled()){
            return false;
        }
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                progressListener.onStartTrackingTouch(this);
                break;
            case MotionEvent.ACTION_UP:
                progressListener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_MOVE:
                // The touch height is mapped to inverted progress, with top giving max and bottom
                // giving 0. For example, max 100, height 200 and y 50 give ratio 25 and progress
                // 75.
                ratio = (float)getMax()*event.getY() / getHeight();
                setProgress(getMax()-(int)ratio);

                if(useGradient) {
                    // Set the new selection color of the color selector
                    int progress = getProgress();
                    // The color lookup divides by 100, matching a max of 100. For example,
                    // progress 50 on a 101-wide bitmap samples x = 50.
                    float colorPercentage = (progress / 100f);
                    currentColor = gradientBitmap.getPixel((int) (colorPercentage * (gradientBitmap.getWidth() - 1)), 0);
                    getThumb().setColorFilter(currentColor, PorterDuff.Mode.MULTIPLY);
                }

                // Refresh the thumb position and notify the listener
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                // The listener is called directly with fromUser true, because touch handling
                // bypasses the stock seekbar notifications.
                progressListener.onProgressChanged(this, getProgress(), true);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        // Only kept here; touch handling above notifies it
        progressListener = l;
    }
}
