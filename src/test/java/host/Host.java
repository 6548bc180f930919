package host;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the phone and the network give the app in tests and in the start command. */
public final class Host {
    /** One storage root for the whole run, as on a phone (FileProvider keeps its roots once read). */
    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "storage-" + System.nanoTime());

    private Host() {
    }

    /** Registers the media store stand-in over folder, mounts storage and grants it as a user would. */
    public static void device(File folder) {
        // A static field, so the last call sets the folder for every later query in the run.
        MediaStoreProvider.folder = folder;
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
    }

    /** Runs the main looper until condition holds, for background loaders and image loads. */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds of wall time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Advances the main looper by 20 ms so posted callbacks run, then sleeps 20 ms of real
            // time so background threads can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Writes a PNG of width x height filled with color, its left half with left. */
    public static File png(File file, int width, int height, int left, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The left half is x below width / 2, e.g. columns 0 to 14 of a 30-wide image.
        for (int x = 0; x < width / 2; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, left);
            }
        }
        // Creates folders such as Camera/ or Framely/Works the first time a file is written there.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static File png(File file, int width, int height, int color) throws IOException {
        // Passing color for both halves fills the whole image with one colour.
        return png(file, width, height, color, color);
    }

}
