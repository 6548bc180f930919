// Stand-in for GPUImage for Android 2.x (jp.co.cyberagent.android.gpuimage.GLTextureView): a plain
// TextureView; without OpenGL ES 2.0 on this host nothing is drawn into it.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.view.TextureView;

public class GLTextureView extends TextureView {

    public GLTextureView(Context context) {
        super(context);
    }
}
