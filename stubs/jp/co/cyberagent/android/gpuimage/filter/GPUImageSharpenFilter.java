// Stand-in for GPUImage for Android 2.x (GPUImageSharpenFilter): no shader runs on this host (no OpenGL ES 2.0);
// it only keeps the values it is given.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageSharpenFilter extends GPUImageFilter {

    private float sharpness;

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }
}
