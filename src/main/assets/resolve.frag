#version 300 es
precision mediump float;
// Scales the offscreen colour texture onto the screen, sampling only the part the last render
// wrote (extent is that part as a fraction of the texture).
uniform vec2 extent;
uniform sampler2D frame;
in vec2 position;
out vec4 color;

void main() {
    color = vec4(texture(frame, (position * 0.5 + 0.5) * extent).rgb, 1.0);
}
