#extension GL_OES_EGL_image_external : require
// One layer sampled from its SurfaceTexture.
precision mediump float;
uniform samplerExternalOES uTexture;
varying vec2 vTexCoord;

void main() {
    gl_FragColor = texture2D(uTexture, vTexCoord);
}
