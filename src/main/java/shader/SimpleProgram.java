/*
 * Links the given shader pair through CachedTexture, or the default pair for either raw id of 0.
 * setSource then loads the projection and texture matrices and binds an external OES texture for
 * one draw.
 */
package shader;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.keenvision.player.R;

import graphics.CachedTexture;

/** Draws one layer scaled by its range; raw ids of 0 take the default shader pair. */
public final class SimpleProgram extends CachedTexture {
    /**
     * Reused by each setSource call, so it holds only the latest range.
     */
    public final float[] matrix = new float[16];

    public SimpleProgram(Context context, int vertexRawId, int fragmentRawId) {
        super(context, vertexRawId != 0 ? vertexRawId : R.raw.default_vertex_shader,
                fragmentRawId != 0 ? fragmentRawId : R.raw.default_fragment_shader, false);
    }

    public void setSource(float[] range, float[] texMatrix, int textureId) {
        Matrix.setIdentityM(matrix, 0);
        // A null range leaves the identity, so the layer is drawn full size; a range of {0.5, 1}
        // halves it along x.
        if (range != null)
            Matrix.scaleM(matrix, 0, range[0], range[1], 1);
        GLES20.glUniformMatrix4fv(projectionHandle, 1, false, matrix, 0);
        GLES20.glUniformMatrix4fv(textureMatrixHandle, 1, false, texMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // The sampler reads unit 0, the unit made active above; uniforms go to the program
        // currently in use.
        GLES20.glUniform1i(samplerHandle, 0);
    }
}
