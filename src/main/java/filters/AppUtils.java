package filters;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import b.b.k.j;

import app.image.editing.layers.LayerView;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.editor.ZoomLayout;
import com.brisatix.backgroundchanger.gallery.GalleryActivity;

import d.a.a.a.a.i.e;
import d.a.a.a.a.i.g;
import d.a.a.a.a.i.i;
import d.a.a.a.a.i.n;
import d.a.a.a.a.i.o;
import d.a.a.a.a.i.q;
import d.a.a.a.a.i.r;
import d.a.a.a.a.i.s;
import d.a.a.a.a.i.t;

import java.io.File;
import java.util.ArrayList;

public class AppUtils {

    /**
     * Maps a row position to a newly built filter. 0 and any value outside 1..20 return a plain e.
     * Objects are never reused between calls.
     */
    public static e createFilter(int filterType) {
        switch (filterType) {
            case 1: {
                r curveFilter = new r();
                curveFilter.m = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.18039216f, 0.15686275f),
                        new PointF(0.37254903f, 0.4117647f),
                        new PointF(0.78431374f, 0.8039216f),
                        new PointF(1.0f, 1.0f)
                };
                // Each curve array is converted by l and then q() is called. The pairs stay m→q,
                // n→r, o→s and p→t. Every curve runs from (0,0) to (1,1) in a 0..1 range.
                curveFilter.q = curveFilter.l(curveFilter.m);
                curveFilter.q();

                curveFilter.n = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.24705882f, 0.18039216f),
                        new PointF(0.74509805f, 0.8235294f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.r = curveFilter.l(curveFilter.n);
                curveFilter.q();

                curveFilter.o = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.27450982f, 0.23529412f),
                        new PointF(0.74509805f, 0.8039216f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.s = curveFilter.l(curveFilter.o);
                curveFilter.q();

                curveFilter.p = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.23529412f, 0.27450982f),
                        new PointF(0.74509805f, 0.6666667f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.t = curveFilter.l(curveFilter.p);
                curveFilter.q();

                // vignette centred in the image
                s vignetteEffect = new s();
                // The centre is given in 0..1 coordinates of the image, so (0.5, 0.5) is the
                // middle at any size.
                PointF center = vignetteEffect.l = new PointF(0.5f, 0.5f);
                int centerLocation = vignetteEffect.k;
                // The centre is handed over together with k, read just above from the same object.
                vignetteEffect.i(new g(vignetteEffect, center, centerLocation));
                vignetteEffect.n(0.5f);
                vignetteEffect.m(0.75f);

                // Order matters: the curves are applied first and the vignette then darkens their
                // output.
                ArrayList<e> filters = new ArrayList<>();
                filters.add(curveFilter);
                filters.add(vignetteEffect);

                return new i(filters);
            }

            // Same structure as case 1, built from two-decimal points.
            case 2: {
                r curveFilter = new r();
                curveFilter.m = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.18f, 0.15f),
                        new PointF(0.37f, 0.41f),
                        new PointF(0.78f, 0.8f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.q = curveFilter.l(curveFilter.m);
                curveFilter.q();

                curveFilter.n = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.23f, 0.27f),
                        new PointF(0.74f, 0.66f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.r = curveFilter.l(curveFilter.n);
                curveFilter.q();

                curveFilter.o = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.27f, 0.23f),
                        new PointF(0.74f, 0.8f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.s = curveFilter.l(curveFilter.o);
                curveFilter.q();

                curveFilter.p = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.24f, 0.18f),
                        new PointF(0.74f, 0.82f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.t = curveFilter.l(curveFilter.p);
                curveFilter.q();

                s vignetteEffect = new s();
                PointF center = vignetteEffect.l = new PointF(0.5f, 0.5f);
                int centerLocation = vignetteEffect.k;
                vignetteEffect.i(new g(vignetteEffect, center, centerLocation));
                vignetteEffect.n(0.5f);
                vignetteEffect.m(0.75f);

                ArrayList<e> filters = new ArrayList<>();
                filters.add(curveFilter);
                filters.add(vignetteEffect);

                return new i(filters);
            }

