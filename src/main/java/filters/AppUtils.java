/*
 * Static helpers shared by the editor screens. createFilter is the core: FilterAdapter calls it
 * with each row position to render previews, and FiltersFragment calls it again with the tapped
 * position to filter the editor's layer. Because of this, one number gives the same look in both
 * places, and the cases have to stay in step with the filter_names array the adapter counts. The
 * other methods stand alone. They create and delete a directory, look up the editor's top layer,
 * check storage state, compile a GL shader, ask the media scanner to index a file, open the
 * gallery browser behind a permission check, and tint a drawable.
 */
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import app.adjustment.BrushImageView;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.editor.ZoomLayout;
import com.brisatix.backgroundchanger.gallery.BrowserActivity;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

import java.io.File;
import java.util.ArrayList;

public class AppUtils {

    /**
     * Maps a row position to a newly built filter. 0 and any value outside 1..20 return a plain GPUImageFilter.
     * Objects are never reused between calls.
     */
    public static GPUImageFilter createFilter(int filterType) {
        // The case number is the adapter row index, so row 0 (the first name in filter_names) gets
        // the default, unfiltered branch.
        switch (filterType) {
            case 1: {
                GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
                // Five points set the composite curve. The middle ones lift mid-tones slightly:
                // input 0.3725 maps to 0.4118 and 0.7843 maps to 0.8039, while 0.1804 drops to
                // 0.1569.
                curveFilter.setRgbCompositeControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.18039216f, 0.15686275f),
                        new PointF(0.37254903f, 0.4117647f),
                        new PointF(0.78431374f, 0.8039216f),
                        new PointF(1.0f, 1.0f)
                });
                // Each point array goes to its channel's setter, which builds that channel's curve.
                // Every curve runs from (0,0) to (1,1) in a 0..1 range.
                curveFilter.setRedControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.24705882f, 0.18039216f),
                        new PointF(0.74509805f, 0.8235294f),
                        new PointF(1.0f, 1.0f)
                });

                curveFilter.setGreenControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.27450982f, 0.23529412f),
                        new PointF(0.74509805f, 0.8039216f),
                        new PointF(1.0f, 1.0f)
                });

                // Blue is raised in shadows (0.2353 to 0.2745) and cut in highlights (0.7451 to
                // 0.6667), the opposite of the red curve above.
                curveFilter.setBlueControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.23529412f, 0.27450982f),
                        new PointF(0.74509805f, 0.6666667f),
                        new PointF(1.0f, 1.0f)
                });

                // vignette centred in the image
                GPUImageVignetteFilter vignetteEffect = new GPUImageVignetteFilter();
                PointF center = new PointF(0.5f, 0.5f);
                vignetteEffect.setVignetteCenter(center);
                // In the vignette, darkening begins at a distance of 0.5 from the centre and
                // reaches full strength at 0.75, in texture coordinates where the centre is (0.5,
                // 0.5).
                vignetteEffect.setVignetteStart(0.5f);
                vignetteEffect.setVignetteEnd(0.75f);

                ArrayList<GPUImageFilter> filters = new ArrayList<>();
                filters.add(curveFilter);
                filters.add(vignetteEffect);

                // The group renders its filters in list order, so the vignette darkens the already
                // curve-adjusted image.
                return new GPUImageFilterGroup(filters);
            }

            // Case 2 has the same structure as case 1 with values rounded to two places, but the
            // red and blue arrays trade places: red here is case 1's blue and blue here is case
            // 1's red.
            case 2: {
                GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
                curveFilter.setRgbCompositeControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.18f, 0.15f),
                        new PointF(0.37f, 0.41f),
                        new PointF(0.78f, 0.8f),
                        new PointF(1.0f, 1.0f)
                });

                curveFilter.setRedControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.23f, 0.27f),
                        new PointF(0.74f, 0.66f),
                        new PointF(1.0f, 1.0f)
                });

                curveFilter.setGreenControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.27f, 0.23f),
                        new PointF(0.74f, 0.8f),
                        new PointF(1.0f, 1.0f)
                });

                curveFilter.setBlueControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.24f, 0.18f),
                        new PointF(0.74f, 0.82f),
                        new PointF(1.0f, 1.0f)
                });

                GPUImageVignetteFilter vignetteEffect = new GPUImageVignetteFilter();
                PointF center = new PointF(0.5f, 0.5f);
                vignetteEffect.setVignetteCenter(center);
                vignetteEffect.setVignetteStart(0.5f);
                vignetteEffect.setVignetteEnd(0.75f);

                ArrayList<GPUImageFilter> filters = new ArrayList<>();
                filters.add(curveFilter);
                filters.add(vignetteEffect);

                return new GPUImageFilterGroup(filters);
            }

            case 3: {
                ArrayList<GPUImageFilter> filters = new ArrayList<>();
                GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
                // The composite curve lifts shadows strongly, for example 0.12 to 0.21 and 0.2 to
                // 0.3, then runs straight to (1,1).
                curveFilter.setRgbCompositeControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.05f, 0.09f),
                        new PointF(0.12f, 0.21f),
                        new PointF(0.2f, 0.3f),
                        new PointF(1.0f, 1.0f)
                });

                curveFilter.setRedControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.38f, 0.7f),
                        new PointF(0.74f, 0.66f),
                        new PointF(1.0f, 1.0f)
                });

                curveFilter.setGreenControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.2f, 0.23f),
                        new PointF(0.74f, 0.8f),
                        new PointF(1.0f, 1.0f)
                });

                curveFilter.setBlueControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.6f, 0.7f),
                        new PointF(0.72f, 0.82f),
                        new PointF(1.0f, 1.0f)
                });

                GPUImageVignetteFilter vignetteEffect = new GPUImageVignetteFilter();
                PointF center = new PointF(0.5f, 0.5f);
                vignetteEffect.setVignetteCenter(center);
                vignetteEffect.setVignetteStart(0.5f);
                vignetteEffect.setVignetteEnd(0.75f);

                filters.add(curveFilter);
                filters.add(vignetteEffect);

                return new GPUImageFilterGroup(filters);
            }

            case 4: {
                ArrayList<GPUImageFilter> filters = new ArrayList<>();
                // Exposure scales each channel by 2 to the power of its value, so 0.7 multiplies
                // by about 1.62 before saturation 0.5 halves the colourfulness (1.0 leaves it
                // unchanged).
                filters.add(new GPUImageExposureFilter(0.7f));
                filters.add(new GPUImageSaturationFilter(0.5f));
                return new GPUImageFilterGroup(filters);
            }

            // White balance takes two values, here 6300 and 0, and is followed by saturation at 1.4.
            case 5: {
                ArrayList<GPUImageFilter> filters = new ArrayList<>();
                filters.add(new GPUImageWhiteBalanceFilter(6300f, 0f));
                // Saturation 1.4 pushes colour 40 percent past the unchanged level of 1.0.
                filters.add(new GPUImageSaturationFilter(1.4f));
                return new GPUImageFilterGroup(filters);
            }

            case 6: {
                ArrayList<GPUImageFilter> filters = new ArrayList<>();
                // The three steps run in list order: white balance, then contrast 1.4, then
                // exposure 0.4, which multiplies channels by about 1.32.
                filters.add(new GPUImageWhiteBalanceFilter(4600f, 10f));
                filters.add(new GPUImageContrastFilter(1.4f));
                filters.add(new GPUImageExposureFilter(0.4f));
                return new GPUImageFilterGroup(filters);
            }

            // The second white balance argument can be negative, as in -40 here.
            case 7: {
                ArrayList<GPUImageFilter> filters = new ArrayList<>();
                filters.add(new GPUImageWhiteBalanceFilter(4700f, -40f));
                filters.add(new GPUImageContrastFilter(1.2f));
                filters.add(new GPUImageSaturationFilter(1.3f));
                return new GPUImageFilterGroup(filters);
            }

            case 8: {
                GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
                // The composite curve matches case 1's except that the second point's x is 0.2404
                // instead of 0.1804, which darkens the low shadows a little more.
                curveFilter.setRgbCompositeControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.24039216f, 0.15686275f),
                        new PointF(0.37254903f, 0.4117647f),
                        new PointF(0.78431374f, 0.8039216f),
                        new PointF(1.0f, 1.0f)
                });

                curveFilter.setRedControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.13529412f, 0.17450982f),
                        new PointF(0.74509805f, 0.6666667f),
                        new PointF(1.0f, 1.0f)
                });

                curveFilter.setGreenControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.35450983f, 0.23529412f),
                        new PointF(0.74509805f, 0.8039216f),
                        new PointF(1.0f, 1.0f)
                });

                curveFilter.setBlueControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.22705881f, 0.18039216f),
                        new PointF(0.74509805f, 0.8235294f),
                        new PointF(1.0f, 1.0f)
                });

                // Cases 8 to 15 return a single curve filter with no group wrapped around it. Any
                // curve array left unset keeps the value the filter gives it by default.
                return curveFilter;
            }

            case 9: {
                GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
                // Only the composite curve is set, so all three channels get the same adjustment.
                curveFilter.setRgbCompositeControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.22f, 0.16f),
                        new PointF(0.37f, 0.43f),
                        new PointF(0.64f, 0.8f),
                        new PointF(1.0f, 1.0f)
                });

                return curveFilter;
            }

            case 10: {
                GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
                curveFilter.setRgbCompositeControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.92f, 1.0f),
                        new PointF(0.7f, 0.83f),
                        new PointF(0.84f, 0.9f),
                        new PointF(1.0f, 1.0f)
                });

                return curveFilter;
            }

            case 11: {
                GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
                curveFilter.setRgbCompositeControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.22f, 0.3f),
                        new PointF(0.7f, 0.83f),
                        new PointF(0.84f, 0.9f),
                        new PointF(1.0f, 1.0f)
                });

                // Red and blue curves are set here while green keeps the filter's default.
                curveFilter.setRedControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.24f, 0.28f),
                        new PointF(0.74f, 0.61f),
                        new PointF(1.0f, 1.0f)
                });

                curveFilter.setBlueControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.29f, 0.35f),
                        new PointF(0.73f, 0.84f),
                        new PointF(1.0f, 1.0f)
                });

                return curveFilter;
            }

            case 12: {
                GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
                curveFilter.setRgbCompositeControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.64f, 0.68f),
                        new PointF(0.17f, 0.23f),
                        new PointF(0.42f, 0.36f),
                        new PointF(1.0f, 1.0f)
                });

                return curveFilter;
            }

            case 13: {
                GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
                curveFilter.setRgbCompositeControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.75f, 0.8f),
                        new PointF(0.32f, 0.23f),
                        new PointF(0.42f, 0.43f),
                        new PointF(1.0f, 1.0f)
                });

                return curveFilter;
            }

            case 14: {
                GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
                curveFilter.setRgbCompositeControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.15f, 0.26f),
                        new PointF(0.4f, 0.43f),
                        new PointF(0.54f, 0.6f),
                        new PointF(1.0f, 1.0f)
                });

                // Green alone gets a channel curve on top of the composite.
                curveFilter.setGreenControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.25f, 0.32f),
                        new PointF(0.74f, 0.79f),
                        new PointF(1.0f, 1.0f)
                });

                return curveFilter;
            }

            case 15: {
                GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
                curveFilter.setRgbCompositeControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.15f, 0.26f),
                        new PointF(0.4f, 0.43f),
                        new PointF(0.54f, 0.6f),
                        new PointF(1.0f, 1.0f)
                });

                // Case 15 is case 14 with the same four-point array moved from the green channel
                // to red.
                curveFilter.setRedControlPoints(new PointF[]{
                        new PointF(0f, 0f),
                        new PointF(0.25f, 0.32f),
                        new PointF(0.74f, 0.79f),
                        new PointF(1.0f, 1.0f)
                });

                return curveFilter;
            }

            // Cases 16 to 18 all end with saturation at 0.0, alone or after one other step.
            case 16:
                // Saturation 0 removes all colour, which gives a greyscale image.
                return new GPUImageSaturationFilter(0.0f);

            case 17: {
                ArrayList<GPUImageFilter> filters = new ArrayList<>();
                // Contrast is raised before colour is removed, so the grey tones come out
                // stretched.
                filters.add(new GPUImageContrastFilter(1.4f));
                filters.add(new GPUImageSaturationFilter(0.0f));
                return new GPUImageFilterGroup(filters);
            }

            case 18: {
                ArrayList<GPUImageFilter> filters = new ArrayList<>();
                // Brightness adds its value to each channel, so a mid-grey 0.5 becomes 0.75 before
                // desaturation.
                filters.add(new GPUImageBrightnessFilter(0.25f));
                filters.add(new GPUImageSaturationFilter(0.0f));
                return new GPUImageFilterGroup(filters);
            }

            case 19:
                // The sketch and sepia filters use the library's default parameters.
                return new GPUImageSketchFilter();

            case 20:
                return new GPUImageSepiaToneFilter();

            default:
                // A plain GPUImageFilter draws its input unchanged, so this branch previews and
                // applies the original image.
                return new GPUImageFilter();
        }
    }

    /**
     * mkdir creates only the last path level and returns false if the parent is missing or the
     * directory already exists. The message is logged only when this call created it, and filename
     * is used only in that message.
     */
    public static void createDirectory(File file, String filename) {
        boolean created = false;
        if (!file.exists()) {
            created = file.mkdir();
        }
        if (created) {
            Log.v("Downloader", "Creating " + filename + " Directory Successfully");
        }
    }

    // the topmost child of the zoom layout
    public static BrushImageView getAdjustmentLayer(FragmentActivity activity) {
        // The layer is found by its place in the view tree, not by id. The topmost child must stay
        // the BrushImageView.
        ZoomLayout layout = activity.findViewById(R.id.zLayout);
        // With no children the index is -1. getChildAt then returns null, and the cast passes it
        // through to the caller.
        return (BrushImageView) layout.getChildAt(layout.getChildCount() - 1);
    }

    public static boolean isExternalStorageMounted() {
        // matches needs the whole state string to equal the pattern, so a read-only mount returns
        // false and only a writable one returns true.
        return Environment.getExternalStorageState().matches(Environment.MEDIA_MOUNTED);
    }

    /**
     * Compiles one shader of the given type, such as GLES20.GL_VERTEX_SHADER. It needs a current
     * GL context on the calling thread and returns 0 on compile failure, so callers must test for
     * 0 before attaching.
     */
    public static int loadShader(String shaderCode, int type) {
        int[] compiled = new int[1];
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            // The info log carries the compiler's error text, which is the only place the cause of
            // a failed compile shows up.
            Log.d("Load Shader Failed", "Compilation\n" + GLES20.glGetShaderInfoLog(shader));
            return 0;
        }
        return shader;
    }

    /**
     * File.delete removes only a file or an empty directory. A directory with contents stays, and
     * nothing is logged.
     */
    public static void deleteDirectory(File file, String filename) {
        if (file.exists() && file.delete()) {
            Log.v("Downloader", "Deleting " + filename + " Directory Successfully");
        }
    }

    /**
     * The broadcast asks the media scanner to index the file so it shows up in gallery apps.
     */
    public static void scanFile(Context context, File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * requestCode goes both into the browser intent and into the permission request. When
     * permission is missing, the browser is not started on this call, and the permission result
     * comes back to the activity with the same requestCode.
     */
    public static void openGallery(AppCompatActivity context, int requestCode) {
        Intent i = new Intent(context, BrowserActivity.class);
        i.putExtra("key_goto", requestCode);

        // On Android 11 and later only read access is requested; from 6 to 10 write access is
        // checked; below 6 permissions are granted at install, so the browser opens directly.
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

    public static Drawable tintDrawable(Drawable d, int color) {
        // The tint is set on the wrapped drawable, so callers must use the returned object rather
        // than the one they passed in.
        Drawable drawable = DrawableCompat.wrap(d);
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

}
