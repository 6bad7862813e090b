/*
 * Builds a GL program from two raw resources. readRaw loads each as UTF-8 text, compile turns it
 * into a shader, and the constructor attaches both, links them and looks up the locations drawing
 * needs. Handles the chosen layout does not use are set to -1, which glUniform calls ignore. A
 * compile or link failure throws with GL's info log. Every step calls GLES20, so it must run on a
 * thread with a current GL context.
 */
package graphics;

import android.content.Context;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import shader.AttributeLocations;

/**
 * A program linked from two raw GLSL sources. Every program has the attributes aPosition and
 * aTexCoord, and samples its (upper) layer through uTexture with the SurfaceTexture transform
 * uTextureMatrix. A one-layer program places it with uProjection; a two-layer program adds
 * uTexture2 and uTextureMatrix2 for the lower layer and each layer's scale in uRange and uRange2.
 */
public class ShaderProgram extends AttributeLocations {
    public final int programId;
    public final int projectionHandle;
    public final int textureMatrixHandle;
    public final int samplerHandle;
    public final int textureMatrix2Handle;
    public final int sampler2Handle;
    public final int rangeHandle;
    public final int range2Handle;

    /**
     * This is the one-layer form; subclasses reach the two-layer form through the protected
     * constructor.
     */
    public ShaderProgram(Context context, int vertexRawId, int fragmentRawId) {
        this(context, vertexRawId, fragmentRawId, false);
    }

    protected ShaderProgram(Context context, int vertexRawId, int fragmentRawId, boolean twoLayers) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, readRaw(context, vertexRawId)));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, readRaw(context, fragmentRawId)));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link throws before any location is read, so no instance holds an unlinked
        // program.
        if (status[0] == 0)
            throw new RuntimeException("Shader program link failed: " + GLES20.glGetProgramInfoLog(program));
        programId = program;
        // position and texCoord are inherited fields; each is -1 when the linked program has no
        // active attribute of that name.
        position = GLES20.glGetAttribLocation(program, "aPosition");
        texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        textureMatrixHandle = GLES20.glGetUniformLocation(program, "uTextureMatrix");
        samplerHandle = GLES20.glGetUniformLocation(program, "uTexture");
        if (twoLayers) {
            // A two-layer program is placed through uRange and uRange2 instead of a projection
            // matrix.
            projectionHandle = -1;
            textureMatrix2Handle = GLES20.glGetUniformLocation(program, "uTextureMatrix2");
            sampler2Handle = GLES20.glGetUniformLocation(program, "uTexture2");
            rangeHandle = GLES20.glGetUniformLocation(program, "uRange");
            range2Handle = GLES20.glGetUniformLocation(program, "uRange2");
        } else {
            projectionHandle = GLES20.glGetUniformLocation(program, "uProjection");
            textureMatrix2Handle = sampler2Handle = rangeHandle = range2Handle = -1;
        }
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0)
            throw new RuntimeException("Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    private static String readRaw(Context context, int rawId) {
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; each chunk is at most 4096
            // bytes.
            for (int n; (n = in.read(b)) > 0; )
                out.write(b, 0, n);
            // Decoding once after all chunks are read keeps a multi-byte UTF-8 character from
            // being split across buffer boundaries.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // The IOException is wrapped as unchecked so the constructor can call readRaw inside
            // an expression.
            throw new RuntimeException(e);
        }
    }
}
