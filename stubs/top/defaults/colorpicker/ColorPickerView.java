/* Stand-in for top.defaults.colorpicker.ColorPickerView (the colorpicker library is not served):
 * a colour area, hue from left to right, from white at the top through the full hue to black at the
 * bottom; touching it sets the colour and tells the subscribed observers. */
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {
    private final List<ColorObserver> observers = new ArrayList<>();
    private final Paint areaPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect areaRect = new Rect();
    private Bitmap area;
    private int color = Color.WHITE;
    private boolean enabledAlpha;
    private float markerX = -1, markerY = -1;

    public ColorPickerView(Context context) {
        super(context);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        // A small area scaled up with filtering is smooth enough and cheap to build.
        area = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < area.getHeight(); y++)
            for (int x = 0; x < area.getWidth(); x++)
                area.setPixel(x, y, colorAt((x + .5f) / area.getWidth(), (y + .5f) / area.getHeight()));
    }

    /** fx picks the hue; fy goes from white (0) through the full hue (0.5) to black (1). */
    private static int colorAt(float fx, float fy) {
        float hue = Math.max(0f, Math.min(1f, fx)) * 360f;
        fy = Math.max(0f, Math.min(1f, fy));
        float saturation = fy < .5f ? fy * 2f : 1f;
        float value = fy < .5f ? 1f : (1f - fy) * 2f;
        return Color.HSVToColor(new float[]{hue, saturation, value});
    }

    public void setInitialColor(int color) {
        this.color = color;
        // The marker is hidden rather than placed at the colour as in the library's view.
        markerX = markerY = -1;
        invalidate();
        notifyObservers(false);
    }

    /**
     * Only keeps the flag: no alpha slider appears, unlike the library's view.
     */
    public void setEnabledAlpha(boolean enabledAlpha) {
        this.enabledAlpha = enabledAlpha;
    }

    public int getColor() {
        return color;
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    private void notifyObservers(boolean fromUser) {
        for (ColorObserver observer : observers)
            observer.onColor(color, fromUser);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (240 * density), widthMeasureSpec),
                resolveSize((int) (160 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        areaRect.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(area, null, areaRect, areaPaint);
        if (markerX >= 0) {
            markerPaint.setColor(Color.WHITE);
            canvas.drawCircle(markerX, markerY, 8 * getResources().getDisplayMetrics().density, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                markerX = Math.max(0f, Math.min(getWidth(), event.getX()));
                markerY = Math.max(0f, Math.min(getHeight(), event.getY()));
                int picked = colorAt(markerX / getWidth(), markerY / getHeight());
                // Without alpha the colour is opaque; with it the alpha of the current colour stays.
                int alpha = enabledAlpha ? Color.alpha(color) : 0xFF;
                color = (picked & 0x00FFFFFF) | (alpha << 24);
                invalidate();
                notifyObservers(true);
                if (event.getActionMasked() == MotionEvent.ACTION_UP)
                    performClick();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
