/*
 * Covers saved works: a work written from CropperActivity into Pictures/Framely/Works with an
 * img_type 3 row in ImagesContent, PreviewActivity showing, sharing and rating it, and
 * MainActivity listing works and pruning rows whose file is gone. mountStorage gives each test a
 * fresh ContentServer and media folder, and stopServer shuts the server down. Several tests insert
 * rows directly through addWorks instead of going through the cropper. Dialogs and the works grid
 * are found by scanning the fragment manager.
 */
package works;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.app.App;
import com.brisatix.backgroundchanger.app.MainActivity;
import com.brisatix.backgroundchanger.app.PreviewActivity;
import com.brisatix.backgroundchanger.cropper.CropperActivity;
import com.brisatix.backgroundchanger.database.ImagesContent;
import com.editor.app.helpers.RateDialog;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import app.helpers.ChoiceDialog;
import host.ContentServer;
import host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A work saved from the cropper, its preview, sharing and rating, and the works list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedWorksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The cropper receives its image through croppedBitmap on this App instance.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private ContentServer server;
    private File works;

    @Before
    public void mountStorage() throws Exception {
        server = ContentServer.start(tmp.newFolder());
        Host.device(tmp.newFolder());
        // Must follow Host.device, which sets the public storage directory read here.
        works = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Framely/Works");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void workSavedFromCropperIsPreviewedAndListedOnReturnHome() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // With no works yet, no fragment's root view is a RecyclerView, so grid returns null.
        assertNull(grid(home.get()));
        // Home is stopped as if covered by another activity, then restarted below to check that it
        // refreshes.
        home.pause().stop();

        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        // A red corner on blue marks the orientation: red at (0,0) and blue at the bottom right in
        // the preview mean the image was neither flipped nor turned.
        image.setPixel(0, 0, Color.RED);
        // Set before the cropper is built, because the cropper reads it during setup.
        app.croppedBitmap = image;
        CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class).setup().get();
        Host.waitFor(() -> cropper.findViewById(R.id.next) != null);
        cropper.findViewById(R.id.next).performClick();
        Host.waitFor(() -> dialog(cropper, ChoiceDialog.class) != null);
        ((AlertDialog) dialog(cropper, ChoiceDialog.class)).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> shadowOf(cropper).peekNextStartedActivity() != null);
        Intent started = shadowOf(cropper).getNextStartedActivity();
        String path = started.getStringExtra("key_goto");
        assertEquals(works, new File(path).getParentFile());
        // Exactly one row of type 3 points at the saved path.
        assertEquals(1, rows("img_type = 3 AND img_path = ?", path));

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, started).setup().get();
        ImageView result = preview.findViewById(R.id.result);
        Host.waitFor(() -> result.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) result.getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(0, 0));
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() - 1, shown.getHeight() - 1));
        preview.findViewById(R.id.go_home).performClick();
        assertTrue(preview.isFinishing());

        // After the restart the grid must show the one new work without the activity being
        // rebuilt.
        home.restart().resume();
        Host.waitFor(() -> grid(home.get()) != null && grid(home.get()).getChildCount() == 1);
        ImageView item = (ImageView) grid(home.get()).getChildAt(0);
        Host.waitFor(() -> item.getDrawable() != null);
    }

    @Test
    public void rateDialogShowsUntilItsChoiceIsMade() throws Exception {
        Intent open = preview(Host.png(new File(works, "a.png"), 20, 20, Color.GREEN));
        PreviewActivity first = Robolectric.buildActivity(PreviewActivity.class, open).setup().get();
        Host.waitFor(() -> dialog(first, RateDialog.class) != null);
        ((AlertDialog) dialog(first, RateDialog.class)).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Lets work posted by the click run before a second preview is built from the same intent.
        shadowOf(Looper.getMainLooper()).idle();
        PreviewActivity second = Robolectric.buildActivity(PreviewActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // No rate dialog on the second preview, so the choice made in the first outlived that
        // activity.
        assertNull(dialog(second, RateDialog.class));
    }

    @Test
    public void shareButtonsHandOverTheFileByContentUri() throws Exception {
        File file = Host.png(new File(works, "b.png"), 20, 20, Color.GREEN);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, preview(file)).setup().get();
        // Every share button must hand out this content URI, built from the FileProvider
        // authority, the works path name and the file name, never the raw file path.
        Uri uri = Uri.parse("content://com.brisatix.backgroundchanger.FileProvider/works/b.png");
        preview.findViewById(R.id.more).performClick();
        Intent more = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, more.getAction());
        assertEquals(uri, more.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant lets the receiving app open the URI.
        assertNotEquals(0, more.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        preview.findViewById(R.id.social4).performClick();
        Intent named = shadowOf(preview).getNextStartedActivity();
        assertEquals("com.whatsapp", named.getPackage());
        assertEquals(uri, named.getParcelableExtra(Intent.EXTRA_STREAM));
        preview.findViewById(R.id.social3).performClick();
        // social3 starts a chooser whose first initial intent must carry the URI as its data, with
        // the MIME type the resolver reports for it.
        Intent story = shadowOf(preview).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        assertEquals(uri, story.getData());
        assertEquals(app.getContentResolver().getType(uri), story.getType());
        preview.findViewById(R.id.social1).performClick();
        // ShareDialog.shared is static and never cleared, so the last entry is the one added by
        // this click.
        SharePhotoContent facebook = ShareDialog.shared.get(ShareDialog.shared.size() - 1);
        assertEquals(uri, facebook.getPhotos().get(0).getImageUrl());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // Byte-identical content shows the provider maps the URI back to this file.
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void homeScreenPrunesWorksWhoseFileIsGone() throws Exception {
        File kept = Host.png(new File(works, "kept.png"), 20, 20, Color.GREEN);
        // gone.png is never written, so only kept.png's row should survive pruning.
        addWorks(kept, new File(works, "gone.png"));
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.waitFor(() -> rows("img_type = 3") == 1);
        assertEquals(1, rows("img_path = ?", kept.getPath()));
    }

    @Test
    public void aTapOnEachWorkOpensItsPreview() throws Exception {
        // blue.png is inserted second and is expected first in the grid.
        addWorks(Host.png(new File(works, "red.png"), 20, 20, Color.RED), Host.png(new File(works, "blue.png"), 20, 20, Color.BLUE));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(() -> grid(home) != null && grid(home).getChildCount() == 2);
        int[] newestFirst = {Color.BLUE, Color.RED};
        for (int i = 0; i < newestFirst.length; i++) {
            grid(home).getChildAt(i).performClick();
            // Each tap starts a preview, which is built from the intent it started.
            PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            ImageView result = preview.findViewById(R.id.result);
            Host.waitFor(() -> result.getDrawable() != null);
            // (10,10) is the middle of the 20x20 file, which is filled with a single color.
            assertEquals(newestFirst[i], ((BitmapDrawable) result.getDrawable()).getBitmap().getPixel(10, 10));
        }
    }

    /** Adds each file as a saved work, the row SaveImageTask writes. */
    private void addWorks(File... files) {
        // Both img_date and img_id_json are 0 for every inserted row; the type 3 is what the home
        // screen's pruning and listing select on.
        for (File f : files) {
            ContentValues v = new ContentValues();
            v.put("img_name", f.getName());
            v.put("img_date", 0);
            v.put("img_type", 3);
            v.put("img_path", f.getPath());
            v.put("img_id_json", 0);
            app.getContentResolver().insert(ImagesContent.CONTENT_URI, v);
        }
    }

    private Intent preview(File file) {
        // The path travels under key_goto, the same extra the cropper's started intent carries.
        return new Intent(app, PreviewActivity.class).putExtra("key_goto", file.getPath());
    }

    /**
     * Returns the dialog of the first fragment of the given type, or null when no such fragment
     * exists yet.
     */
    static Dialog dialog(FragmentActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return ((DialogFragment) f).getDialog();
        }
        return null;
    }

    /**
     * The works grid is taken as the first fragment whose root view is a RecyclerView.
     */
    static RecyclerView grid(MainActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.getView() instanceof RecyclerView) return (RecyclerView) f.getView();
        }
        return null;
    }

    private int rows(String selection, String... args) {
        // A null projection returns every column; only the count of matching rows is used.
        try (Cursor c = app.getContentResolver().query(ImagesContent.CONTENT_URI, null, selection, args, null)) {
            return c.getCount();
        }
    }
}
