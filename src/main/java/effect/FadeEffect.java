package effect;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.render2.VideoRenderer;
import transition.Effect;

/**
 * Draws a layer in place, at its own aspect scale, blended at opacity 1 - progress: the from
 * side (given 1 - progress) fades in, a to side fades out.
 */
public final class FadeEffect implements Effect {
    public final float[] matrix = new float[16];

    @Override
    public void apply(VideoRenderer renderer, int layerIndex, float progress) {
        Matrix.setIdentityM(matrix, 0);
        float[] range = renderer.scaleFactors[layerIndex];
        if (range != null)
            Matrix.scaleM(matrix, 0, range[0], range[1], 1);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendColor(0, 0, 0, 1 - progress);
        GLES20.glBlendFunc(GLES20.GL_CONSTANT_ALPHA, GLES20.GL_ONE_MINUS_CONSTANT_ALPHA);
        renderer.drawFrame(layerIndex, matrix);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
