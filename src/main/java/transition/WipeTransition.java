/*
 * Wipes between two layers along a straight line of set slope that sweeps across the unit square
 * as progress runs. setValues turns values[0..2] into direction, soft-edge width and slope, and
 * prepare loads the programs. draw fills each layer's side of the line with a polygon from
 * buildEdgePoints. When softEdge is non-zero, it also draws a four-point band between the two
 * lines from both textures with the gradient program. vertexCount is scratch state shared by
 * buildEdgePoints and the add helpers.
 */
package transition;

import android.opengl.GLES20;
import com.keenvision.player.R;
import app.render.mesh.StripMesh;
import app.render.mesh.TexturedMesh;
import app.render.mesh.VertexMesh;
import app.render2.VideoRenderer;
import shader.GradientProgram;
import shader.SimpleProgram;

public final class WipeTransition extends BaseTransition {

    public GradientProgram gradientShader = null;
    public SimpleProgram shader = null;
    public StripMesh gradientMesh = null;

    /**
     * Width of the blended band, in the same offset units as the line sweep; setValues clamps it
     * to 0..1, and 0 turns the band off.
     */
    public float softEdge = 0;
    /**
     * 0 makes the sweep offset follow progress; 1 makes it follow 1 - progress.
     */
    public float direction = 0;
    public float slope = 1;

    public float[] startRange = new float[2];
    public float[] endRange = new float[2];

    /**
     * Up to five (x, y) points: the start corner plus at most four edge crossings.
     */
    public final float[] polygonPoints = new float[10];
    public int vertexCount = 0;
    public final float[] vertices = new float[12];

    public final TexturedMesh buffer;


    public WipeTransition() {
        this.values = new float[4];
        this.buffer = new TexturedMesh(0);
    }


    @Override
    public void setValues(float[] values) {
        super.setValues(values);
        direction = this.values[0] != 0f ? 1f : 0f;
        slope = this.values[2];
        // A slope of 0, or any value nearer zero than 0.000001 including small negatives, becomes
        // +0.000001, which keeps the divisions by slope away from zero.
        if (Math.abs(slope) < 0.000001f) {
            slope = 0.000001f;
        }
        softEdge = this.values[1];
        softEdge = softEdge < 0 ? 0 : (softEdge > 1 ? 1 : softEdge);
        // The strip mesh is made only once a soft edge is asked for, and prepare loads the
        // gradient program only when the mesh exists, so setValues must run before prepare for the
        // band to be drawn.
        if (gradientMesh == null && softEdge != 0) {
            gradientMesh = new StripMesh();
        }
    }


