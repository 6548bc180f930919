// Stand-in for GPUImage for Android 2.x (GPUImageGammaFilter): no shader runs on this host (no OpenGL ES 2.0);
// it only keeps the values it is given.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageGammaFilter extends GPUImageFilter {

    private float gamma;

    public GPUImageGammaFilter(float gamma) {
        this.gamma = gamma;
    }

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }
}
