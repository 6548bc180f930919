/*
 * Click handler bound to a collection adapter and a row position; when clicked it checks that the
 * adapter has a listener set.
 */
package app.template;

import android.view.View;

import com.brisatix.backgroundchanger.app.MainActivity;

public class ButtonClickListener implements View.OnClickListener {
    public final int position;
    public final MainActivity.CollectionAdapter owner;

    public ButtonClickListener(MainActivity.CollectionAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View clickedView) {
        // The adapter must have a listener set
        if (owner.listener == null) {
            // A missing listener fails at once with a NullPointerException; when one is set, the
            // click has no further effect in this method.
            throw new NullPointerException();
        }
    }
}
