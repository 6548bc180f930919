/*
 * Drives BrowserActivity under Robolectric over a temporary media folder holding three PNGs, two
 * under Camera and one under Screenshots, each filled with its own color so that a cell's bitmap
 * shows which file it came from. Host.device must point the media provider at the folder before
 * the activity is built. The int sent as the "key_goto" extra decides what a tap does: with 7 the
 * tapped path comes back as the "SEND" extra of the activity's result, and with 8 or 12
 * EraserActivity is started with that path.
 */
package com.brisatix.backgroundchanger.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.app.App;
import com.brisatix.backgroundchanger.eraser.EraserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo picker over the device's images, and where a tap leads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserActivityTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so one test's
     * media never shows up in another's grid.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Path of the file expected at the top of the grid, set by open and compared with the path the
     * activity hands on.
     */
    private File shot;

    /**
     * The files are written first and the provider is registered next, both before the activity is
     * built, so its loader finds all three images on its first query.
     */
    private BrowserActivity open(int keyGoto) throws Exception {
        File media = tmp.newFolder("media");
        Host.png(new File(media, "Camera/a.png"), 30, 20, Color.RED);
        Host.png(new File(media, "Camera/b.png"), 30, 20, Color.GREEN);
        // Written last, yet expected at position 0.
        shot = Host.png(new File(media, "Screenshots/c.png"), 30, 20, Color.BLUE);
        Host.device(media);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("key_goto", keyGoto);
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    /**
     * getChildAt indexes laid-out children, so it matches the adapter position only while every
     * item is on screen, as it is with three small items.
     */
    private static ImageView cell(Activity activity, int position) {
        return (ImageView) ((RecyclerView) activity.findViewById(R.id.photos_list)).getChildAt(position);
    }

    @Test
    public void gridShowsTheImagesAndATapWith7ReturnsThePath() throws Exception {
        BrowserActivity activity = open(7);
        RecyclerView grid = activity.findViewById(R.id.photos_list);
        // Waits for all three drawables as well as the child count, because rows come from a
        // background loader and images load asynchronously; checking the count alone could read a
        // null drawable.
        Host.waitFor(() -> grid.getChildCount() == 3 && cell(activity, 0).getDrawable() != null
                && cell(activity, 1).getDrawable() != null && cell(activity, 2).getDrawable() != null);
        // Newest (last) row first.
        int[] colors = {Color.BLUE, Color.GREEN, Color.RED};
        for (int i = 0; i < 3; i++) {
            // Pixel (1,1) is each file's fill color, so BLUE, GREEN, RED means cell 0 is c.png,
            // cell 1 is b.png and cell 2 is a.png.
            assertEquals(colors[i], ((BitmapDrawable) cell(activity, i).getDrawable()).getBitmap().getPixel(1, 1));
        }
        assertEquals(View.GONE, activity.findViewById(R.id.empty_list).getVisibility());
        cell(activity, 0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(shot.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("SEND"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapWith8OpensTheEraserOnThePhoto() throws Exception {
        // getIntExtra with default 0 gives 0, so with 8 the eraser receives either no key_goto or
        // 0, unlike the 12 case below.
        assertEquals(0, eraserOpened(8).getIntExtra("key_goto", 0));
    }

    @Test
    public void aTapWith12OpensTheEraserAndPassesTheTemplatePathOn() throws Exception {
        assertEquals(12, eraserOpened(12).getIntExtra("key_goto", 0));
    }

    /**
     * Taps the top cell, takes the intent the browser started, checks its target and path, then
     * builds the eraser from that same intent.
     */
    private Intent eraserOpened(int keyGoto) throws Exception {
        BrowserActivity activity = open(keyGoto);
        // Only the child count is awaited, because the click does not need the thumbnail drawn.
        Host.waitFor(() -> ((RecyclerView) activity.findViewById(R.id.photos_list)).getChildCount() == 3);
        cell(activity, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EraserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(shot.getAbsolutePath(), intent.getStringExtra("SEND"));
        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class, intent).setup().get();
        assertFalse(eraser.isFinishing());
        // Width 30 and blue at (1,1) show that App.croppedBitmap was decoded from the tapped
        // c.png.
        assertEquals(30, ((App) eraser.getApplication()).croppedBitmap.getWidth());
        assertEquals(Color.BLUE, ((App) eraser.getApplication()).croppedBitmap.getPixel(1, 1));
        return intent;
    }

    @Test
    public void anEmptyFolderShowsTheEmptyMessage() throws Exception {
        Host.device(tmp.newFolder("empty"));
        // Built without an intent, so no key_goto extra is present.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list).getVisibility());
        // An adapter with zero items goes with a visible empty_list view.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.photos_list)).getAdapter().getItemCount());
    }
}
