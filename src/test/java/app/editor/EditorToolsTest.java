/*
 * Robolectric tests that open each editor tool from the bottom bar by adapter position. They act
 * on the panel with touches and clicks, then check pixels of the editor's bitmap, the fragment in
 * fragmentContainer and pLayout's child count. The last test drives a BrushImageView built on its
 * own and checks what it draws during a brush stroke. Every helper that acts idles the main looper
 * afterwards, so posted work has run before the next check. recreate swaps in the new activity and
 * editor, which the helpers read through the fields.
 */
package app.editor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.adjustment.AdjustmentFragment;
import app.adjustment.BrushImageView;
import app.background.ChangerFragment;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.adjustment.CurveView;
import com.brisatix.backgroundchanger.app.App;
import com.brisatix.backgroundchanger.editor.Editor;
import com.brisatix.backgroundchanger.editor.EditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's tool panels, driven from its bottom bar: draw (strokes baked into the bitmap by loader 5 or 10),
 * adjustments, filters and curve (loader 8; GPUImage is a stand-in here, so their previews change no pixels).
 * The 200x200 grey image shows at 400x400: view y 200 is bitmap row 100.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class EditorToolsTest {
    /**
     * Positions in the bottom bar's adapter, passed to open.
     */
    static final int BACKGROUND = 0, DRAW = 4, ADJUSTMENTS = 2, FILTERS = 3, CURVE = 5;
    ActivityController<EditorActivity> controller;
    EditorActivity activity;
    Editor editor;
    /**
     * Kept apart from the copy handed to App, so it stays as the untouched reference for sameAs.
     */
    Bitmap original;

    @Before
    public void openEditorAsTheCropperDoes() {
        original = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        original.eraseColor(Color.GRAY);
        ((App) RuntimeEnvironment.getApplication()).croppedBitmap = original.copy(Bitmap.Config.ARGB_8888, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("key_goto", 0);
        controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        activity = controller.get();
        idle();
        editor = activity.processingView;
    }

    @Test
    public void redStrokeAppliedIsRedInTheBitmap() {
        open(DRAW);
        pickRed();
        // View y 200 lands on bitmap row 100, and the loop's bitmap x 20 to 170 is view x 40 to
        // 340, inside the stroke's 20 to 380.
        draw(200);
        click(R.id.apply);
        assertTrue(panel() instanceof LayerListFragment);
        for (int x = 20; x < 180; x += 10) {
            int c = editor.getBitmap().getPixel(x, 100);
            assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80);
        }
        // Row 60 is view y 120, 80 view pixels above the stroke, so it must stay grey.
        assertEquals(Color.GRAY, editor.getBitmap().getPixel(100, 60));
    }

    @Test
    public void cancelLeavesTheBitmapAsBefore() {
        open(DRAW);
        draw(200);
        // The stroke is already baked into the bitmap before apply or cancel.
        assertNotEquals(Color.GRAY, editor.getBitmap().getPixel(100, 100));
        click(R.id.cancel);
        // Cancel asks for confirmation first, and confirm presses the dialog's positive button.
        confirm();
        assertTrue(panel() instanceof LayerListFragment);
        // sameAs compares every pixel with the untouched original.
        assertTrue(editor.getBitmap().sameAs(original));
    }

    @Test
    public void neonAndDashedStrokesLeaveTheirMarks() {
        open(DRAW);
        pickRed();
        click(R.id.neon);
        // View y 100 is bitmap row 50, checked for the white core and, five rows up at 45, for the
        // red glow.
        draw(100);
        // neon: a white core in a glow of the colour
        assertEquals(Color.WHITE, editor.getBitmap().getPixel(100, 50));
        int glow = editor.getBitmap().getPixel(100, 45);
        assertTrue(Integer.toHexString(glow), Color.red(glow) > Color.green(glow) + 40);
        click(R.id.dash);
        // View y 300 is row 150; 160 pixels are sampled, and more than 30 of each kind shows
        // dashes with gaps.
        draw(300);
        int marked = 0, gaps = 0;
        for (int x = 20; x < 180; x++) {
            if (editor.getBitmap().getPixel(x, 150) == Color.GRAY) gaps++; else marked++;
        }
        assertTrue(marked + " marked", marked > 30 && gaps > 30);
    }

    @Test
    public void eraseBringsBackTheOriginal() {
        open(DRAW);
        draw(200);
        assertNotEquals(Color.GRAY, editor.getBitmap().getPixel(100, 100));
        // The eraser, drawn along the same line, must put back every grey pixel of row 100 from x
        // 20 to 179.
        click(R.id.eraser);
        draw(200);
        click(R.id.apply);
        for (int x = 20; x < 180; x++) {
            assertEquals(Color.GRAY, editor.getBitmap().getPixel(x, 100));
        }
    }

    @Test
    public void leavingWithTheZoomToolOnLeavesTheEditorTouchable() {
        open(DRAW);
        click(R.id.zoomer);
        click(R.id.apply);
        // below the 400x400 canvas, on the zoom layout itself
        stroke(activity.findViewById(R.id.zLayout), 200, 480, 220, 480);
        assertTrue(panel() instanceof LayerListFragment);
    }

    @Test
    public void adjustmentsApplyAndCancel() {
        open(ADJUSTMENTS);
        RecyclerView list = panel().getView().findViewById(R.id.recyclerView);
        // Nine adjustment items are expected in the list.
        assertEquals(9, list.getAdapter().getItemCount());
        assertTrue(list.getChildCount() > 0);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((SeekBar) panel().getView().findViewById(R.id.seekBar)).setProgress(80);
        applyAndCancel(ADJUSTMENTS);
    }

    @Test
    public void anAdjustmentBackAtItsMiddleDropsNoOther() {
        open(ADJUSTMENTS);
        AdjustmentFragment panel = (AdjustmentFragment) panel();
        RecyclerView list = panel.getView().findViewById(R.id.recyclerView);
        SeekBar bar = panel.getView().findViewById(R.id.seekBar);
        // contrast to 80, saturation to 80, back on contrast and back to its middle, then brightness
        for (int[] step : new int[][]{{1, 80}, {2, 80}, {1, 50}}) {
            list.findViewHolderForAdapterPosition(step[0]).itemView.performClick();
            idle();
            bar.setProgress(step[1]);
            // setProgress does not call onStopTrackingTouch, so the test calls the listener itself
            // to commit the value as lifting a finger would.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Item 1 went back to 50, yet type 2 must still be listed with 80 in the matching position
        // of values.
        assertTrue(panel.types.toString(), panel.types.contains(2));
        assertEquals(80, (int) panel.values.get(panel.types.indexOf(2)));
    }

    @Test
    public void filtersApplyAndCancel() {
        open(FILTERS);
        RecyclerView list = panel().getView().findViewById(R.id.recyclerView);
        // Twenty-one filter items are expected.
        assertEquals(21, list.getAdapter().getItemCount());
        // previews through glide-transformations (real) over the GPUImage stand-in
        ImageView preview = list.getChildAt(0).findViewById(R.id.filter_preview);
        // Thumbnails load asynchronously, so the first one is awaited before a filter is picked.
        Host.waitFor(() -> preview.getDrawable() != null);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        applyAndCancel(FILTERS);
    }

    @Test
    public void curveApplyAndCancel() {
        open(CURVE);
        CurveView curve = panel().getView().findViewById(R.id.curve_view);
        // drag the middle point of the curve up
        stroke(curve, curve.toViewX(0.5f), curve.toViewY(0.5f), curve.toViewX(0.5f), curve.toViewY(0.8f));
        // The dragged point must follow the finger to 0.8 within 0.02.
        assertEquals(0.8f, curve.controlPoints[0][1].y, 0.02f);
        applyAndCancel(CURVE);
    }

    @Test
    public void panelsStayUsableWhenTheEditorIsRecreated() {
        // Recreating with no tool open must keep the layer list.
        recreate();
        assertTrue(panel() instanceof LayerListFragment);
        for (int item : new int[]{ADJUSTMENTS, FILTERS, CURVE}) {
            open(item);
            recreate();
            // After recreation, the panel's apply and cancel must both still work.
            applyAndCancel(item);
        }
        open(DRAW);
        recreate();
        // The draw panel comes back after recreation as EditorFragment.
        assertTrue(panel() instanceof EditorFragment);
        click(R.id.apply);
        assertTrue(panel() instanceof LayerListFragment);
        open(BACKGROUND);
        recreate();
        assertTrue(panel() instanceof ChangerFragment);
    }

    @Test
    public void theOverlayBrushPaintsWhatTheOverlayShows() {
        BrushImageView view = overlay();
        // restoring paints the overlay as it shows: blue on its left half
        view.setState(BrushImageView.BrushMode.RESTORE);
        // The stroke runs from x 10 to 40, and x 27 lies in the overlay's blue half, which spans
        // view x 0 to 50.
        assertBlue(brushColor(view, 10, 40, 27));
        // moved 20 px right by a finger, its blue half ends at 70
        view.isDrawing = false;
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 70, 50));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 70, 50));
        // The stroke runs from 50 to 68, and x 65 is still left of the moved boundary at 70.
        assertBlue(brushColor(view, 50, 68, 65));
        // a new overlay while restoring: the brush paints from it, not from the old one just recycled
        view.setSecondBitmap(halves(Color.BLUE, Color.BLUE));
        // assertSame checks that the brush paint holds the new overlay's shader itself.
        assertSame(view.secondShader, view.brushPaint.getShader());
        // back to the eraser after restoring in the multiply blend: the photo as it is
        view.setMode(2);
        view.setState(BrushImageView.BrushMode.RESTORE);
        view.setState(BrushImageView.BrushMode.ERASER);
        // Red is the photo, so the eraser shows no overlay colour.
        assertEquals(Color.RED, brushColor(view, 10, 40, 27));
    }

    /**
     * The double-exposure overlay (no item of the bar opens it): a red photo shown at half size under an overlay
     * blue left, green right.
     */
    BrushImageView overlay() {
        BrushImageView view = new BrushImageView(activity);
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        view.setImageBitmap(photo);
        // A 100x100 exact measure shows the 200x200 photo at half size.
        int exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        view.measure(exactly, exactly);
        view.layout(0, 0, 100, 100);
        view.setZoomMatrix(new Matrix());
        view.setSecondBitmap(halves(Color.BLUE, Color.GREEN));
        view.setBrush(100);
        return view;
    }

    /** 10x10, shown 100x100 by the overlay. */
    static Bitmap halves(int left, int right) {
        // The right colour fills the bitmap, then columns 0 to 4 are overwritten. At 100 pixels
        // wide, the boundary falls at view x 50.
        Bitmap overlay = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        overlay.eraseColor(right);
        for (int x = 0; x < 5; x++) for (int y = 0; y < 10; y++) overlay.setPixel(x, y, left);
        return overlay;
    }

    /** What the view shows at x on a brush stroke from x0 to x1 along y 50, the finger still down. */
    static int brushColor(BrushImageView view, float x0, float x1, int x) {
        // With isDrawing true, the touches paint instead of moving the view.
        view.isDrawing = true;
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, x0, 50));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, x1, 50));
        Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The frame is drawn before ACTION_UP, so it shows the stroke still in progress.
        view.draw(new Canvas(screen));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, x1, 50));
        return screen.getPixel(x, 50);
    }

    static void assertBlue(int color) {
        assertTrue(Integer.toHexString(color), Color.blue(color) > 200 && Color.green(color) < 60);
    }

    /** As the system does on a rotation: the activity and its panels are made anew. */
    void recreate() {
        controller.recreate();
        activity = controller.get();
        editor = activity.processingView;
        idle();
    }

    void applyAndCancel(int item) {
        // Two children while a tool panel is open, and one once it is applied or cancelled.
        assertEquals(2, activity.pLayout.getChildCount());
        click(R.id.apply);
        // Apply finishes through a loader, so the layer list is awaited instead of checked at
        // once.
        Host.waitFor(() -> panel() instanceof LayerListFragment);
        assertEquals(1, activity.pLayout.getChildCount());
        open(item);
        click(R.id.cancel);
        confirm();
        assertTrue(panel() instanceof LayerListFragment);
        assertEquals(1, activity.pLayout.getChildCount());
    }

    Fragment panel() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    void open(int item) {
        RecyclerView bar = activity.findViewById(R.id.editor_items).findViewById(R.id.list);
        // findViewHolderForAdapterPosition returns null for an item not laid out, which would end
        // the test with a NullPointerException.
        bar.findViewHolderForAdapterPosition(item).itemView.performClick();
        idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Touches the colour selector where its gradient is red. */
    void pickRed() {
        View selector = activity.findViewById(R.id.color_selector);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            selector.dispatchTouchEvent(event(action, 10, 0.855f * selector.getHeight()));
        }
    }

    /** A stroke across the canvas at view height y, baked in by the brush's loader. */
    void draw(float y) {
        stroke(activity.findViewById(R.id.zLayout), 20, y, 380, y);
        // An empty rawPath is taken as the sign that the loader has baked the stroke into the
        // bitmap.
        Host.waitFor(() -> editor.getDrawer().rawPath.isEmpty());
    }

    static void stroke(View target, float x0, float y0, float x1, float y1) {
        target.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x0, y0));
        for (int i = 1; i <= 10; i++) {
            // Ten equal steps follow the down event; from x 20 to 380, each step moves 36 pixels.
            target.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10));
        }
        target.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x1, y1));
        idle();
    }

    static MotionEvent event(int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Down time and event time are the same, with no meta keys pressed.
        return MotionEvent.obtain(time, time, action, x, y, 0);
    }

    static void idle() {
        // Runs every task queued on the main looper, including ones posted by the actions just
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
