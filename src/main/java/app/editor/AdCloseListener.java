package app.editor;

import c.d.b.b.a.l;

import com.brisatix.backgroundchanger.editor.EditorActivityAdCallback;

/**
 * Finishes the editor activity on every ad callback.
 */
public class AdCloseListener extends l {
    /**
     * Every callback below, including the error one, ends the same way.
     */
    public final EditorActivityAdCallback owner;

    public AdCloseListener(EditorActivityAdCallback owner) {
        this.owner = owner;
    }

    @Override
    public void a() {
        // All three callbacks finish the editor activity, so it closes whether the ad shows, fails
        // or is dismissed.
        owner.activity.finish();
    }

    @Override
    public void b(c.d.b.b.a.a_2 adError) {
        owner.activity.finish();
    }

    @Override
    public void c() {
        owner.activity.finish();
    }
}
