// Stand-in for GPUImage for Android 2.x (GPUImageSketchFilter): no shader runs on this host (no OpenGL ES 2.0).
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageSketchFilter extends GPUImageFilter {
}
