/*
 * Launches MainActivity on a fixed 400x720dp screen, with a ContentServer over stubs/host/data and
 * the media folder at stubs/host/media. Host.waitFor pumps the main looper until the collection
 * rows exist and every ImageView in them has a drawable. The whole window is then drawn into a
 * bitmap and written as a PNG to the path named by the start.out system property.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisatix.backgroundchanger.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches MainActivity with the content server and the media store stand-ins
 * over stubs/host, waits until the template feed shows, and writes a PNG of the screen (-Dstart.out, default
 * target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/host/data"));
        Host.device(new File("stubs/host/media"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = activity.findViewById(com.brisatix.backgroundchanger.R.id.collections);
        // The row count must be positive, since thumbnailsShown on an empty list would already
        // return true.
        Host.waitFor(() -> rows.getChildCount() > 0 && thumbnailsShown(rows));
        View screen = activity.getWindow().getDecorView();
        // The decor view has its size from the layout done during setup, so the bitmap matches the
        // configured screen.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File out = new File(System.getProperty("start.out", "target/start.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
        server.stop();
    }

    /**
     * Walks the tree depth-first and returns false at the first ImageView without a drawable, at
     * any depth; a group with no children counts as shown.
     */
    private static boolean thumbnailsShown(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // && binds tighter than ||, so each instanceof check goes with its own condition.
            if (child instanceof ImageView && ((ImageView) child).getDrawable() == null
                    || child instanceof ViewGroup && !thumbnailsShown((ViewGroup) child)) {
                return false;
            }
        }
        return true;
    }
}
