/*
 * Drives the path from the home screen through the template preview and the cropper into the
 * editor, and checks that a three-part template pack is stacked with the user's cut-out. The pack
 * is served from a temporary folder by ContentServer and stored in App.selectedTemplate, and the
 * cut-out is handed to the cropper through App.croppedBitmap. The test then samples three points,
 * where the background, the cut-out and the sticker each show, and expects the same colours both
 * on screen and in the saved file.
 */
package com.brisatix.backgroundchanger.editor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.app.App;
import com.brisatix.backgroundchanger.app.MainActivity;
import com.brisatix.backgroundchanger.app.PreviewItemActivity;
import com.brisatix.backgroundchanger.cropper.CropperActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import host.ContentServer;
import host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A template pack (background, person, sticker) laid out in the editor with the user's cut-out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class TemplateEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void templatePartsAreLaidOutWithTheCutOutAndSaved() throws Exception {
        // A temporary folder holds the files served as remote content; the template sits under
        // templates/City/Night with a preview and three numbered parts.
        File data = tmp.newFolder("data");
        File template = new File(data, "templates/City/Night");
        Host.png(new File(template, "preview.png"), 40, 40, Color.GRAY);
        Host.png(new File(template, "0_background.png"), 240, 160, Color.CYAN);
        // The middle part is an empty file with no image, yet the pack is still expected to count
        // three items, while the editor later shows two image layers, the cut-out and the sticker.
        new File(template, "1_person").createNewFile();
        Host.png(new File(template, "2_sticker.png"), 48, 48, Color.MAGENTA);
        ContentServer server = ContentServer.start(data);
        Host.device(tmp.newFolder("media"));

        // home -> the template -> "use": the pack is downloaded into App.selectedTemplate
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = main.findViewById(R.id.collections);
        // Waits until the first collection row has laid out at least one image, since clicking
        // earlier would find no child to click.
        Host.waitFor(() -> rows.getChildCount() > 0
                && ((RecyclerView) rows.getChildAt(0).findViewById(R.id.images)).getChildCount() > 0);
        ((RecyclerView) rows.getChildAt(0).findViewById(R.id.images)).getChildAt(0).findViewById(R.id.image).performClick();
        PreviewItemActivity preview = Robolectric.buildActivity(PreviewItemActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Host.waitFor(() -> preview.useButton.isEnabled());
        preview.useButton.performClick();
        // Only peeks, so the started intent is still there to be taken on the next line.
        Host.waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
        // taken, so that the editor's save below waits for its own preview, not this picker
        assertEquals(12, shadowOf(preview).getNextStartedActivity().getIntExtra("key_goto", 0));
        // The pack is already in App.selectedTemplate at this point, so the server is stopped
        // before the editor steps.
        server.stop();
        App app = (App) preview.getApplication();
        assertEquals(3, app.selectedTemplate.items.size());

        // the picker and the eraser leave the cut-out of a red disc; the cropper goes on with key_goto 12
        Bitmap cutOut = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // A disc of radius 50 centred in a 120 x 120 bitmap, so the bitmap's corners stay
        // transparent.
        new Canvas(cutOut).drawCircle(60, 60, 50, paint);
        app.croppedBitmap = cutOut;
        CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class,
                new Intent().putExtra("key_goto", 12)).setup().get();
        Host.waitFor(() -> cropper.findViewById(R.id.next) != null);
        cropper.findViewById(R.id.next).performClick();
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class,
                shadowOf(cropper).getNextStartedActivity()).setup().get();
        Editor editor = activity.processingView;
        // The editor is expected to settle with two image layers above its background: the cut-out
        // first, then the sticker.
        Host.waitFor(() -> editor.imageLayers.size() == 2);
        Host.waitFor(() -> true);

        // background, then the disc, then the sticker on top
        assertEquals(240, editor.getBackgroundBitmap().getWidth());
        // The same instance, not a copy: the bitmap set on App is used as the layer's bitmap.
        assertSame(cutOut, editor.imageLayers.get(0).bitmap);
        // Child order in pLayout is drawing order, so the cut-out view must sit below the sticker
        // view.
        assertTrue(activity.pLayout.indexOfChild(editor.imageLayers.get(0)) < activity.pLayout.indexOfChild(editor.imageLayers.get(1)));
        // Renders the whole layout off screen at the editor's size, to read back what the user
        // would see.
        Bitmap screen = Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888);
        activity.pLayout.draw(new Canvas(screen));
        // The image matrix maps background pixels to editor coordinates and is used below to find
        // each sample point on screen.
        Matrix toScreen = editor.getImageMatrix();
        // Points are given in background pixels, each paired with its expected colour: 24,24 lies
        // inside the 48 px sticker, 120,80 is the middle of the 240 x 160 background where the
        // disc is expected, and 230,10 is a corner that only the background covers.
        float[][] places = {{24, 24}, {120, 80}, {230, 10}};
        int[] colors = {Color.MAGENTA, Color.RED, Color.CYAN};
        activity.findViewById(R.id.next).performClick();
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The intent started by the save carries the saved file's path in key_goto, and that file
        // is decoded here.
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(activity).getNextStartedActivity().getStringExtra("key_goto"));
        for (int i = 0; i < places.length; i++) {
            // Cloned because mapPoints writes the mapped values back into the array, and the
            // original background coordinates are still needed for the saved image.
            float[] p = places[i].clone();
            toScreen.mapPoints(p);
            assertEquals(colors[i], screen.getPixel((int) p[0], (int) p[1]));
            // The saved file is read at the unmapped coordinates, so it is expected to be in the
            // background's own pixel space.
            assertEquals(colors[i], saved.getPixel((int) places[i][0], (int) places[i][1]));
        }
    }
}
