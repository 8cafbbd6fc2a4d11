#version 300 es
precision mediump float;
// The layer is premultiplied, so opacity scales all four channels. An opacity below 0 draws the
// dark scrim behind the notice instead of the layer.
uniform float opacity;
uniform sampler2D layer;
in vec2 uv;
out vec4 color;

void main() {
    color = opacity < 0.0 ? vec4(0.0, 0.0, 0.0, 0.55) : texture(layer, uv) * opacity;
}
