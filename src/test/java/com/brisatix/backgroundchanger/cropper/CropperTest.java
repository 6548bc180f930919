/*
 * Tests CropperActivity on a 400 x 300 bitmap passed in through App.croppedBitmap, red on the left
 * half and blue on the right, so the colours of the saved crop show where the frame was. The
 * helpers choose a ratio from the bottom bar, drag the crop frame with a down-move-up sequence,
 * press next and then a ChoiceDialog button, and return the activity started afterwards. A save
 * writes to the public Pictures folder and opens PreviewActivity with the file path in key_goto.
 * Edit puts the crop back into croppedBitmap and opens EditorActivity. The recreate tests time the
 * save against controller.recreate and check that the new activity still completes it.
 */
package com.brisatix.backgroundchanger.cropper;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.app.App;
import com.brisatix.backgroundchanger.app.PreviewActivity;
import com.brisatix.backgroundchanger.database.ImagesContent;
import com.brisatix.backgroundchanger.editor.EditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import app.helpers.ChoiceDialog;
import app.helpers.ConfirmDialog;
import app.helpers.ProgressDialogFragment;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cropper on a 400 x 300 image, left half red, right half blue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class CropperTest {
    private App app;
    private ActivityController<CropperActivity> controller;
    private CropperActivity cropper;
    private CropView view;

    @Before
    public void setUp() {
        // Mounted external storage is needed for saving into the public Pictures folder that saved
        // checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = (App) RuntimeEnvironment.getApplication();
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Red covers x 0 to 199 and blue covers x 200 to 399, across all 300 rows.
        new Canvas(image).drawRect(0, 0, 200, 300, red);
        app.croppedBitmap = image;
        controller = Robolectric.buildActivity(CropperActivity.class, new Intent(app, CropperActivity.class)).setup();
        cropper = controller.get();
        // Runs the pending main-thread work so the crop view has its frame before any test reads
        // cropRect.
        shadowOf(Looper.getMainLooper()).idle();
        view = cropper.findViewById(R.id.cropperView);
    }

    private void chooseRatio(int item) {
        RecyclerView bar = cropper.findViewById(R.id.list);
        // Scrolls first because only laid-out items have a holder. For an item off screen,
        // findViewHolderForAdapterPosition returns null.
        bar.scrollToPosition(item);
        shadowOf(Looper.getMainLooper()).idle();
        bar.findViewHolderForAdapterPosition(item).itemView.performClick();
    }

    private void drag(float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t. The move comes 50 ms later and goes straight to
        // the target, and the up follows 50 ms after that.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Presses "next" then the choice dialog's button (BUTTON_POSITIVE = edit, BUTTON_NEGATIVE = save). */
    private Intent nextThen(int button) {
        cropper.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog(ChoiceDialog.class).getDialog()).getButton(button).performClick();
        // Waits for the next activity, because the save or edit completes after the click returns.
        return nextThen();
    }

    /** The activity the cropper starts next. */
    private Intent nextThen() {
        Host.waitFor(() -> shadowOf(cropper).peekNextStartedActivity() != null);
        return shadowOf(cropper).getNextStartedActivity();
    }

    /**
     * Returns the first fragment of the given type, or fails the test when there is none.
     */
    private DialogFragment dialog(Class<?> type) {
        for (Fragment f : cropper.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (DialogFragment) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private Bitmap saved(Intent preview) {
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        String path = preview.getStringExtra("key_goto");
        // The path must lie under the public Pictures directory. If it does not, the assertion
        // message is the path itself.
        assertTrue(path, path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
        return BitmapFactory.decodeFile(path);
    }

    @Test
    public void squareFrameOnTheRedHalfSavesASquareRedPng() {
        // Ratio item 1 gives a square frame. The first drag moves it 100 px left by its centre,
        // and the second pulls its bottom-right corner to the image's horizontal middle, so the
        // frame ends on the red half.
        chooseRatio(1);
        drag(view.cropRect.centerX(), view.cropRect.centerY(), view.cropRect.centerX() - 100, view.cropRect.centerY());
        drag(view.cropRect.right, view.cropRect.bottom, view.imageLeft + view.scaledWidth / 2f, view.cropRect.bottom - 50);

        Bitmap png = saved(nextThen(AlertDialog.BUTTON_NEGATIVE));

        // The saved PNG is in image pixels, not screen pixels: a 200 x 200 square that is red at
        // its corners and centre.
        assertEquals(200, png.getWidth());
        assertEquals(200, png.getHeight());
        for (int[] p : new int[][]{{0, 0}, {199, 0}, {0, 199}, {199, 199}, {100, 100}}) {
            assertEquals(Color.RED, png.getPixel(p[0], p[1]));
        }
        assertTrue(cropper.isFinishing());
    }

    @Test
    public void untouchedFreeFrameSavesTheWholeImage() {
        // Without a drag, the free frame covers the whole bitmap: 400 x 300, red at the top-left
        // and blue at the bottom-right.
        Bitmap png = saved(nextThen(AlertDialog.BUTTON_NEGATIVE));

        assertEquals(400, png.getWidth());
        assertEquals(300, png.getHeight());
        assertEquals(Color.RED, png.getPixel(0, 0));
        assertEquals(Color.BLUE, png.getPixel(399, 299));
    }

    @Test
    public void wideRatioKeepsTheWidthAndEditOpensTheEditorWithTheCrop() {
        // Ratio item 9 keeps the full 400 px width, and 400 x 9 / 16 gives 225 rows.
        chooseRatio(9);

        Intent editor = nextThen(AlertDialog.BUTTON_POSITIVE);

        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(400, app.croppedBitmap.getWidth());
        // assertEquals with a delta compares doubles, so any height from 224 to 226 passes.
        assertEquals(225, app.croppedBitmap.getHeight(), 1);
        assertEquals(Color.RED, app.croppedBitmap.getPixel(0, 0));
        // (399, 200) lies inside the 225-row crop, on the blue half.
        assertEquals(Color.BLUE, app.croppedBitmap.getPixel(399, 200));
    }

    /** Presses "next" then "save", and lets the dialogs settle; the save runs on. */
    private void startSave() {
        // Unlike nextThen, this does not wait for a started activity, so the save is left running.
        cropper.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog(ChoiceDialog.class).getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** After the recreated cropper's own save is over: the preview opens, the dialog is gone. */
    private void assertPreviewOfTheWholeImage() {
        // nextThen without a button, because the dialog's button was already pressed before the
        // recreate.
        Bitmap png = saved(nextThen());
        assertEquals(400, png.getWidth());
        assertTrue(cropper.isFinishing());
        assertTrue(cropper.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ProgressDialogFragment));
    }

    @Test
    public void saveRunningWhileTheCropperIsRecreatedOpensThePreviewAndClosesItsDialog() {
        // The save waits at its database row until the cropper has been recreated.
        SQLiteDatabase db = ((ImagesContent) ShadowContentResolver.getProvider(ImagesContent.CONTENT_URI)).dbHelper.getWritableDatabase();
        // beginTransaction on this thread takes the database's write lock, so the save's insert
        // from another thread waits until endTransaction, which runs after the recreate.
        db.beginTransaction();
        startSave();
        // The controller now holds the new activity. cropper is reassigned so that the assertions
        // look at that activity.
        cropper = controller.recreate().get();
        db.endTransaction();

        assertPreviewOfTheWholeImage();
    }

    @Test
    public void saveDoneJustBeforeTheCropperIsRecreatedOpensThePreview() throws Exception {
        startSave();
        // The save is over once its result waits on the main looper.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        // The recreate runs before the looper is idled again, so the result queued for the old
        // activity has not been handled yet.
        cropper = controller.recreate().get();

        assertPreviewOfTheWholeImage();
    }

    @Test
    public void aDialogOpenWhenTheCropperIsRecreatedClosesAndCanBeOpenedAgain() {
        cropper.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreated while the ChoiceDialog opened by next is shown.
        cropper = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After the first recreate, cancel opens the confirm dialog, which then meets the second
        // recreate. No DialogFragment may survive either recreate.
        cropper.findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        cropper = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cropper.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogFragment));

        // Repeats the cancel test's steps on the twice-recreated activity, to show that a dialog
        // can still be opened and acted on.
        cancelThenConfirmClosesTheCropper();
    }

    @Test
    public void cancelThenConfirmClosesTheCropper() {
        // Cancel asks first through a ConfirmDialog, and its positive button finishes the cropper.
        cropper.findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog(ConfirmDialog.class).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(cropper.isFinishing());
    }
}
