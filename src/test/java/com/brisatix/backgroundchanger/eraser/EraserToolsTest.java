/*
 * Robolectric tests of the auto cut, cutter and remove object tools on a 200 x 200 photo of a disc
 * of radius 40 on a plain ground, driven with the helpers from EraserTest. Most tests first apply
 * an auto cut, whose mask the cutter then edits. opaque counts the kept pixels and assertGround
 * checks a filled pixel by its colour. Each helper settles loaders before the next step reads the
 * mask or image bitmaps, so the steps must run in the order tool, stroke, click.
 */
package com.brisatix.backgroundchanger.eraser;

import static com.brisatix.backgroundchanger.eraser.EraserTest.alpha;
import static com.brisatix.backgroundchanger.eraser.EraserTest.answer;
import static com.brisatix.backgroundchanger.eraser.EraserTest.click;
import static com.brisatix.backgroundchanger.eraser.EraserTest.open;
import static com.brisatix.backgroundchanger.eraser.EraserTest.photo;
import static com.brisatix.backgroundchanger.eraser.EraserTest.showHelp;
import static com.brisatix.backgroundchanger.eraser.EraserTest.stroke;
import static com.brisatix.backgroundchanger.eraser.EraserTest.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.app.HelpActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.Host;

/** Auto cut, cutter and remove object (EraserProcessor on OpenCV) on a red disc on a green ground. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserToolsTest {
    /**
     * The disc and the ground differ strongly in red and green; assertGround compares against the
     * channels of GROUND.
     */
    static final int DISC = Color.rgb(200, 30, 30);
    static final int GROUND = Color.rgb(40, 160, 60);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    EraserActivity openDisc(boolean mark) throws Exception {
        return open(photo(new File(folder.getRoot(), "DCIM/disc.png"), true, DISC, GROUND, mark));
    }

    /**
     * Counts pixels with alpha above 128, reading each one through alpha.
     */
    static int opaque(Bitmap bitmap) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                n += alpha(bitmap, x, y) > 128 ? 1 : 0;
            }
        }
        return n;
    }

    /** Marks the disc in auto cut and applies it. */
    static EraserView autoCut(EraserActivity activity) {
        EraserView view = tool(activity, 1);
        // A horizontal stroke from 80 to 120 at y 100 lies wholly inside the disc.
        stroke(view, 80, 100, 120, 100);
        click(activity, R.id.apply);
        return view;
    }

    /** Auto cut, then the cutter with strokes across y 20 and y 180, the second undone. */
    static EraserView cutterWithItsSecondStrokeUndone(EraserActivity activity) {
        autoCut(activity);
        EraserView view = tool(activity, 2);
        // The first stroke adds a ground patch at y 20, left of the disc; the second, at y 180, is
        // undone at once.
        stroke(view, 10, 20, 40, 20);
        stroke(view, 10, 180, 40, 180);
        click(activity, R.id.undo);
        return view;
    }

    @Test
    public void autoCutKeepsTheMarkedDisc() throws Exception {
        EraserActivity activity = openDisc(false);
        EraserView view = autoCut(activity);
        assertNotNull(activity.findViewById(R.id.list));
        assertEquals(DISC, view.imageBitmap.getPixel(100, 100));
        // 132,100 is 32 px from the centre, inside the radius 40 disc, while 10,10 and 170,150 lie
        // outside it.
        assertEquals(DISC, view.imageBitmap.getPixel(132, 100));
        assertEquals(0, alpha(view.imageBitmap, 10, 10));
        assertEquals(0, alpha(view.imageBitmap, 170, 150));
        // The disc covers about 5026 pixels, and the kept area must be within 10% of that, between
        // about 4523 and 5529.
        int disc = (int) (Math.PI * 40 * 40);
        assertTrue(opaque(view.imageBitmap) > disc * 0.9 && opaque(view.imageBitmap) < disc * 1.1);
        assertFalse(view.getFailure());
    }

    @Test
    public void autoCutUndoneToNothingIsNotApplied() throws Exception {
        EraserActivity activity = openDisc(false);
        EraserView view = tool(activity, 1);
        stroke(view, 80, 100, 120, 100);
        stroke(view, 100, 80, 100, 120);
        // Undoing the vertical stroke clears 100,85, which only that stroke covered, while 85,100
        // on the horizontal stroke stays shaded.
        click(activity, R.id.undo);
        assertEquals(0, alpha(view.maskBitmap, 100, 85));
        assertEquals(EraserView.SHADE_COLOR, view.maskBitmap.getPixel(85, 100));
        click(activity, R.id.undo);
        assertTrue(EraserView.isEmpty(view.maskBitmap));
        // With an empty mask, apply shows the error toast, keeps the panel open and leaves the
        // image opaque.
        click(activity, R.id.apply);
        assertEquals(activity.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.apply));
        assertEquals(0xFF, alpha(view.imageBitmap, 10, 10));
    }

    @Test
    public void cutterKeepsAGroundPatchAndRemovesPartOfTheDisc() throws Exception {
        EraserActivity activity = openDisc(false);
        autoCut(activity);
        EraserView view = tool(activity, 2);
        // The cutter starts from the auto cut's mask.
        assertEquals(EraserView.SHADE_COLOR, view.maskBitmap.getPixel(100, 100));
        assertEquals(0, alpha(view.maskBitmap, 25, 20));
        // A stroke from 10 to 40 at y 20 adds that ground patch to the mask, while 170,170,
        // outside both, stays clear.
        stroke(view, 10, 20, 40, 20);
        assertEquals(EraserView.SHADE_COLOR, view.maskBitmap.getPixel(25, 20));
        assertEquals(0, alpha(view.maskBitmap, 170, 170));
        click(activity, R.id.restore);
        // A restore stroke across the centre removes the centre from the mask.
        stroke(view, 90, 90, 110, 110);
        assertEquals(0, alpha(view.maskBitmap, 100, 100));
        // The layers button switches invertMask on, and applying turns it off again.
        click(activity, R.id.layersButton);
        assertTrue(view.invertMask);
        click(activity, R.id.apply);
        assertFalse(view.invertMask);
        assertNotNull(activity.findViewById(R.id.list));
        // The applied image keeps the ground patch and drops both the centre taken out by restore
        // and the unmarked corner.
        assertEquals(GROUND, view.imageBitmap.getPixel(25, 20));
        assertEquals(0, alpha(view.imageBitmap, 100, 100));
        assertEquals(0, alpha(view.imageBitmap, 170, 170));
    }

    @Test
    public void cutterUndoRedoRendersTheCachedMasksAndMaskBrushEditsThem() throws Exception {
        EraserActivity activity = openDisc(false);
        EraserView view = cutterWithItsSecondStrokeUndone(activity);
        // The patch of the undone second stroke at 25,180 is clear while the first stroke's patch
        // at 25,20 stays shaded; redo brings the second one back.
        assertEquals(0, alpha(view.maskBitmap, 25, 180));
        assertEquals(EraserView.SHADE_COLOR, view.maskBitmap.getPixel(25, 20));
        click(activity, R.id.redo);
        assertEquals(EraserView.SHADE_COLOR, view.maskBitmap.getPixel(25, 180));
        // The mask brush clears the centre, and undo puts back the mask from before that stroke.
        click(activity, R.id.eraser_mask);
        stroke(view, 90, 100, 110, 100);
        assertEquals(0, alpha(view.maskBitmap, 100, 100));
        click(activity, R.id.undo);
        assertEquals(EraserView.SHADE_COLOR, view.maskBitmap.getPixel(100, 100));
    }

    @Test
    public void leavingTheCutterKeepsOnlyTheMaskShownLast() throws Exception {
        EraserActivity activity = openDisc(false);
        EraserView view = cutterWithItsSecondStrokeUndone(activity);
        click(activity, R.id.apply);
        // Only one cached mask is kept after apply, and reopening the cutter shows the state last
        // displayed, with the second stroke still undone.
        assertEquals(1, view.getMatCache().size());
        tool(activity, 2);
        assertEquals(EraserView.SHADE_COLOR, view.maskBitmap.getPixel(25, 20));
        assertEquals(0, alpha(view.maskBitmap, 25, 180));
    }

    @Test
    public void cutterUndoAfterSixteenStrokesShowsEachStrokesOwnMask() throws Exception {
        EraserActivity activity = openDisc(false);
        autoCut(activity);
        EraserView view = tool(activity, 2);
        // Fifteen identical strokes over the centre plus one at y 180 make sixteen strokes in all.
        for (int i = 0; i < 15; i++) {
            stroke(view, 90, 100, 110, 100);
        }
        stroke(view, 10, 180, 40, 180);
        assertEquals(EraserView.SHADE_COLOR, view.maskBitmap.getPixel(25, 180));
        // One undo shows the mask from the stroke before: 25,180 is clear and the centre is still
        // shaded.
        click(activity, R.id.undo);
        assertEquals(0, alpha(view.maskBitmap, 25, 180));
        assertEquals(EraserView.SHADE_COLOR, view.maskBitmap.getPixel(100, 100));
        // Back to the start of the session, whose mask the cache has dropped by now.
        for (int i = 0; i < 15; i++) {
            // Fifteen more undos, sixteen in all, return to the start of the session, where 25,180
            // was never marked.
            click(activity, R.id.undo);
        }
        assertEquals(0, EraserView.historyIndex);
        assertEquals(0, alpha(view.maskBitmap, 25, 180));
    }

    @Test
    public void cutterLeftAfterAFailureHidesTheLayersButton() throws Exception {
        EraserActivity activity = openDisc(false);
        // The cutter is chosen without an auto cut first; after cancel is confirmed, the layers
        // button must end up hidden.
        tool(activity, 2);
        click(activity, R.id.cancel);
        answer(activity, AlertDialog.BUTTON_POSITIVE);
        View layers = activity.findViewById(R.id.layersButton);
        Host.waitFor(() -> layers.getVisibility() == View.GONE);
    }

    @Test
    public void cutterWithNoCutOpensHelpAndDropsAFirstEraseStroke() throws Exception {
        EraserActivity activity = openDisc(false);
        showHelp(true);
        ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(2).performClick();
        // Idling the main looper runs the queued work, so the help screen's start is recorded.
        ShadowLooper.idleMainLooper();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // Help is started with a video_raw extra, and with no auto cut the view reports a failure.
        assertNotNull(help.getStringExtra("video_raw"));
        EraserView view = activity.findViewById(R.id.eraserView);
        assertTrue(view.getFailure());
        // A first restore stroke is dropped: history keeps only the start entry, the index stays 0
        // and the mask stays empty.
        click(activity, R.id.restore);
        stroke(view, 10, 20, 40, 20);
        assertEquals(1, view.history.size());
        assertEquals(0, EraserView.historyIndex);
        assertTrue(EraserView.isEmpty(view.maskBitmap));
        click(activity, R.id.erase);
        // An erase stroke over the disc is recorded; it shades the centre and clears the failure.
        stroke(view, 80, 100, 120, 100);
        assertEquals(EraserView.SHADE_COLOR, view.maskBitmap.getPixel(100, 100));
        assertFalse(view.getFailure());
    }

    /** Marks the disc photo's black mark in remove object and applies it. */
    EraserView removeMark(EraserActivity activity) {
        EraserView view = tool(activity, 3);
        // A stroke from 24 to 36 at y 30 covers the mark, which spans 27 to 33.
        stroke(view, 24, 30, 36, 30);
        click(activity, R.id.apply);
        return view;
    }

    /** The pixel is opaque and within 16 per channel of the ground. */
    static void assertGround(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        assertEquals(0xFF, Color.alpha(c));
        // 40, 160 and 60 are the red, green and blue of GROUND, and each channel must be within 15
        // of them.
        assertTrue(Math.abs(Color.red(c) - 40) < 16 && Math.abs(Color.green(c) - 160) < 16 && Math.abs(Color.blue(c) - 60) < 16);
    }

    @Test
    public void removeObjectFillsTheMarkWithGround() throws Exception {
        EraserActivity activity = openDisc(true);
        EraserView view = removeMark(activity);
        assertNotNull(activity.findViewById(R.id.list));
        // Points inside the mark, including ones near its corners, must now look like ground, and
        // the disc centre is untouched.
        for (int[] p : new int[][]{{30, 30}, {27, 27}, {33, 32}}) {
            assertGround(view.imageBitmap, p[0], p[1]);
        }
        assertEquals(DISC, view.imageBitmap.getPixel(100, 100));
    }

    @Test
    public void whatRemoveObjectRemovedStaysRemovedUnderTheCutter() throws Exception {
        EraserActivity activity = openDisc(true);
        EraserView view = removeMark(activity);
        autoCut(activity);
        tool(activity, 2);
        // The cutter keeps a patch along y 30 through the removed mark; after apply that spot must
        // still be ground, not black.
        stroke(view, 10, 30, 50, 30);
        click(activity, R.id.apply);
        assertGround(view.imageBitmap, 30, 30);
    }

    @Test
    public void helpTickedOffOnItsScreenNoLongerOpensByItself() throws Exception {
        EraserActivity activity = openDisc(false);
        showHelp(true);
        tool(activity, 2);
        Intent help = shadowOf(activity).getNextStartedActivity();
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // Ticking dont_show on the help screen saves the setting, so a fresh eraser started from
        // the same intent starts no activity when the cutter is chosen.
        screen.findViewById(R.id.dont_show).performClick();
        EraserActivity again = Robolectric.buildActivity(EraserActivity.class, activity.getIntent()).setup().get();
        Host.waitFor(() -> again.findViewById(R.id.list) != null);
        tool(again, 2);
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
