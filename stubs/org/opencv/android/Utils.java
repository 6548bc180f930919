/* Stand-in for OpenCV's Android-only org.opencv.android.Utils (not in the desktop OpenCV jar): copies
 * pixels between an ARGB_8888 Bitmap and an 8-bit Mat through Bitmap.getPixels/setPixels and
 * Mat.get/put. Mats hold RGBA bytes in that order, as on Android. */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Fills mat (re-created as CV_8UC4, rows = height, cols = width) with the bitmap's RGBA bytes. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        // getPixels gives unpremultiplied colour, while OpenCV's Utils by default copies the
        // bitmap's premultiplied bytes, so translucent pixels differ.
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            data[i * 4] = (byte) (color >> 16);
            data[i * 4 + 1] = (byte) (color >> 8);
            data[i * 4 + 2] = (byte) color;
            data[i * 4 + 3] = (byte) (color >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    /**
     * Writes an 8-bit mat of the bitmap's size into the bitmap: CV_8UC1 as grey, CV_8UC3 as RGB
     * (both opaque), CV_8UC4 as RGBA.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int channels = mat.channels();
        if (mat.cols() != width || mat.rows() != height) {
            throw new IllegalArgumentException("Mat " + mat.cols() + "x" + mat.rows()
                    + " does not match the bitmap " + width + "x" + height);
        }
        if (CvType.depth(mat.type()) != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)) {
            throw new IllegalArgumentException("Mat type " + CvType.typeToString(mat.type()) + " is not 8UC1, 8UC3 or 8UC4");
        }
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int offset = i * channels;
            int r = data[offset] & 0xFF;
            int g = channels == 1 ? r : data[offset + 1] & 0xFF;
            int b = channels == 1 ? r : data[offset + 2] & 0xFF;
            int a = channels == 4 ? data[offset + 3] & 0xFF : 0xFF;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
