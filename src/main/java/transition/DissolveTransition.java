/*
 * Blends two layers in a single draw call with a dissolve shader. prepare fetches the program from
 * the renderer's cache once, and draw must come after it: draw binds that program, passes both
 * layers' frame matrices, textures and ranges, sets the progress uniform and draws the fixed mesh.
 */
package transition;

import android.opengl.GLES20;
import com.keenvision.player.R;
import app.render.mesh.TexturedMesh;
import app.render2.VideoRenderer;
import shader.DissolveProgram;

public final class DissolveTransition extends BaseTransition {

    public final TexturedMesh buffer;

    public DissolveProgram shader = null;
    public float[] startRange = new float[2];
    public float[] endRange = new float[2];


    public DissolveTransition() {
        this.values = new float[4];
        this.buffer = new TexturedMesh();
    }


    @Override
    public void setRange(boolean from, float[] range) {
        // A null range becomes {1, 1}; otherwise the caller's array itself is stored, not a copy,
        // so later changes to it show up in draw.
        if(range == null)
            range = new float[]{1, 1};
        if (from) {
            this.startRange = range;
        } else {
            this.endRange = range;
        }
    }


    @Override
    public void prepare(VideoRenderer renderer) {
        if (shader == null) {
            shader = (DissolveProgram) renderer.getCachedProgram(R.raw.dissolve_vertex_shader, R.raw.dissolve_fragment_shader, DissolveProgram.class.getName());
        }
    }


    @Override
    public void draw(VideoRenderer renderer, int upperLayerIndex, int lowerLayerIndex, float progress) {
        // Use the program object
        GLES20.glUseProgram(shader.programId);

        shader.setSources(startRange, endRange, renderer.frameMatrices[upperLayerIndex], renderer.frameMatrices[lowerLayerIndex], renderer.textureIds[upperLayerIndex], renderer.textureIds[lowerLayerIndex]);

        GLES20.glUniform1f(shader.progressHandle, progress);

        TexturedMesh mesh = buffer;
        mesh.bindAttributes(shader);
        GLES20.glDrawArrays(mesh.primitiveMode, 0, mesh.vertexCount);
    }

}
