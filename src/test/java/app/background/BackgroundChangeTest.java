/*
 * Robolectric tests that drive EditorActivity against two temporary folders. One holds store
 * categories served by ContentServer; the other holds device photos registered through
 * Host.device. Each test opens the change-background panel from the editor's bottom bar, taps grid
 * cells and waits until the centre pixel of the editor's background bitmap turns the colour of the
 * chosen image. Store picks are also checked through the ImagesContent provider and the server's
 * request log. setUp builds the folders, server and activity in that order, and tearDown stops the
 * server.
 */
package app.background;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.app.App;
import com.brisatix.backgroundchanger.database.ImagesContent;
import com.brisatix.backgroundchanger.editor.Editor;
import com.brisatix.backgroundchanger.editor.EditorActivity;
import com.google.android.material.tabs.TabLayout;

import app.editor.LayerListFragment;
import host.ContentServer;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import top.defaults.colorpicker.ColorPickerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's "change background" panel (store and gallery tabs) and its "background colour" popup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundChangeTest {
    /**
     * The folder is deleted after each test, so every test starts with no earlier downloads on
     * disk.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentServer server;
    private EditorActivity activity;
    private Editor editor;

    @Before
    public void setUp() throws Exception {
        // Two store categories, Nature and Sea, give the two tabs that openChanger waits for.
        // Nature's two images give its two grid cells.
        File data = tmp.newFolder("data");
        // Each image is one solid colour, so the centre pixel alone tells which image became the
        // background.
        Host.png(new File(data, "backgrounds/Nature/1.png"), 30, 20, Color.GREEN);
        Host.png(new File(data, "backgrounds/Nature/2.png"), 30, 20, Color.BLUE);
        Host.png(new File(data, "backgrounds/Sea/1.png"), 30, 20, Color.YELLOW);
        // Camera and Shots play the same role for the gallery tabs: two tabs, and two cells on the
        // first.
        File media = tmp.newFolder("media");
        Host.png(new File(media, "Camera/1.png"), 30, 20, Color.CYAN);
        Host.png(new File(media, "Camera/2.png"), 30, 20, Color.MAGENTA);
        Host.png(new File(media, "Shots/1.png"), 30, 20, Color.BLACK);
        Host.device(media);
        server = ContentServer.start(data);
        // The editor as the cropper opens it, on the cropped photo.
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // Red differs from every image colour, so any change is visible and a cancel can be
        // checked by red coming back.
        photo.eraseColor(Color.RED);
        ((App) RuntimeEnvironment.getApplication()).croppedBitmap = photo;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("key_goto", 0);
        activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        editor = activity.findViewById(R.id.processingView);
        // The bottom bar fills asynchronously, and the tests click its children by index.
        Host.waitFor(() -> bar().getChildCount() > 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void storeTabSetsDownloadedImageAndRecordsIt() {
        openChanger();
        assertEquals("Nature", tabs().getTabAt(0).getText().toString());
        Host.waitFor(() -> thumbnailsShown(grid()));
        tap(0, Color.GREEN);
        // Width 30 is the downloaded image's own width, not the 60-pixel photo's.
        assertEquals(30, editor.getBackgroundBitmap().getWidth());
        // Exactly one type-2 row must exist after one store pick: id 1 for the first image, with a
        // path that is a real file.
        try (Cursor row = activity.getContentResolver().query(ImagesContent.CONTENT_URI,
                new String[]{"img_id_json", "img_path"}, "img_type = ?", new String[]{"2"}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getCount());
            assertEquals(1, row.getInt(0));
            assertTrue(new File(row.getString(1)).isFile());
        }
    }

    @Test
    public void storeSecondTapReadsCacheWithoutDownload() {
        openChanger();
        tap(0, Color.GREEN);
        tap(1, Color.BLUE);
        // A copy is taken because server.requests keeps growing; comparing against the live list
        // would always pass.
        List<String> before = new ArrayList<>(server.requests);
        tap(0, Color.GREEN);
        // An unchanged log proves the third tap, back on image 1, read the stored file without
        // asking the server again.
        assertEquals(before, server.requests);
    }

    @Test
    public void storeTapOnADeletedDownloadShowsTheError() {
        openChanger();
        tap(0, Color.GREEN);
        tap(1, Color.BLUE);
        // The row with id 1 is found and its file deleted, so the stored path now points at
        // nothing.
        try (Cursor row = activity.getContentResolver().query(ImagesContent.CONTENT_URI,
                new String[]{"img_path"}, "img_id_json = ?", new String[]{"1"}, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(new File(row.getString(0)).delete());
        }
        // The cell is clicked directly because tap would wait forever for green.
        grid().getChildAt(0).findViewById(R.id.image_item).performClick();
        Host.waitFor(() -> activity.getString(R.string.failed_download).equals(ShadowToast.getTextOfLatestToast()));
        // The failed load leaves the blue background from the previous tap.
        assertEquals(Color.BLUE, centre());
    }

    @Test
    public void galleryTabSetsPhoto() {
        openGallery();
        assertEquals("Camera", tabs().getTabAt(0).getText().toString());
        // Cell 1 is Camera/2.png, the magenta one.
        tap(1, Color.MAGENTA);
    }

    @Test
    public void cancelPutsOldBackgroundBack() {
        openGallery();
        tap(0, Color.CYAN);
        activity.findViewById(R.id.cancel).performClick();
        // Cancel restores the red photo and returns the container to the layer list.
        Host.waitFor(() -> centre() == Color.RED);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof LayerListFragment);
    }

    @Test
    public void backgroundColourPopupSetsPickedColour() {
        // Bar item 1 opens the background colour popup rather than the image changer.
        bar().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ColorPickerView picker = find((ViewGroup) popup.getContentView(), ColorPickerView.class);
        long now = SystemClock.uptimeMillis();
        // A down then an up at 60% of the picker's width and half its height selects a colour
        // there.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            picker.dispatchTouchEvent(MotionEvent.obtain(now, now, action, picker.getWidth() * .6f, picker.getHeight() / 2f, 0));
        int picked = picker.getColor();
        // Without this guard, a red pick would make the final check pass with no change at all.
        assertTrue(picked != Color.RED);
        clickText(popup.getContentView(), activity.getString(android.R.string.ok));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picked, centre());
        // A colour background keeps the photo's 60-pixel width, unlike an image pick, which takes
        // the image's 30.
        assertEquals(60, editor.getBackgroundBitmap().getWidth());
    }

    private void openChanger() {
        bar().getChildAt(0).performClick();
        Host.waitFor(() -> tabs() != null && tabs().getTabCount() == 2 && grid() != null && grid().getChildCount() == 2);
    }

    private void openGallery() {
        openChanger();
        activity.findViewById(R.id.gallery_text).performClick();
        // String.valueOf guards against a tab whose text is still null while the gallery tabs
        // replace the store ones.
        Host.waitFor(() -> tabs().getTabCount() == 2 && "Camera".equals(String.valueOf(tabs().getTabAt(0).getText()))
                && grid() != null && grid().getChildCount() == 2);
    }

    private void tap(int cell, int colour) {
        grid().getChildAt(cell).findViewById(R.id.image_item).performClick();
        // Polls until the background's centre pixel equals the expected colour.
        Host.waitFor(() -> centre() == colour);
    }

    private int centre() {
        Bitmap background = editor.getBackgroundBitmap();
        // For a 30x20 image this reads pixel (15, 10).
        return background.getPixel(background.getWidth() / 2, background.getHeight() / 2);
    }

    private RecyclerView bar() {
        return activity.findViewById(R.id.editor_items).findViewById(R.id.list);
    }

    private TabLayout tabs() {
        return activity.findViewById(R.id.titles);
    }

    /** The grid on the pager's current page. */
    private RecyclerView grid() {
        View pager = activity.findViewById(R.id.pager);
        // The pager can keep off-screen pages, and find accepts only shown views, so this returns
        // the grid of the visible page.
        return pager == null ? null : find((ViewGroup) pager, RecyclerView.class);
    }

    /**
     * Depth-first in child order: a child is tested, then searched inside, before its next
     * sibling. The first shown match wins, and null means none was found.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child) && child.isShown())
                return type.cast(child);
            T found = child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * A grid with no children counts as shown.
     */
    private static boolean thumbnailsShown(RecyclerView grid) {
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.image_item)).getDrawable() == null)
                return false;
        return true;
    }

    private static void clickText(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first match, and throws IndexOutOfBoundsException if no view has that text.
        views.get(0).performClick();
    }
}