            // Same curve-then-vignette order as cases 1 and 2. Only the list is created earlier.
            case 3: {
                ArrayList<e> filters = new ArrayList<>();
                r curveFilter = new r();
                curveFilter.m = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.05f, 0.09f),
                        new PointF(0.12f, 0.21f),
                        new PointF(0.2f, 0.3f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.q = curveFilter.l(curveFilter.m);
                curveFilter.q();

                curveFilter.n = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.38f, 0.7f),
                        new PointF(0.74f, 0.66f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.r = curveFilter.l(curveFilter.n);
                curveFilter.q();

                curveFilter.o = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.2f, 0.23f),
                        new PointF(0.74f, 0.8f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.s = curveFilter.l(curveFilter.o);
                curveFilter.q();

                curveFilter.p = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.6f, 0.7f),
                        new PointF(0.72f, 0.82f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.t = curveFilter.l(curveFilter.p);
                curveFilter.q();

                s vignetteEffect = new s();
                PointF center = vignetteEffect.l = new PointF(0.5f, 0.5f);
                int centerLocation = vignetteEffect.k;
                vignetteEffect.i(new g(vignetteEffect, center, centerLocation));
                vignetteEffect.n(0.5f);
                vignetteEffect.m(0.75f);

                filters.add(curveFilter);
                filters.add(vignetteEffect);

                return new i(filters);
            }

            // Two-step group built with fixed strengths. The order in the list is the order of
            // application.
            case 4: {
                ArrayList<e> filters = new ArrayList<>();
                filters.add(new d.a.a.a.a.i.d(0.7f));
                filters.add(new n(0.5f));
                return new i(filters);
            }

            // t takes two values, here 6300 and 0, and is followed by n at 1.4.
            case 5: {
                ArrayList<e> filters = new ArrayList<>();
                filters.add(new t(6300f, 0f));
                filters.add(new n(1.4f));
                return new i(filters);
            }

            // Three steps, applied in list order.
            case 6: {
                ArrayList<e> filters = new ArrayList<>();
                filters.add(new t(4600f, 10f));
                filters.add(new d.a.a.a.a.i.c(1.4f));
                filters.add(new d.a.a.a.a.i.d(0.4f));
                return new i(filters);
            }

            // The second t argument can be negative, as in -40 here.
            case 7: {
                ArrayList<e> filters = new ArrayList<>();
                filters.add(new t(4700f, -40f));
                filters.add(new d.a.a.a.a.i.c(1.2f));
                filters.add(new n(1.3f));
                return new i(filters);
            }

            case 8: {
                r curveFilter = new r();
                curveFilter.m = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.24039216f, 0.15686275f),
                        new PointF(0.37254903f, 0.4117647f),
                        new PointF(0.78431374f, 0.8039216f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.q = curveFilter.l(curveFilter.m);
                curveFilter.q();

                curveFilter.n = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.13529412f, 0.17450982f),
                        new PointF(0.74509805f, 0.6666667f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.r = curveFilter.l(curveFilter.n);
                curveFilter.q();

                curveFilter.o = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.35450983f, 0.23529412f),
                        new PointF(0.74509805f, 0.8039216f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.s = curveFilter.l(curveFilter.o);
                curveFilter.q();

                curveFilter.p = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.22705881f, 0.18039216f),
                        new PointF(0.74509805f, 0.8235294f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.t = curveFilter.l(curveFilter.p);
                curveFilter.q();

                // Cases 8 to 15 return a single curve filter with no group wrapped around it. Any
                // curve array left unset keeps the value r gives it by default.
                return curveFilter;
            }

            case 9: {
                r curveFilter = new r();
                curveFilter.m = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.22f, 0.16f),
                        new PointF(0.37f, 0.43f),
                        new PointF(0.64f, 0.8f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.q = curveFilter.l(curveFilter.m);
                curveFilter.q();

                return curveFilter;
            }

            case 10: {
                r curveFilter = new r();
                curveFilter.m = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.92f, 1.0f),
                        new PointF(0.7f, 0.83f),
                        new PointF(0.84f, 0.9f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.q = curveFilter.l(curveFilter.m);
                curveFilter.q();

                return curveFilter;
            }

            case 11: {
                r curveFilter = new r();
                curveFilter.m = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.22f, 0.3f),
                        new PointF(0.7f, 0.83f),
                        new PointF(0.84f, 0.9f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.q = curveFilter.l(curveFilter.m);
                curveFilter.q();

                curveFilter.n = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.24f, 0.28f),
                        new PointF(0.74f, 0.61f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.r = curveFilter.l(curveFilter.n);
                curveFilter.q();

                curveFilter.p = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.29f, 0.35f),
                        new PointF(0.73f, 0.84f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.t = curveFilter.l(curveFilter.p);
                curveFilter.q();

                return curveFilter;
            }

            case 12: {
                r curveFilter = new r();
                curveFilter.m = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.64f, 0.68f),
                        new PointF(0.17f, 0.23f),
                        new PointF(0.42f, 0.36f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.q = curveFilter.l(curveFilter.m);
                curveFilter.q();

                return curveFilter;
            }

            case 13: {
                r curveFilter = new r();
                curveFilter.m = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.75f, 0.8f),
                        new PointF(0.32f, 0.23f),
                        new PointF(0.42f, 0.43f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.q = curveFilter.l(curveFilter.m);
                curveFilter.q();

                return curveFilter;
            }

