package graphics;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * A program kept in TextureCache, built there from its (vertex, fragment) raw ids. A two-layer
 * program draws the upper layer from texture unit 0 and the lower one from unit 1.
 */
public abstract class CachedTexture extends ShaderProgram {
    public static final float[] FULL_RANGE = {1, 1};

    protected CachedTexture(Context context, int vertexRawId, int fragmentRawId, boolean twoLayers) {
        super(context, vertexRawId, fragmentRawId, twoLayers);
    }

    /** Ranges are each layer's {scaleX, scaleY} in the frame, null for a full frame. */
    public final void setSources(float[] rangeUpper, float[] rangeLower, float[] texMatUpper, float[] texMatLower, int texUpper, int texLower) {
        float[] upper = rangeUpper != null ? rangeUpper : FULL_RANGE;
        float[] lower = rangeLower != null ? rangeLower : FULL_RANGE;
        GLES20.glUniform2f(rangeHandle, upper[0], upper[1]);
        GLES20.glUniform2f(range2Handle, lower[0], lower[1]);
        GLES20.glUniformMatrix4fv(textureMatrixHandle, 1, false, texMatUpper, 0);
        GLES20.glUniformMatrix4fv(textureMatrix2Handle, 1, false, texMatLower, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texUpper);
        GLES20.glUniform1i(samplerHandle, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texLower);
        GLES20.glUniform1i(sampler2Handle, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
}
