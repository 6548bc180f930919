/*
 * Runs MainActivity under Robolectric against a local ContentServer that serves a folder of
 * template PNGs. The setup writes two categories of templates, starts the server and points the
 * device at a media folder before the activity is built, so the launch already meets a running
 * server. Each test reads its result from views, shared preferences or started intents, and uses
 * Host.waitFor wherever the feed arrives after setup returns. stop shuts the server down after
 * every test.
 */
package com.brisatix.backgroundchanger.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.gallery.BrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import host.ContentServer;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's template feed, its consent check and its two entries. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class MainActivityTest {
    /**
     * Gives each test a new folder, so the served data and the media directory never carry over
     * from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentServer server;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        // The files under templates/<category>/<name>/ form the feed: Cars holds Blue and Red, and
        // Pets holds Cat. Only Red has a 0_background part next to its preview.
        File data = tmp.newFolder("data");
        Host.png(new File(data, "templates/Cars/Blue/preview.png"), 40, 40, Color.BLUE);
        Host.png(new File(data, "templates/Cars/Red/preview.png"), 40, 40, Color.RED);
        Host.png(new File(data, "templates/Cars/Red/0_background.png"), 40, 40, Color.GRAY);
        Host.png(new File(data, "templates/Pets/Cat/preview.png"), 40, 40, Color.GREEN);
        // Started before the activity is built, because the feed test expects the launch itself to
        // have requested templates.json from it.
        server = ContentServer.start(data);
        Host.device(tmp.newFolder("media"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void feedShowsTheServedCategoriesAndThumbnails() {
        RecyclerView rows = activity.findViewById(R.id.collections);
        // Waits for both rows and for the last thumbnail of each row to have a drawable, because
        // the images arrive after the rows. A check on child counts alone would race the thumbnail
        // loads.
        Host.waitFor(() -> rows.getChildCount() == 2 && thumbnail(rows, 0, 1) != null && thumbnail(rows, 1, 0) != null);
        assertEquals("Cars", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Pets", ((TextView) rows.getChildAt(1).findViewById(R.id.name)).getText().toString());
        assertEquals(2, ((RecyclerView) rows.getChildAt(0).findViewById(R.id.images)).getChildCount());
        assertEquals(1, ((RecyclerView) rows.getChildAt(1).findViewById(R.id.images)).getChildCount());
        // Each colour is read at the centre of the bitmap, away from any edge. Cars' thumbnails
        // must keep the order Blue, Red.
        assertEquals(Color.BLUE, centre(thumbnail(rows, 0, 0)));
        assertEquals(Color.RED, centre(thumbnail(rows, 0, 1)));
        assertEquals(Color.GREEN, centre(thumbnail(rows, 1, 0)));
        // Both the index and a preview file appear in the request log, so the feed and its
        // thumbnails came from the server.
        assertTrue(server.requests.contains("/templates.json"));
        assertTrue(server.requests.contains("/files/templates/Pets/Cat/preview.png"));
    }

    @Test
    public void unknownConsentOutsideTheEeaIsSetPersonalized() {
        // Waits until the consent_status key exists in that preferences file, then checks its
        // value. When the status is PERSONALIZED, the activity holds no consent form.
        Host.waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE)
                .contains("consent_status"));
        assertEquals("PERSONALIZED", RuntimeEnvironment.getApplication()
                .getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE).getString("consent_status", null));
        assertEquals(null, activity.consentForm);
    }

    @Test
    public void eraserOpensThePickerWith8AndSettingsOpensSettings() {
        // The eraser's intent is taken before the settings click, so each getNextStartedActivity
        // returns the intent of its own click.
        activity.findViewById(R.id.eraser).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), picker.getComponent().getClassName());
        // 0 is the fallback, so a missing key_goto extra fails the check instead of matching.
        assertEquals(8, picker.getIntExtra("key_goto", 0));
        activity.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns null while the row's inner list has not yet laid out that column, which lets the
     * waitFor condition above be checked before the images exist.
     */
    private static Drawable thumbnail(RecyclerView rows, int row, int column) {
        RecyclerView images = rows.getChildAt(row).findViewById(R.id.images);
        return images.getChildCount() > column ? ((ImageView) images.getChildAt(column)).getDrawable() : null;
    }

    /**
     * Halves the intrinsic size, so a 40 x 40 PNG is read at pixel (20, 20). Any drawable that is
     * not a BitmapDrawable throws ClassCastException here.
     */
    private static int centre(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap().getPixel(drawable.getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() / 2);
    }
}
