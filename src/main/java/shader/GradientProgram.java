package shader;

import android.content.Context;
import android.opengl.GLES20;

import graphics.CachedTexture;

/** Mixes both layers by a per-vertex weight (aColor: 1 upper only, 0 lower only) across a band. */
public final class GradientProgram extends CachedTexture {
    public final int colorHandle;

    public GradientProgram(Context context, int vertexRawId, int fragmentRawId) {
        super(context, vertexRawId, fragmentRawId, true);
        colorHandle = GLES20.glGetAttribLocation(programId, "aColor");
    }
}
