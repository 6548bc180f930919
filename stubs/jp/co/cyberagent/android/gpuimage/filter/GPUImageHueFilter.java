// Stand-in for GPUImage for Android 2.x (GPUImageHueFilter): no shader runs on this host (no OpenGL ES 2.0);
// it only keeps the values it is given.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageHueFilter extends GPUImageFilter {

    private float hue;

    public void setHue(float hue) {
        this.hue = hue;
    }
}
