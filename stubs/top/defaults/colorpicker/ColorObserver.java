/* Stand-in for top.defaults.colorpicker.ColorObserver (the colorpicker library is not served):
 * receives the colour of a ColorPickerView each time it changes. */
package top.defaults.colorpicker;

public interface ColorObserver {
    void onColor(int color, boolean fromUser);
}
