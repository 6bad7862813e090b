#extension GL_OES_EGL_image_external : require
// Lower layer (old frame, unit 1) mixed into the upper one (new frame, unit 0) by uProgress.
precision mediump float;
uniform samplerExternalOES uTexture;
uniform samplerExternalOES uTexture2;
uniform float uProgress;
varying vec2 vLayer;
varying vec2 vLayer2;
varying vec2 vTexCoord;
varying vec2 vTexCoord2;

float inside(vec2 p) {
    vec2 s = step(vec2(0.0), p) * step(p, vec2(1.0));
    return s.x * s.y;
}

void main() {
    vec4 upper = texture2D(uTexture, vTexCoord) * inside(vLayer);
    vec4 lower = texture2D(uTexture2, vTexCoord2) * inside(vLayer2);
    gl_FragColor = mix(lower, upper, uProgress);
}