            case 14: {
                r curveFilter = new r();
                curveFilter.m = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.15f, 0.26f),
                        new PointF(0.4f, 0.43f),
                        new PointF(0.54f, 0.6f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.q = curveFilter.l(curveFilter.m);
                curveFilter.q();

                curveFilter.o = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.25f, 0.32f),
                        new PointF(0.74f, 0.79f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.s = curveFilter.l(curveFilter.o);
                curveFilter.q();

                return curveFilter;
            }

            case 15: {
                r curveFilter = new r();
                curveFilter.m = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.15f, 0.26f),
                        new PointF(0.4f, 0.43f),
                        new PointF(0.54f, 0.6f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.q = curveFilter.l(curveFilter.m);
                curveFilter.q();

                curveFilter.n = new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.25f, 0.32f),
                        new PointF(0.74f, 0.79f),
                        new PointF(1.0f, 1.0f)
                };
                curveFilter.r = curveFilter.l(curveFilter.n);
                curveFilter.q();

                return curveFilter;
            }

            // Cases 16 to 18 all end with n at 0.0, alone or after one other step.
            case 16:
                return new n(0.0f);

            case 17: {
                ArrayList<e> filters = new ArrayList<>();
                filters.add(new d.a.a.a.a.i.c(1.4f));
                filters.add(new n(0.0f));
                return new i(filters);
            }

            case 18: {
                ArrayList<e> filters = new ArrayList<>();
                filters.add(new d.a.a.a.a.i.b(0.25f));
                filters.add(new n(0.0f));
                return new i(filters);
            }

            // Filters built with no parameters.
            case 19:
                return new q();

            case 20:
                return new o();

            // The fallback covers position 0 and any index with no matching case.
            default:
                return new e();
        }
    }

    /**
     * Creates only the last path element, not missing parents. It logs only when mkdir reports
     * success, so an existing directory or a failed create passes silently.
     */
    public static void createDirectory(File file, String filename) {
        boolean dir = false;
        if (!file.exists()) {
            dir = file.mkdir();
        }
        if (dir) {
            Log.v("Downloader", "Creating " + filename + " Directory Successfully");
        }
    }

    // the topmost child of the zoom layout
    public static LayerView getAdjustmentLayer(b.m.d.e activity) {
        // The layer is found by its place in the view tree, not by id. The topmost child must stay
        // the LayerView.
        ZoomLayout layout = activity.findViewById(R.id.zLayout);
        // With an empty layout the index is -1, and getChildAt returns null for it.
        return (LayerView) layout.getChildAt(layout.getChildCount() - 1);
    }

    public static boolean isExternalStorageMounted() {
        // matches takes a regex. The constant has no regex metacharacters, so this acts as an
        // equality test.
        return Environment.getExternalStorageState().matches(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the GL shader name, or 0 when compilation fails. GL never hands out 0 as a shader
     * name, so callers can test for it.
     */
    public static int loadShader(String shadercode, int type) {
        int[] compiled = new int[1];
        int index = GLES20.glCreateShader(type);
        GLES20.glShaderSource(index, shadercode);
        GLES20.glCompileShader(index);
        GLES20.glGetShaderiv(index, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // The info log is read before returning so the compiler message reaches logcat.
        if (compiled[0] == 0) {
            Log.d("Load Shader Failed", "Compilation\n" + GLES20.glGetShaderInfoLog(index));
            return 0;
        }
        return index;
    }

    /**
     * File.delete removes a directory only when it is empty. Otherwise nothing is logged and the
     * directory stays.
     */
    public static void deleteDirectory(File file, String filename) {
        if (file.exists() && file.delete()) {
            Log.v("Downloader", "Deleting " + filename + " Directory Successfully");
        }
    }

    /**
     * Asks the media scanner to index the file so it shows up in other gallery apps.
     */
    public static void scanFile(Context context, File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * From R on, read permission is checked. From M up to Q, write permission is checked. Below M
     * no runtime check is made. When a permission is missing the gallery is not opened; the
     * request result comes back under the same requestCode.
     */
    public static void openGallery(j context, int requestCode) {
        Intent i = new Intent(context, GalleryActivity.class);
        i.putExtra("key_goto", requestCode);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                context.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
            } else {
                context.startActivity(i);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                context.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } else {
                context.startActivity(i);
            }
        } else {
            context.startActivity(i);
        }
    }

    /**
     * Wraps the drawable before tinting, and the caller must use the returned object rather than
     * the argument.
     */
    public static Drawable tintDrawable(Drawable d, int color) {
        Drawable drawable = a.a.b.a.a.N0(d);
        a.a.b.a.a.E0(drawable, color);
        return drawable;
    }

}
