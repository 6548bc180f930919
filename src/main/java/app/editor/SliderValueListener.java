package app.editor;

import com.brisatix.backgroundchanger.editor.Editor;

import f.a.a.i;

/**
 * Receives slider value changes for the editor; values are ignored.
 */
public class SliderValueListener implements i.b_2 {

    public final Editor editor;

    public SliderValueListener(Editor editor) {
        this.editor = editor;
    }

    @Override
    public void a(int value, boolean fromUser) { }
}
