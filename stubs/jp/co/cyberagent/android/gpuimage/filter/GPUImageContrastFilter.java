// Stand-in for GPUImage for Android 2.x (GPUImageContrastFilter): no shader runs on this host (no OpenGL ES 2.0);
// it only keeps the values it is given.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageContrastFilter extends GPUImageFilter {

    private float contrast;

    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }
}
