/*
 * Drives EditorActivity over a 300 x 300 green background passed in through App.croppedBitmap:
 * photo layers are added through BrowserActivity, touched on pLayout and saved. open builds the
 * editor and waits for its layout. addLayer makes the round trip through the picker. at maps a
 * bitmap point to the screen through the layer's transform. touch turns lists of points into one-
 * or two-finger MotionEvent sequences. The tests cover selection by opaque pixels, the corner
 * handles, the seven-layer limit, bitmap ownership after a duplicate, the saved PNG and its
 * database row, and recreate during a save.
 */
package com.brisatix.backgroundchanger.editor;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.app.App;
import com.brisatix.backgroundchanger.app.PreviewActivity;
import com.brisatix.backgroundchanger.database.ImagesContent;
import com.brisatix.backgroundchanger.gallery.BrowserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.editor.LayerListFragment;
import host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The editor on the cropped image, photos added as layers, moved, handled, saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class EditorLayersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call replaces croppedBitmap with a new green 300 x 300 bitmap, then waits until
     * processingView has a layout width, since at and the touch helpers need the view laid out.
     */
    static EditorActivity open() {
        Bitmap crop = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        crop.eraseColor(Color.GREEN);
        ((App) RuntimeEnvironment.getApplication()).croppedBitmap = crop;
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class).setup().get();
        Host.waitFor(() -> activity.processingView.layoutWidth > 0);
        return activity;
    }

    /** "add layer", then the photo whose file name is name in the picker, returned as its result. */
    static void addLayer(EditorActivity activity, String name) {
        // Counted before the click, so the final wait can recognise exactly one new layer.
        int count = activity.processingView.imageLayers.size();
        activity.findViewById(R.id.add_layer).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The picker opened for a layer receives key_goto 7.
        assertEquals(7, pick.getIntExtra("key_goto", 0));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, pick).setup().get();
        RecyclerView photos = browser.findViewById(R.id.photos_list);
        // Two photos are expected, as the only caller that adds layers writes two into the media
        // folder.
        Host.waitFor(() -> photos.getChildCount() == 2);
        // Treats child 0 as the cursor's last row: if that row's second column ends with name,
        // child 0 is clicked, otherwise child 1, which is correct only with exactly two photos.
        int index = browser.cursor.moveToLast() && browser.cursor.getString(1).endsWith(name) ? 0 : 1;
        photos.getChildAt(index).findViewById(R.id.container).performClick();
        // Clicking a photo finishes the browser with a result. That result is handed to the editor
        // through receiveResult, since Robolectric does not link the two activities.
        assertTrue(browser.isFinishing());
        shadowOf(activity).receiveResult(pick, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        // Waits for the count to reach count + 1, since the new layer may appear after
        // receiveResult returns.
        Host.waitFor(() -> activity.processingView.imageLayers.size() == count + 1);
    }

    /** Where point x,y of the layer's bitmap is on the screen. */
    static float[] at(Editor.ImageLayer layer, float x, float y) {
        // mapPoints overwrites the array in place, so a fresh array is mapped and returned as
        // screen coordinates.
        float[] p = {x, y};
        layer.transform.mapPoints(p);
        return p;
    }

    /** A finger (or two) on the canvas: each step gives every pointer's x,y; down, moves, up. */
    static void touch(EditorActivity activity, float[]... steps) {
        long t = SystemClock.uptimeMillis();
        // Each step lists x,y for every pointer, so length / 2 is the pointer count. Every step
        // must have the same length as the first.
        int pointers = steps[0].length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < steps.length; i++) {
            for (int p = 0; p < pointers; p++) {
                // New property and coordinate objects are filled from each step's pairs, with
                // pointer ids 0 and 1.
                props[p] = new MotionEvent.PointerProperties();
                props[p].id = p;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = steps[i][2 * p];
                coords[p].y = steps[i][2 * p + 1];
            }
            // The first step is the down, the last step is the up, and any steps in between are
            // moves. tap passes the same point twice, which gives a down followed by an up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == steps.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Two fingers go down one after the other: first ACTION_DOWN with one pointer, then
            // the same step as ACTION_POINTER_DOWN for index 1 with both pointers.
            if (pointers == 2 && i == 0) {
                send(activity, MotionEvent.obtain(t, t, action, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
                action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            } else if (pointers == 2 && action == MotionEvent.ACTION_UP) {
                send(activity, MotionEvent.obtain(t, t + i, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            // Event times advance 20 ms per step. The final up carries a pointer count of 1, so
            // only the first finger's coordinates are read.
            send(activity, MotionEvent.obtain(t, t + i * 20, action, action == MotionEvent.ACTION_UP ? 1 : pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    static void send(EditorActivity activity, MotionEvent event) {
        activity.pLayout.dispatchTouchEvent(event);
        Host.waitFor(() -> true);
    }

    /**
     * A down and an up at the same point, with no move in between.
     */
    static void tap(EditorActivity activity, float[] p) {
        touch(activity, p, p);
    }

    @Test
    public void layersAreAddedMovedHandledAndSaved() throws Exception {
        File media = folder.newFolder("Pictures");
        // wide.png gets two colours, so that mirroring it turns the pixel checked at (10, 50)
        // yellow. tall.png is blue.
        Host.png(new File(media, "wide.png"), 200, 100, Color.RED, Color.YELLOW);
        Host.png(new File(media, "tall.png"), 100, 200, Color.BLUE);
        Host.device(media);
        EditorActivity activity = open();
        Editor editor = activity.processingView;
        assertEquals(Color.GREEN, editor.getBackgroundBitmap().getPixel(150, 150));
        assertEquals(300, editor.getBackgroundBitmap().getWidth());
        addLayer(activity, "wide.png");
        addLayer(activity, "tall.png");
        // Layers keep the order in which they were added: wide at index 0, tall on top at index 1.
        Editor.ImageLayer wide = editor.imageLayers.get(0), tall = editor.imageLayers.get(1);
        assertEquals(100, tall.bitmap.getWidth());
        LayerListFragment list = (LayerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

        // tap the first where the second does not cover it, then the second
        tap(activity, at(wide, 10, 50));
        // The layer list counts the background as row 0, so layer i is selected as row i + 1.
        assertEquals(0, editor.currentLayer);
        assertEquals(1, list.selectedIndex);
        tap(activity, at(tall, 50, 10));
        assertEquals(1, editor.currentLayer);
        assertEquals(2, list.selectedIndex);
        // Handles are shown only on the current layer.
        assertEquals(View.VISIBLE, tall.handles.get(0).getVisibility());
        assertEquals(View.GONE, wide.handles.get(0).getVisibility());

        // drag it 100 px down
        float[] from = at(tall, 50, 10);
        // A down, a move 100 px down, and an up at the same place. Only y may change, and by
        // exactly 100 px.
        touch(activity, from, new float[]{from[0], from[1] + 100}, new float[]{from[0], from[1] + 100});
        assertEquals(from[1] + 100, at(tall, 50, 10)[1], 0.01);
        assertEquals(from[0], at(tall, 50, 10)[0], 0.01);

        // pinch it to twice its size: two fingers on a diagonal around its top edge, the first on it, from the
        // least span a pinch needs (27 mm) to twice the span at which it began
        float scale = tall.transform.mapRadius(1);
        float[] top = at(tall, 50, 10);
        // The two fingers are 2.83 d apart on the diagonal. With S as the least scaling span, d =
        // (S + 10) / 2.83 makes the first span S + 10 and the span after the first move 2.83 (d +
        // 20). The last span, 2.83 (2d + 40), is exactly twice that.
        float x = top[0], y = top[1], d = (ViewConfiguration.get(activity).getScaledMinimumScalingSpan() + 10) / 2.83f;
        touch(activity, new float[]{x + d, y + d, x - d, y - d}, new float[]{x + d + 20, y + d + 20, x - d - 20, y - d - 20},
                new float[]{x + 2 * d + 40, y + 2 * d + 40, x - 2 * d - 40, y - 2 * d - 40},
                new float[]{x + 2 * d + 40, y + 2 * d + 40, x - 2 * d - 40, y - 2 * d - 40});
        assertEquals(2 * scale, tall.transform.mapRadius(1), 0.01);

        // duplicate with the top-right handle, delete the copy with its top-left one
        tap(activity, at(tall, 100, 0));
        assertEquals(3, editor.imageLayers.size());
        assertEquals(2, editor.currentLayer);
        // Tapping the copy's top-left corner removes it and leaves no layer current (-1).
        tap(activity, at(editor.imageLayers.get(2), 0, 0));
        assertEquals(2, editor.imageLayers.size());
        assertEquals(-1, editor.currentLayer);

        // mirror the first with its bottom-left handle
        tap(activity, at(wide, 50, 8));
        assertEquals(0, editor.currentLayer);
        // (0, 100) is the bottom-left corner of the 200 x 100 wide bitmap. Mirroring flips the
        // layer's bitmap itself, as the pixel read from wide.bitmap shows.
        tap(activity, at(wide, 0, 100));
        assertEquals(Color.YELLOW, wide.bitmap.getPixel(10, 50));

        // save: the PNG holds what the screen shows, mapped to the background's pixels
        Bitmap screen = Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888);
        activity.pLayout.draw(new Canvas(screen));
        // Three screen points and the colours expected there: the mirrored wide, the middle of
        // tall, and a point on the green background.
        float[][] places = {at(wide, 50, 8), at(tall, 50, 50), {5, 395}};
        int[] colors = {Color.YELLOW, Color.BLUE, Color.GREEN};
        Matrix toImage = new Matrix();
        // The inverted image matrix maps screen points to background pixels, which is the
        // coordinate space of the saved PNG.
        editor.getImageMatrix().invert(toImage);
        activity.findViewById(R.id.next).performClick();
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        String path = preview.getStringExtra("key_goto");
        Bitmap saved = BitmapFactory.decodeFile(path);
        for (int i = 0; i < places.length; i++) {
            float[] p = places[i].clone();
            toImage.mapPoints(p);
            // Each colour must match both on the screen capture and at the mapped point of the
            // saved file.
            assertEquals(colors[i], screen.getPixel((int) places[i][0], (int) places[i][1]));
            assertEquals(colors[i], saved.getPixel((int) p[0], (int) p[1]));
        }
        // Exactly one row with this path and img_type 3 must record the save.
        try (Cursor row = activity.getContentResolver().query(ImagesContent.CONTENT_URI, null,
                "img_path = ? AND img_type = 3", new String[]{path}, null)) {
            assertEquals(1, row.getCount());
        }
        // Here the editor finishes once the preview has been started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opaquePixelsSelectAndAnEmptyTapHidesTheHandles() {
        EditorActivity activity = open();
        Editor editor = activity.processingView;
        // A 100 x 100 ring stroked 20 px wide at radius 40 covers radii 30 to 50. Its centre (50,
        // 50) is transparent, and (50, 10) lies on the ring.
        Bitmap ring = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(20);
        new Canvas(ring).drawCircle(50, 50, 40, paint);
        // Added as the current layer, so the list selects row 1.
        editor.addImageLayer(ring, true);
        Editor.ImageLayer layer = editor.getLayer();
        LayerListFragment list = (LayerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertEquals(1, list.selectedIndex);

        // A tap that hits no opaque layer pixel deselects: currentLayer becomes -1, the list
        // selects row 0, and the handles are hidden.
        tap(activity, new float[]{20, 20});
        assertEquals(-1, editor.currentLayer);
        assertEquals(0, list.selectedIndex);
        assertEquals(View.GONE, layer.handles.get(2).getVisibility());
        // The transparent centre does not select a layer that is not selected, but a point on the
        // ring does.
        tap(activity, at(layer, 50, 50));
        assertEquals(-1, editor.currentLayer);
        tap(activity, at(layer, 50, 10));
        assertEquals(0, editor.currentLayer);
        assertEquals(View.VISIBLE, layer.handles.get(2).getVisibility());
        // the transparent middle of the selected layer keeps it selected
        tap(activity, at(layer, 50, 50));
        assertEquals(0, editor.currentLayer);
        // the list's background row deselects it, its layer row selects it again
        RecyclerView rows = list.getView().findViewById(R.id.listLayers);
        // Row 0 is the background row and row 1 is the layer.
        rows.getChildAt(0).findViewById(R.id.item).performClick();
        assertEquals(-1, editor.currentLayer);
        rows.getChildAt(1).findViewById(R.id.item).performClick();
        assertEquals(0, editor.currentLayer);
        assertEquals(View.VISIBLE, layer.handles.get(2).getVisibility());
    }

    @Test
    public void theDuplicateHandleStopsAtSevenLayers() {
        EditorActivity activity = open();
        Editor editor = activity.processingView;
        // The layer is as large as the background, so its top-right corner is at (300, 0). Seven
        // taps would make eight layers, but the count stops at 7 and the toast states the limit.
        editor.addImageLayer(Bitmap.createBitmap(editor.getBackgroundBitmap()), true);
        for (int i = 0; i < 7; i++) {
            tap(activity, at(editor.getLayer(), 300, 0));
        }
        assertEquals(7, editor.imageLayers.size());
        assertEquals(activity.getString(R.string.you_can_not) + " 7", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDuplicateOwnsItsBitmap() {
        EditorActivity activity = open();
        Editor editor = activity.processingView;
        // An immutable copy of the background, used as the first layer's own bitmap.
        editor.addImageLayer(editor.getBackgroundBitmap().copy(Bitmap.Config.ARGB_8888, false), true);
        Editor.ImageLayer first = editor.getLayer();
        tap(activity, at(first, 300, 0));
        Editor.ImageLayer copy = editor.getLayer();
        assertNotSame(first, copy);
        // mirroring the copy recycles its old bitmap, not the first layer's
        tap(activity, at(copy, 0, 300));
        assertFalse(first.bitmap.isRecycled());
        // Drawing a recycled bitmap throws, so this draw completes only if the first layer's
        // bitmap is still alive.
        activity.pLayout.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void theResizeHandleTurnsALayerAboutItsMiddle() {
        EditorActivity activity = open();
        Editor editor = activity.processingView;
        editor.addImageLayer(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), true);
        Editor.ImageLayer layer = editor.getLayer();
        // For the 100 x 50 layer, (50, 25) is the middle and (100, 50) is the bottom-right corner.
        float[] middle = at(layer, 50, 25), corner = at(layer, 100, 50);
        // drawn once, as on the screen, which puts the handles on their corners
        activity.pLayout.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        // the bottom-right handle carried 60 degrees about the middle, 10 at a time
        float[][] steps = new float[8][];
        // Step i turns the corner's offset from the middle by 10 times min(i, 6) degrees: 0, 10,
        // ..., 60, and then 60 again. Eight steps make a down, six moves and an up.
        for (int i = 0; i < steps.length; i++) {
            double a = Math.toRadians(10 * Math.min(i, 6));
            float dx = corner[0] - middle[0], dy = corner[1] - middle[1];
            // Rotates (dx, dy) by the angle a about the middle.
            steps[i] = new float[]{middle[0] + (float) (dx * Math.cos(a) - dy * Math.sin(a)),
                    middle[1] + (float) (dx * Math.sin(a) + dy * Math.cos(a))};
        }
        touch(activity, steps);
        // The middle stays within 1 px while the corner follows the finger to 60 degrees. The
        // radius is unchanged, so the layer keeps its size.
        assertArrayEquals(middle, at(layer, 50, 25), 1f);
        assertArrayEquals(steps[7], at(layer, 100, 50), 1f);
    }

    @Test
    public void withNoAdToShowTheEditorLooksTheSameAfterASave() throws Exception {
        Host.device(folder.newFolder("Pictures"));
        EditorActivity activity = open();
        Editor editor = activity.processingView;
        Bitmap square = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLUE);
        editor.addImageLayer(square, true);
        Host.waitFor(() -> true);
        Bitmap before = Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888);
        activity.pLayout.draw(new Canvas(before));
        // no ad loaded (offline, say): the editor stays open behind the preview
        activity.interstitialAd = null;
        // With interstitialAd null, the save must open the preview without finishing the editor.
        activity.findViewById(R.id.next).performClick();
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertFalse(activity.isFinishing());
        // the background view on its own (its bitmap must not be recycled), then the whole screen
        Bitmap after = Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the editor view alone first, which fails if its bitmap was recycled, then the
        // whole layout over the same bitmap. The result must match the earlier capture pixel for
        // pixel.
        editor.draw(new Canvas(after));
        activity.pLayout.draw(new Canvas(after));
        assertTrue(before.sameAs(after));
    }

    @Test
    public void saveRunningWhileTheEditorIsRecreatedOpensThePreviewAndClosesItsDialog() throws Exception {
        Host.device(folder.newFolder("Pictures"));
        ((App) RuntimeEnvironment.getApplication()).croppedBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class).setup();
        Host.waitFor(() -> controller.get().processingView.layoutWidth > 0);
        // the save waits at its database row until the editor has been recreated
        SQLiteDatabase db = ((ImagesContent) ShadowContentResolver.getProvider(ImagesContent.CONTENT_URI)).dbHelper.getWritableDatabase();
        // As in the cropper test, the save's insert waits on this transaction until
        // endTransaction, which comes after the recreate.
        db.beginTransaction();
        controller.get().findViewById(R.id.next).performClick();
        EditorActivity activity = controller.recreate().get();
        db.endTransaction();
        // The preview is started from the recreated activity, and its path must decode to an
        // image.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertNotNull(BitmapFactory.decodeFile(shadowOf(activity).getNextStartedActivity().getStringExtra("key_goto")));
        // No DialogFragment is left on the new activity.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogFragment));
    }

    @Test
    public void cancelAndBackAskFirst() {
        EditorActivity activity = open();
        // Back asks first: the negative button keeps the editor open, and the positive button
        // finishes it.
        activity.onBackPressed();
        confirm(activity, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        confirm(activity, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // A second editor from open checks the cancel button the same way.
        EditorActivity again = open();
        again.findViewById(R.id.cancel).performClick();
        confirm(again, AlertDialog.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
    }

    /**
     * Clicks the given button on every dialog fragment that has a dialog, calling Host.waitFor
     * with a condition that is already true before and after the click.
     */
    static void confirm(EditorActivity activity, int button) {
        Host.waitFor(() -> true);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                ((AlertDialog) ((DialogFragment) f).getDialog()).getButton(button).performClick();
            }
        }
        Host.waitFor(() -> true);
    }
}
