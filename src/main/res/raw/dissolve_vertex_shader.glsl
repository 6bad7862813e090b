// Two layers over the full quad. Each layer fills uRange (its {scaleX, scaleY}) of the frame, so
// its own coordinates are the quad's scaled about the centre; outside 0..1 lies its letterbox.
uniform mat4 uTextureMatrix;
uniform mat4 uTextureMatrix2;
uniform vec2 uRange;
uniform vec2 uRange2;
attribute vec4 aPosition;
attribute vec4 aTexCoord;
varying vec2 vLayer;
varying vec2 vLayer2;
varying vec2 vTexCoord;
varying vec2 vTexCoord2;

void main() {
    gl_Position = aPosition;
    vLayer = (aTexCoord.xy - 0.5) / uRange + 0.5;
    vLayer2 = (aTexCoord.xy - 0.5) / uRange2 + 0.5;
    vTexCoord = (uTextureMatrix * vec4(vLayer, 0.0, 1.0)).xy;
    vTexCoord2 = (uTextureMatrix2 * vec4(vLayer2, 0.0, 1.0)).xy;
}
