package app.render.mesh;

import android.opengl.GLES20;

/** Triangle strip mesh with 2-, 1- and 2-component vertex attributes. */
public final class StripMesh extends VertexMesh {

  /**
   * Five floats per vertex; the three attributes start at float offsets 0, 2 and 3.
   */
  public static final int[] COMPONENTS = {2, 1, 2};

  public StripMesh() {
    super(COMPONENTS, GLES20.GL_TRIANGLE_STRIP);
  }
}
