// One layer: the quad placed by uProjection (aspect scale or an effect's model matrix), texture
// coordinates taken through the SurfaceTexture transform.
uniform mat4 uProjection;
uniform mat4 uTextureMatrix;
attribute vec4 aPosition;
attribute vec4 aTexCoord;
varying vec2 vTexCoord;

void main() {
    gl_Position = uProjection * aPosition;
    vTexCoord = (uTextureMatrix * aTexCoord).xy;
}
