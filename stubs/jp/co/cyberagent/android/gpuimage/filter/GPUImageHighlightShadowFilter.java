// Stand-in for GPUImage for Android 2.x (GPUImageHighlightShadowFilter): no shader runs on this host (no OpenGL ES 2.0);
// it only keeps the values it is given.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageHighlightShadowFilter extends GPUImageFilter {

    private float shadows;

    public void setShadows(float shadows) {
        this.shadows = shadows;
    }
}
