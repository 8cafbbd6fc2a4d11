#version 300 es
precision mediump float;
// The number plate texture, drawn opaque.
uniform sampler2D plate;
in vec2 uv;
out vec4 color;

void main() {
    color = vec4(texture(plate, uv).rgb, 1.0);
}
