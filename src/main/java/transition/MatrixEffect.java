/*
 * Draws one layer through a matrix rebuilt from identity on each apply. It composes translation,
 * rotation and two scale steps in that order, and each step runs only when its own public fields
 * enable it.
 */
package transition;

import android.opengl.Matrix;
import app.render2.VideoRenderer;

public final class MatrixEffect implements Effect {

    public final float[] matrix = new float[16];

    public boolean hasTranslate = false;
    public float translateX = 0f;
    public float translateY = 0f;
    public float translateZ = 0f;

    public int[] scaleRanges = null;
    public boolean hasScale = false;

    public float rotateAngle = 0f;
    public float rotateX = 0f;
    public float rotateY = 0f;
    public float rotateZ = 0f;

    public float[] scaleFactors = null;


    @Override
    public void apply(VideoRenderer renderer, int layerIndex, float progress) {
        float[] matrix = this.matrix;
        Matrix.setIdentityM(matrix, 0);

        if (hasTranslate) {
            // The offset grows linearly with progress and is doubled: translateX 1 at progress 0.5
            // moves by 1.
            Matrix.translateM(matrix, 0, 2 * translateX * progress, 2 * translateY * progress, 2 * translateZ * progress);
        }

        if (rotateAngle != 0) {
            Matrix.rotateM(this.matrix, 0, rotateAngle * progress, rotateX, rotateY, rotateZ);
        }

        if (hasScale) {
            // Each axis scales by a slope and intercept pair: {-1, 1, -1, 1, 0, 1} gives 1 at
            // progress 0 and 0 at progress 1 in x and y.
            Matrix.scaleM(matrix, 0, scaleRanges[0] * progress + scaleRanges[1], scaleRanges[2] * progress + scaleRanges[3], scaleRanges[4] * progress + scaleRanges[5]);
        }

        if (scaleFactors != null) {
            Matrix.scaleM(matrix, 0, scaleFactors[0], scaleFactors[1], 1f);
        }

        renderer.drawFrame(layerIndex, matrix);
    }

}
