/*
 * Follows a template from the home feed into PreviewItemActivity and through its use button,
 * against a ContentServer serving one template, City/Night, which has a preview and two numbered
 * parts. openPreview taps the first thumbnail and builds the preview from the started intent. use
 * waits for the button to be enabled, clicks it and returns the picker intent. The tests check the
 * pack's download into the cache, its reuse from there, and what is left after a failed, partial
 * or offline attempt, with server.requests telling whether a use reached the network.
 */
package com.brisatix.backgroundchanger.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import host.ContentServer;
import host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home screen -> template preview -> "use": download or cached pack, then the photo picker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class TemplateUseTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentServer server;
    /**
     * The template's folder on the served side. It is kept so downloaded bytes can be compared
     * with it and so a part can be moved away.
     */
    private File template;

    @Before
    public void setUp() throws Exception {
        File data = tmp.newFolder("data");
        template = new File(data, "templates/City/Night");
        // Part file names begin with their index, 0_background and 1_sticker, and the downloaded
        // items are expected in that order.
        Host.png(new File(template, "preview.png"), 40, 40, Color.GRAY);
        Host.png(new File(template, "0_background.png"), 60, 40, Color.BLUE);
        Host.png(new File(template, "1_sticker.png"), 20, 20, Color.RED);
        server = ContentServer.start(data);
        Host.device(tmp.newFolder("media"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the first template on the home screen and runs the preview it opens. */
    private PreviewItemActivity openPreview() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = main.findViewById(R.id.collections);
        // Waits until the first row has at least one thumbnail, which requires both the feed and
        // the row's image list to be loaded.
        Host.waitFor(() -> rows.getChildCount() > 0
                && ((RecyclerView) rows.getChildAt(0).findViewById(R.id.images)).getChildCount() > 0);
        RecyclerView images = rows.getChildAt(0).findViewById(R.id.images);
        images.getChildAt(0).findViewById(R.id.image).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        PreviewItemActivity preview = Robolectric.buildActivity(PreviewItemActivity.class, intent).setup().get();
        // The preview is returned only once its content view is shown.
        Host.waitFor(() -> preview.findViewById(R.id.content).isShown());
        return preview;
    }

    private Intent use(PreviewItemActivity preview) {
        // Waits for the button to be enabled, then clicks it and waits for a started activity,
        // because the pack is ready only some time after the click returns.
        Host.waitFor(() -> preview.useButton.isEnabled());
        preview.useButton.performClick();
        // peek leaves the intent queued, so getNextStartedActivity below returns that same intent.
        Host.waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
        return shadowOf(preview).getNextStartedActivity();
    }

    @Test
    public void useDownloadsThePackThenOpensThePicker() throws Exception {
        PreviewItemActivity preview = openPreview();
        Intent picker = use(preview);

        // The status text stops at the last of the two parts, "2 /2".
        assertEquals("Downloading 2 /2", preview.loadingDialog.statusText.getText().toString());
        assertEquals(BrowserActivity.class.getName(), picker.getComponent().getClassName());
        // The picker opened from a template gets key_goto 12, unlike the 8 sent by the home
        // screen's eraser.
        assertEquals(12, picker.getIntExtra("key_goto", 0));
        // Cache layout: a folder named after the template (Night), an object.0 file beside sets,
        // and each part i stored as sets/i.brisatix.
        File sets = new File(preview.getCacheDir(), "Night/sets");
        assertTrue(new File(sets.getParentFile(), "object.0").isFile());
        App app = (App) preview.getApplication();
        assertEquals(2, app.selectedTemplate.items.size());
        String[] parts = {"0_background.png", "1_sticker.png"};
        for (int i = 0; i < 2; i++) {
            // Part i's cached file must equal the served file byte for byte, and item i's path
            // must point to it.
            File local = new File(sets, i + ".brisatix");
            assertEquals(local.getAbsolutePath(), app.selectedTemplate.items.get(i).path);
            assertArrayEquals(Files.readAllBytes(new File(template, parts[i]).toPath()), Files.readAllBytes(local.toPath()));
        }
    }

    @Test
    public void useAgainReadsTheCachedPack() {
        PreviewItemActivity preview = openPreview();
        use(preview);
        // Clearing the request log and the selected template makes the second use start from
        // nothing, so any request, or a filled template, can only come from that use.
        server.requests.clear();
        ((App) preview.getApplication()).selectedTemplate = null;

        Intent picker = use(preview);

        // No request was made, so the pack and the rebuilt selectedTemplate both came from the
        // cache.
        assertTrue(server.requests.isEmpty());
        assertEquals(12, picker.getIntExtra("key_goto", 0));
        File local = new File(preview.getCacheDir(), "Night/sets/1.brisatix");
        assertEquals(local.getAbsolutePath(), ((App) preview.getApplication()).selectedTemplate.items.get(1).path);
    }

    @Test
    public void failedDownloadShowsTheErrorAndKeepsNoPack() {
        PreviewItemActivity preview = openPreview();
        // Stopped after the preview has opened, so the feed and the preview loaded but the
        // download fails.
        server.stop();

        preview.useButton.performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(preview.getString(R.string.error_input_output), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(preview).getNextStartedActivity());
        assertNull(((App) preview.getApplication()).selectedTemplate);
        // No Night folder is left, so a later use cannot mistake a failed download for a cached
        // pack.
        assertFalse(new File(preview.getCacheDir(), "Night").exists());
    }

    @Test
    public void useAgainAfterAFailedDownloadFetchesThePack() {
        PreviewItemActivity preview = openPreview();
        // Moving the sticker away makes the download fail after the background part. Moving it
        // back lets the second use succeed, which shows that the partly filled pack was not taken
        // as complete.
        File sticker = new File(template, "1_sticker.png"), aside = new File(tmp.getRoot(), "sticker.png");
        assertTrue(sticker.renameTo(aside));
        preview.useButton.performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(aside.renameTo(sticker));

        assertEquals(12, use(preview).getIntExtra("key_goto", 0));
        File local = new File(preview.getCacheDir(), "Night/sets/0.brisatix");
        assertEquals(local.getAbsolutePath(), ((App) preview.getApplication()).selectedTemplate.items.get(0).path);
    }

    @Test
    public void useFetchesAgainAPartLeftByAnInterruptedDownload() throws Exception {
        PreviewItemActivity preview = openPreview();
        // A three-byte file where part 0 belongs, like one left by an interrupted download; use
        // must replace it with the served bytes.
        File local = new File(preview.getCacheDir(), "Night/sets/0.brisatix");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), new byte[]{1, 2, 3});

        assertEquals(12, use(preview).getIntExtra("key_goto", 0));
        assertEquals(local.getAbsolutePath(), ((App) preview.getApplication()).selectedTemplate.items.get(0).path);
        assertArrayEquals(Files.readAllBytes(new File(template, "0_background.png").toPath()), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void offlineUseShowsTheToastAndEnablesTheButtonAgain() {
        PreviewItemActivity preview = openPreview();
        // A null active network makes the device look offline to the preview.
        shadowOf((ConnectivityManager) preview.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        preview.useButton.performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(preview.getString(R.string.check_internet_connection_toast), ShadowToast.getTextOfLatestToast());
        // The button is disabled while a use runs and must be enabled again after the offline
        // toast.
        Host.waitFor(() -> preview.useButton.isEnabled());
        assertNull(shadowOf(preview).getNextStartedActivity());
    }
}
