/*
 * Holds interleaved float vertex data for OpenGL ES 2. The constructor turns per-attribute
 * component counts into offsets and a stride, setVertices copies vertices into a native-order
 * direct buffer, and bindAttribute points one GL attribute at its slice. setVertices must run
 * before bindAttribute, since buffer starts null.
 */
package app.render.mesh;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Interleaved float vertex data in a direct buffer, bound as OpenGL vertex attributes. */
public class VertexMesh {

  public final int componentsPerVertex;
  public final int vertexStrideBytes;
  public final int primitiveMode;
  public int vertexCount;
  public final int[] offsets;
  public int[] components = null;
  public FloatBuffer buffer = null;

  public VertexMesh(final int[] components, int mode) {
    this.primitiveMode = mode;

    this.components = components;

    // Compute strides and offsets.
    int count = 0;
    this.offsets = new int[components.length];
    // Example: {3, 2} gives offsets {0, 3}, 5 components per vertex and a 20-byte stride.
    for (int i = 0; i < components.length; ++i) {
      this.offsets[i] = count;
      count += components[i];
    }
    this.componentsPerVertex = count;
    this.vertexStrideBytes = count * Float.BYTES;
  }

  public final void setVertices(float[] vertices) {
    // Integer division drops a trailing partial vertex.
    vertexCount = vertices.length / componentsPerVertex;
    buffer = ByteBuffer.allocateDirect(vertices.length * Float.BYTES)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .put(vertices);
  }

  public final void bindAttribute(int attribute, int location) {
    FloatBuffer b = this.buffer;
    ((Buffer) b).position(offsets[attribute]);
    GLES20.glVertexAttribPointer(location, components[attribute], GLES20.GL_FLOAT, false, vertexStrideBytes, b);
    GLES20.glEnableVertexAttribArray(location);
    ((Buffer) b).position(0);
  }
}