    @Override
    public void setRange(boolean from, float[] range) {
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
            shader = (SimpleProgram) renderer.getCachedProgram(0, 0, SimpleProgram.class.getName());
        }
        if(gradientShader == null && gradientMesh != null) {
            gradientShader = (GradientProgram) renderer.getCachedProgram(R.raw.dissolve_gradient_vertex_shader, R.raw.dissolve_gradient_fragment_shader, GradientProgram.class.getName());
        }
    }


    @Override
    public void draw(VideoRenderer renderer, int upperLayerIndex, int lowerLayerIndex, float progress) {
        int vertexCount;


        // Use the program object
        SimpleProgram program = shader;
        GLES20.glUseProgram(program.programId);

        // The upper polygon is drawn first, then the same buffer is refilled for the lower one;
        // the band, if any, is drawn last across the gap between them.
        program.setSource(startRange, renderer.frameMatrices[upperLayerIndex], renderer.textureIds[upperLayerIndex]);

        // calculate values
        vertexCount = buildEdgePoints(progress, true);
        TexturedMesh mesh = buffer;
        mesh.setUvVertices(vertexCount, polygonPoints);
        mesh.bindAttributes(program);
        GLES20.glDrawArrays(mesh.primitiveMode, 0, mesh.vertexCount);

        program.setSource(endRange, renderer.frameMatrices[lowerLayerIndex], renderer.textureIds[lowerLayerIndex]);

        // calculate values
        vertexCount = buildEdgePoints(progress, false);
        mesh = buffer;
        mesh.setUvVertices(vertexCount, polygonPoints);
        mesh.bindAttributes(program);
        GLES20.glDrawArrays(mesh.primitiveMode, 0, mesh.vertexCount);

        // soft edge
        GradientProgram gradientProgram = gradientShader;
        if (softEdge != 0 && gradientProgram != null) {
            GLES20.glUseProgram(gradientProgram.programId);

            gradientProgram.setSources(startRange, endRange, renderer.frameMatrices[upperLayerIndex], renderer.frameMatrices[lowerLayerIndex], renderer.textureIds[upperLayerIndex], renderer.textureIds[lowerLayerIndex]);

            float softEdge = this.softEdge;
            float direction = this.direction;
            progress = Math.abs(progress - direction);
            float edgeEnd = softEdge + 1;
            float bandEnd = progress * edgeEnd;
            // The band between bandStart and bandEnd is softEdge wide. With softEdge 0.5,
            // progress 0.4 and direction 0, it runs from 0.1 to 0.6, which matches the two
            // polygons from buildEdgePoints.
            float bandStart = bandEnd - softEdge;
            // Start-edge points get 1 when direction is 0 and 0 otherwise, and end-edge points get
            // direction. So the value is 1 on the side next to the upper layer's polygon and 0
            // next to the lower's, in both directions.
            float color = direction == 0 ? 1 : 0;

            // buildEdgePoints left the field holding the last polygon's float count. The add
            // helpers append three floats at that index, so it is cleared first and the four
            // points then fill all 12 slots.
            this.vertexCount = 0;
            float tempValue = -softEdge;
            // The band runs from x = -softEdge to 1 + softEdge. For steep lines (|slope| > 1), the
            // ends are placed by y over that range instead, so a steep line cannot carry them far
            // outside the square.
            if (Math.abs(slope) > 1) {
                addInversePoint(tempValue, bandStart, color);
                addInversePoint(tempValue, bandEnd, direction);
                addInversePoint(edgeEnd, bandStart, color);
                addInversePoint(edgeEnd, bandEnd, direction);
            } else {
                addPoint(tempValue, bandStart, color);
                addPoint(tempValue, bandEnd, direction);
                addPoint(edgeEnd, bandStart, color);
                addPoint(edgeEnd, bandEnd, direction);
            }

            VertexMesh gradient = gradientMesh;
            // expand (x, y, color) points to (position x, position y, color, u, v)
            float[] bufferData = new float[vertices.length / 3 * 5];
            int i = 0;
            int j = 0;
            while (i < bufferData.length) {
                // Positions map 0..1 to -1..1 while texture coordinates keep 0..1: (0.5, 0.25)
                // becomes position (0, -0.5) and uv (0.5, 0.25).
                bufferData[i] = vertices[j] * 2 - 1;
                bufferData[i + 3] = vertices[j];
                bufferData[i + 1] = vertices[j + 1] * 2 - 1;
                bufferData[i + 4] = vertices[j + 1];
                bufferData[i + 2] = vertices[j + 2];
                i += 5;
                j += 3;
            }
            gradient.setVertices(bufferData);
            gradient.bindAttribute(0, gradientProgram.position);
            gradient.bindAttribute(1, gradientProgram.colorHandle);
            gradient.bindAttribute(2, gradientProgram.texCoord);
            GLES20.glDrawArrays(gradient.primitiveMode, 0, gradient.vertexCount);
        }
    }


    /**
     * Appends the point on the wipe line at the given offset for a given x. With slope > 0 the
     * line passes (1, 0) at offset 0 and (0, 1) at offset 1; with slope < 0 it passes (0, 0) and
     * (1, 1). For example, slope 1 and offset 0.5 give y = x.
     */
    public final void addPoint(float x, float offset, float color) {
        float y = slope > 0 ? (slope * (x - 1) + (slope + 1) * offset) : (slope * x + (1 - slope) * offset);
        int index = vertexCount;
        vertices[index] = x;
        vertices[index + 1] = y;
        vertices[index + 2] = color;

        vertexCount += 3;
    }


    /**
     * Same line solved for x at a given y.
     */
    public final void addInversePoint(float y, float offset, float color) {
        float x = slope > 0 ? ((y - (slope + 1) * offset) / slope + 1) : ((y - (1 - slope) * offset) / slope);
        int index = vertexCount;
        vertices[index] = x;
        vertices[index + 1] = y;
        vertices[index + 2] = color;

        vertexCount += 3;
    }


    /**
     * Fills polygonPoints with one layer's polygon and returns its point count. Progress is
     * stretched by 1+softEdge, the forward side lags by softEdge, and the result is clamped to
     * 0..1. For example, softEdge 0.5 and progress 0.4 give 0.1 for the forward side and 0.6 for
     * the other.
     */
    public final int buildEdgePoints(float progress, boolean forward) {
        int i;
        float slope;
        float offsetValue;

        slope = this.slope;
        progress *= softEdge + 1;
        progress = forward ? progress - softEdge : progress;
        progress = progress < 0 ? 0 : (progress > 1 ? 1 : progress);
        // Direction 1 runs the offset backwards: stretched progress 0.2 gives offset 0.8.
        offsetValue = Math.abs(progress - direction);

        float cornerX = 0;
        float oppositeX = 0;
        float cornerY = 0;
        float oppositeY = 0;
        // Sets the start corner (cornerX, cornerY). The two layers start from diagonally
        // opposite corners.
        boolean mirror = forward == (direction == 0);

        // corner of the unit square the polygon starts from
        if (mirror) {
            // The upper layer starts at the corner the line leaves at progress 0, and the lower
            // layer at the corner it reaches last. So the upper polygon grows from empty to the
            // full square while the lower one shrinks.
            cornerY = 0;
            cornerX = slope >= 0 ? 1 : 0;
        } else {
            cornerY = 1;
            cornerX = slope >= 0 ? 0 : 1;
        }

        if (cornerX == 0) {
            oppositeX = 1;
        } else {
            oppositeX = 0;
        }
        if (cornerY == 0) {
            oppositeY = 1;
        } else {
            oppositeY = 0;
        }

        // Example with slope 1, direction 0, softEdge 0 and progress 0.5: the line is y = x, and
        // the upper layer gets (1,0), (1,1), (1,1), (0,0), (0,0), the lower-right triangle.
        // Repeated points occur where the line meets a corner.
        polygonPoints[0] = cornerX;
        polygonPoints[1] = cornerY;

        i = 2;
        vertexCount = i;
        // left edge
        float y = slope > 0 ? (slope * (cornerX - 1) + (slope + 1) * offsetValue) : (slope * cornerX + (1 - slope) * offsetValue);
        // When outside the square, the left point falls back to the corner (cornerX, oppositeY),
        // so it is always emitted.
        if(y < 0 || y > 1)
            y = oppositeY;
        if (y != -1) {
            polygonPoints[i] = cornerX;
            polygonPoints[i + 1] = y;
            vertexCount += 2;

            i += 2;
        }
        // top edge
        float x = slope > 0 ? ((oppositeY - (slope + 1) * offsetValue) / slope + 1) : ((oppositeY - (1 - slope) * offsetValue) / slope);
        // Top and right crossings outside the square are dropped, so the polygon has 3 to 5
        // points.
        if(x < 0 || x > 1)
            x = -1;
        if (x != -1) {
            polygonPoints[i] = x;
            polygonPoints[i + 1] = oppositeY;
            vertexCount += 2;

            i += 2;
        }
        // right edge
        y = slope > 0 ? (slope * (oppositeX - 1) + (slope + 1) * offsetValue) : (slope * oppositeX + (1 - slope) * offsetValue);
        if(y < 0 || y > 1)
            y = -1;
        if (y != -1) {
            polygonPoints[i] = oppositeX;
            polygonPoints[i + 1] = y;
            vertexCount += 2;

            i += 2;
        }
        // bottom edge
        x = slope > 0 ? ((cornerY - (slope + 1) * offsetValue) / slope + 1) : ((cornerY - (1 - slope) * offsetValue) / slope);
        // When outside the square, the bottom point falls back to the corner (oppositeX,
        // cornerY), so it is always emitted.
        if(x < 0 || x > 1)
            x = oppositeX;
        if (x != -1) {
            polygonPoints[i] = x;
            polygonPoints[i + 1] = cornerY;
            vertexCount += 2;
        }

        // vertexCount counted floats, two per point.
        return vertexCount / 2;
    }

}
