// The soft edge of a wipe: a band given in clip space with each point's texture coordinate and
// its weight of the upper layer (aColor, 1 at the upper layer's side of the band, 0 at the other).
uniform mat4 uTextureMatrix;
uniform mat4 uTextureMatrix2;
uniform vec2 uRange;
uniform vec2 uRange2;
attribute vec4 aPosition;
attribute float aColor;
attribute vec4 aTexCoord;
varying float vWeight;
varying vec2 vLayer;
varying vec2 vLayer2;
varying vec2 vTexCoord;
varying vec2 vTexCoord2;

void main() {
    gl_Position = aPosition;
    vWeight = aColor;
    vLayer = (aTexCoord.xy - 0.5) / uRange + 0.5;
    vLayer2 = (aTexCoord.xy - 0.5) / uRange2 + 0.5;
    vTexCoord = (uTextureMatrix * vec4(vLayer, 0.0, 1.0)).xy;
    vTexCoord2 = (uTextureMatrix2 * vec4(vLayer2, 0.0, 1.0)).xy;
}
