/*
 * Robolectric tests of the eraser screen reached from the photo browser with key_goto 8. The
 * static helpers are shared with EraserToolsTest: photo writes a generated PNG, open lists it in
 * the browser and starts the eraser, and tool picks a bottom-bar tool. stroke, click and answer
 * drive the screen and then settle until no loader runs. The checks read the view's bitmaps and
 * history fields directly, so every helper waits for loaders before returning and each assertion
 * sees finished work.
 */
package com.brisatix.backgroundchanger.eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.app.App;
import com.brisatix.backgroundchanger.cropper.CropperActivity;
import com.brisatix.backgroundchanger.gallery.BrowserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import host.Host;

/** The eraser screen opened from the photo picker (key_goto 8): erase, restore, undo, redo, cancel, next. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 200 x 200 PNG: a square (or a disc) 80 px wide in the middle of a plain ground, with an 8 px black mark at 30,30 if asked. */
    static File photo(File file, boolean disc, int shape, int ground, boolean mark) throws Exception {
        // Each pixel is set one by one; the mark is tested first, so it is drawn over the shape
        // and the ground alike.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                int dx = x - 100, dy = y - 100;
                // 1600 is 40 squared, so the disc has radius 40 around 100,100, and the square
                // covers 61 to 139 on both axes. For example, 100,60 has dy -40, so it is ground
                // in both shapes.
                boolean in = disc ? dx * dx + dy * dy < 1600 : Math.abs(dx) < 40 && Math.abs(dy) < 40;
                // The mark covers 27 to 33 on each axis around 30,30.
                boolean dot = mark && Math.abs(x - 30) < 4 && Math.abs(y - 30) < 4;
                bitmap.setPixel(x, y, dot ? Color.BLACK : in ? shape : ground);
            }
        }
        // The DCIM folder under the temporary root may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static void showHelp(boolean show) {
        Context c = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is in place before the next screen reads it.
        c.getSharedPreferences(c.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                .putBoolean(c.getString(R.string.show_key), show).commit();
    }

    /** Picks the photo in the browser opened with key_goto 8 and runs the eraser screen it starts. */
    static EraserActivity open(File photo) {
        // Help is turned off so that choosing a tool does not open the help screen; tests that
        // need help turn it back on afterwards.
        showHelp(false);
        Host.device(photo.getParentFile());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent().putExtra("key_goto", 8)).setup().get();
        RecyclerView list = browser.findViewById(R.id.photos_list);
        Host.waitFor(() -> list.getChildCount() > 0);
        // Clicks the first listed photo, which is the only file these tests put in that folder.
        list.getChildAt(0).findViewById(R.id.container).performClick();
        Intent intent = shadowOf(browser).getNextStartedActivity();
        EraserActivity activity = Robolectric.buildActivity(EraserActivity.class, intent).setup().get();
        // The tool list is only looked for once the screen has started; the wait ends when it
        // exists.
        Host.waitFor(() -> activity.findViewById(R.id.list) != null);
        return activity;
    }

    /** Chooses a tool in the bottom bar: 0 eraser, 1 auto cut, 2 cutter, 3 remove object. */
    static EraserView tool(EraserActivity activity, int index) {
        ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(index).performClick();
        // The apply button exists only while a tool panel is open.
        Host.waitFor(() -> activity.findViewById(R.id.apply) != null);
        settle(activity);
        return activity.findViewById(R.id.eraserView);
    }

    /** Clicks a view of the screen and lets the loaders it starts finish. */
    static void click(EraserActivity activity, int id) {
        activity.findViewById(id).performClick();
        settle(activity);
    }

    /** Runs the looper until no loader of the screen or of its fragments is still working. */
    static void settle(FragmentActivity activity) {
        // Loaders owned by fragments are checked as well as the activity's own.
        Host.waitFor(() -> !LoaderManager.getInstance(activity).hasRunningLoaders()
                && activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> LoaderManager.getInstance(f).hasRunningLoaders()));
    }

    /** Drags one finger from x0,y0 to x1,y1, given in photo pixels, then lets the loaders finish. */
    static void stroke(EraserView view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Three points along the drag, namely start, midpoint and end; 10,20 to 190,20 gives
        // 100,20 in the middle.
        float[] p = {x0, y0, (x0 + x1) / 2, (y0 + y1) / 2, x1, y1};
        // Photo pixels are mapped through the view's drawMatrix to view coordinates, so strokes
        // land on the same photo pixels at any zoom.
        view.drawMatrix.mapPoints(p);
        // All events share one down time, and the moves and the up follow in 10 ms steps.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, p[4], p[5], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, p[4], p[5], 0));
        settle(view.activity);
    }

    /**
     * Builds a two-finger event with pointer ids 0 and 1 at x ax and bx, both at y 140; the other
     * arguments are zero meta, button and flag values, precision 1, device 0 and source 0.
     */
    static MotionEvent two(long t, int action, float ax, float bx) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
        a.x = ax;
        b.x = bx;
        a.y = b.y = 140;
        return MotionEvent.obtain(t, t, action, 2, props, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static void answer(EraserActivity activity, int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle(activity);
    }

    static int alpha(Bitmap bitmap, int x, int y) {
        return Color.alpha(bitmap.getPixel(x, y));
    }

    @Test
    public void zoomEraseRestoreUndoRedoApplyAndNext() throws Exception {
        EraserActivity activity = open(photo(new File(folder.getRoot(), "DCIM/photo.png"), false, Color.RED, Color.WHITE, false));
        EraserView view = tool(activity, 0);
        // Zoom: two fingers spread apart.
        click(activity, R.id.zoom);
        // mapRadius of 1 gives the current zoom factor before the pinch.
        float scale = view.drawMatrix.mapRadius(1f);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 140, 0));
        // The second finger goes down 200 px to the right of the first.
        view.dispatchTouchEvent(two(t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260));
        for (int i = 1; i <= 5; i++) {
            // Each move spreads the fingers 20 px further apart; after five moves they are 300 px
            // apart, 1.5 times the start distance, and the zoom must grow by more than 10%.
            view.dispatchTouchEvent(two(t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 60 - 10 * i, 260 + 10 * i));
        }
        view.dispatchTouchEvent(two(t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 310));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 10, 140, 0));
        assertTrue(view.drawMatrix.mapRadius(1f) > scale * 1.1f);

        // A restore stroke across the white band above the square: afterwards both 30,20 and
        // 100,20 are expected to be transparent in workBitmap.
        click(activity, R.id.restore);
        stroke(view, 10, 20, 190, 20);
        assertEquals(0, alpha(view.workBitmap, 30, 20));
        assertEquals(0, alpha(view.workBitmap, 100, 20));
        click(activity, R.id.erase);
        // An erase stroke over 80 to 120 only: 100,20 is expected white again, while 30,20,
        // outside that stroke, stays transparent.
        stroke(view, 80, 20, 120, 20);
        assertEquals(Color.WHITE, view.workBitmap.getPixel(100, 20));
        assertEquals(0, alpha(view.workBitmap, 30, 20));

        // The first undo takes back the erase stroke and the second the restore stroke; the redos
        // then replay them in the same order.
        click(activity, R.id.undo);
        assertEquals(0, alpha(view.workBitmap, 100, 20));
        click(activity, R.id.undo);
        assertEquals(Color.WHITE, view.workBitmap.getPixel(30, 20));
        click(activity, R.id.redo);
        assertEquals(0, alpha(view.workBitmap, 30, 20));
        assertEquals(0, alpha(view.workBitmap, 100, 20));
        click(activity, R.id.redo);
        assertEquals(Color.WHITE, view.workBitmap.getPixel(100, 20));

        // Apply closes the tool panel and returns to the tool list.
        click(activity, R.id.apply);
        assertNotNull(activity.findViewById(R.id.list));
        click(activity, R.id.next);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropperActivity.class.getName(), next.getComponent().getClassName());
        // The cut-out handed to the cropper through App keeps the results of both strokes, while
        // 100,100 in the red square and 30,60 to its left were never touched.
        Bitmap cropped = ((App) activity.getApplication()).croppedBitmap;
        assertEquals(0, alpha(cropped, 30, 20));
        assertEquals(Color.WHITE, cropped.getPixel(100, 20));
        assertEquals(Color.RED, cropped.getPixel(100, 100));
        assertEquals(Color.WHITE, cropped.getPixel(30, 60));
    }

    @Test
    public void undoStopsAtTheStartAndANewStrokeDropsTheRedo() throws Exception {
        EraserActivity activity = open(photo(new File(folder.getRoot(), "DCIM/photo.png"), false, Color.RED, Color.WHITE, false));
        EraserView view = tool(activity, 0);
        // Two strokes across y 20 and y 180, each one history entry.
        stroke(view, 10, 20, 190, 20);
        stroke(view, 10, 180, 190, 180);
        click(activity, R.id.undo);
        click(activity, R.id.undo);
        // After both strokes are undone, recordedOnce is expected to be false.
        assertFalse(view.recordedOnce);
        // A third undo has nothing left to undo, so the index stays at 0; historyIndex is static,
        // so it is shared by all EraserView instances.
        click(activity, R.id.undo);
        assertEquals(0, EraserView.historyIndex);
        assertEquals(Color.WHITE, view.workBitmap.getPixel(30, 20));
        // One redo brings back only the first stroke: 30,20 is transparent while 30,180 is still
        // white, and a further redo is still available.
        click(activity, R.id.redo);
        assertTrue(view.recordedOnce);
        assertTrue(view.canRedo);
        assertEquals(0, alpha(view.workBitmap, 30, 20));
        assertEquals(Color.WHITE, view.workBitmap.getPixel(30, 180));
        // A new stroke after an undo drops the stroke that could have been redone.
        stroke(view, 20, 100, 40, 100);
        // Three entries: the starting image, the first stroke and the new stroke, while the undone
        // second stroke is gone.
        assertEquals(3, view.history.size());
        assertFalse(view.canRedo);
        // Redo has nothing to replay, so 30,180 from the dropped stroke stays white and 30,100
        // from the new stroke stays transparent.
        click(activity, R.id.redo);
        assertEquals(Color.WHITE, view.workBitmap.getPixel(30, 180));
        assertEquals(0, alpha(view.workBitmap, 30, 100));
    }

    @Test
    public void cancelAsksThenReturnsToTheToolsWithTheImageAsBefore() throws Exception {
        EraserActivity activity = open(photo(new File(folder.getRoot(), "DCIM/photo.png"), false, Color.RED, Color.WHITE, false));
        EraserView view = tool(activity, 0);
        stroke(view, 10, 20, 190, 20);
        click(activity, R.id.cancel);
        // Declining keeps the panel open and the stroke in workBitmap.
        answer(activity, AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(activity.findViewById(R.id.apply));
        assertEquals(0, alpha(view.workBitmap, 30, 20));
        click(activity, R.id.cancel);
        // Confirming closes the panel: imageBitmap is unchanged at 30,20, is the same object as
        // App.croppedBitmap, and workBitmap is left empty.
        answer(activity, AlertDialog.BUTTON_POSITIVE);
        assertNull(activity.findViewById(R.id.apply));
        assertNotNull(activity.findViewById(R.id.list));
        assertEquals(Color.WHITE, view.imageBitmap.getPixel(30, 20));
        assertSame(view.imageBitmap, ((App) activity.getApplication()).croppedBitmap);
        assertTrue(EraserView.isEmpty(view.workBitmap));
    }
}
