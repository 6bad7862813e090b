package app.render.mesh;

import android.opengl.GLES20;

import shader.AttributeLocations;

/** Textured triangle strip from a unit quad. */
public final class TexturedMesh extends VertexMesh {

  public static final int[] COMPONENTS = {3, 2};

  public final void bindAttributes(AttributeLocations s) {
    // Indexes follow COMPONENTS, so 0 is the 3-float position and 1 is the 2-float texture
    // coordinate.
    bindAttribute(0, s.position);
    bindAttribute(1, s.texCoord);
  }

  public TexturedMesh() {
    super(COMPONENTS, GLES20.GL_TRIANGLE_STRIP);
    // Four vertices of x, y, z, u, v covering -1..1 in x and y; in strip order they form two
    // triangles for the quad.
    float[] faces = {
        -1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, -1.0F, 0.0F, 1.0F, 0.0F, -1.0F, 1.0F, 0.0F, 0.0F, 1.0F,
        1.0F, 1.0F, 0.0F, 1.0F, 1.0F };
    setVertices(faces);
  }

  /** Creates an empty mesh drawn as a triangle fan. */
  public TexturedMesh(int variant) {
    super(COMPONENTS, GLES20.GL_TRIANGLE_FAN);
  }

  /**
     Builds vertices whose positions span clip space from the given texture coordinates.
  */
  public final void setUvVertices(int n, float uv[]) {
    // Reads n (u, v) pairs, so uv needs at least 2n values; z stays 0, and u 0.25 gives x -0.5.
    float faces[] = new float[5 * n];
    for (int i=0, j=0; i < faces.length; i+=5) {
      faces[i + 0] = 2 * uv[j] - 1;
      faces[i + 3] = uv[j];
      j++;
      faces[i + 1] = 2 * uv[j] - 1;
      faces[i + 4] = uv[j];
      j++;
    }
    setVertices(faces);
  }
}
