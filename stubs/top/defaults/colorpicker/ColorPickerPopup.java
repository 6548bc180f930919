/* Stand-in for top.defaults.colorpicker.ColorPickerPopup (the colorpicker library is not served):
 * a popup window with a ColorPickerView, an optional colour indicator and hex value, and Cancel and
 * OK buttons; OK closes it and hands the picked colour to the observer. */
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Locale;

public class ColorPickerPopup {
    private final Context context;
    private final int initialColor;
    private final boolean enableAlpha;
    private final String okTitle;
    private final String cancelTitle;
    private final boolean showIndicator;
    private final boolean showValue;

    private ColorPickerPopup(Builder builder) {
        context = builder.context;
        initialColor = builder.initialColor;
        enableAlpha = builder.enableAlpha;
        okTitle = builder.okTitle;
        cancelTitle = builder.cancelTitle;
        showIndicator = builder.showIndicator;
        showValue = builder.showValue;
    }

    public void show(View parent, ColorPickerObserver observer) {
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        ColorPickerView colorPickerView = new ColorPickerView(context);
        root.addView(colorPickerView);

        LinearLayout valueRow = new LinearLayout(context);
        valueRow.setGravity(Gravity.CENTER_VERTICAL);
        View colorIndicator = new View(context);
        valueRow.addView(colorIndicator, new LinearLayout.LayoutParams((int) (32 * density), (int) (32 * density)));
        TextView colorHex = new TextView(context);
        colorHex.setPadding(padding, 0, 0, 0);
        valueRow.addView(colorHex);
        root.addView(valueRow);

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setGravity(Gravity.END);
        TextView cancelButton = new TextView(context);
        cancelButton.setText(cancelTitle);
        cancelButton.setPadding(padding, padding, padding, padding);
        buttonRow.addView(cancelButton);
        TextView okButton = new TextView(context);
        okButton.setText(okTitle);
        okButton.setPadding(padding, padding, padding, padding);
        buttonRow.addView(okButton);
        root.addView(buttonRow);

        PopupWindow popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);

        colorPickerView.setInitialColor(initialColor);
        colorPickerView.setEnabledAlpha(enableAlpha);
        colorPickerView.subscribe(observer);

        cancelButton.setOnClickListener(v -> popupWindow.dismiss());
        okButton.setOnClickListener(v -> {
            popupWindow.dismiss();
            observer.onColorPicked(colorPickerView.getColor());
        });

        colorIndicator.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
        colorHex.setVisibility(showValue ? View.VISIBLE : View.GONE);
        ColorObserver valueObserver = (color, fromUser) -> {
            colorIndicator.setBackgroundColor(color);
            colorHex.setText(String.format(Locale.US, "#%08X", color));
        };
        valueObserver.onColor(initialColor, false);
        colorPickerView.subscribe(valueObserver);

        popupWindow.setElevation(10f);
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /** Told of every colour change (onColor) and of the colour chosen with OK (onColorPicked). */
    public interface ColorPickerObserver extends ColorObserver {
        void onColorPicked(int color);
    }

    public static class Builder {
        private final Context context;
        private int initialColor = Color.WHITE;
        private boolean enableAlpha = false;
        /**
         * The library's Builder also has okTitle, cancelTitle and enableBrightness; without them
         * here the titles stay "OK" and "Cancel".
         */
        private String okTitle = "OK";
        private String cancelTitle = "Cancel";
        private boolean showIndicator = true;
        private boolean showValue = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder initialColor(int color) {
            initialColor = color;
            return this;
        }

        public Builder enableAlpha(boolean enable) {
            enableAlpha = enable;
            return this;
        }

        public Builder showIndicator(boolean show) {
            showIndicator = show;
            return this;
        }

        public Builder showValue(boolean show) {
            showValue = show;
            return this;
        }

        public ColorPickerPopup build() {
            return new ColorPickerPopup(this);
        }
    }
}
