package app.editor;

import android.graphics.Bitmap;

import com.brisatix.backgroundchanger.editor.Editor;

import top.defaults.colorpicker.ColorPickerPopup;

/**
 * Receives the colour picker's values for the editor; values while picking are ignored, the
 * picked colour becomes the editor's background.
 */
public class SliderValueListener implements ColorPickerPopup.ColorPickerObserver {

    public final Editor editor;

    public SliderValueListener(Editor editor) {
        this.editor = editor;
    }

    @Override
    public void onColor(int value, boolean fromUser) { }

    @Override
    public void onColorPicked(int color) {
        // A plain bitmap of the background's size, filled with the colour.
        Bitmap background = Bitmap.createBitmap(editor.getBackgroundBitmap().getWidth(),
                editor.getBackgroundBitmap().getHeight(), Bitmap.Config.ARGB_8888);
        background.eraseColor(color);
        editor.setImageBitmap(background);
    }
}
