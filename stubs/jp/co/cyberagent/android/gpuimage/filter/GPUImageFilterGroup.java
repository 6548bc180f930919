// Stand-in for GPUImage for Android 2.x (GPUImageFilterGroup): no shader runs on this host (no OpenGL ES 2.0);
// it only keeps the values it is given.
package jp.co.cyberagent.android.gpuimage.filter;

import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }
}
