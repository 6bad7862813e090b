package shader;

import android.content.Context;
import android.opengl.GLES20;

import graphics.CachedTexture;

/** Mixes the lower layer into the upper one by uProgress (0 lower only, 1 upper only). */
public final class DissolveProgram extends CachedTexture {
    public final int progressHandle;

    public DissolveProgram(Context context, int vertexRawId, int fragmentRawId) {
        super(context, vertexRawId, fragmentRawId, true);
        progressHandle = GLES20.glGetUniformLocation(programId, "uProgress");
    }
}
