// Stand-in for GPUImage for Android 2.x (jp.co.cyberagent.android.gpuimage.GPUImage): GPUImage needs
// OpenGL ES 2.0, which this host lacks, so this one renders nothing. It keeps the image, the filter and
// the view it was given; getBitmapWithFilterApplied returns an unchanged copy of the image.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImage {

    private GLTextureView glTextureView;
    private GPUImageFilter filter;
    private Bitmap currentBitmap;

    /**
     * Skips the library's check for OpenGL ES 2.0 support, which throws when it is missing.
     */
    public GPUImage(Context context) {
        this.filter = new GPUImageFilter();
    }

    public void setGLTextureView(GLTextureView view) {
        glTextureView = view;
        requestRender();
    }

    public void setImage(Bitmap bitmap) {
        currentBitmap = bitmap;
        requestRender();
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        requestRender();
    }

    /** Nothing is rendered: the view is only asked to redraw. */
    public void requestRender() {
        if (glTextureView != null) {
            glTextureView.invalidate();
        }
    }

    /** The image as it was given (a copy): no filter is applied. */
    public Bitmap getBitmapWithFilterApplied() {
        return currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
