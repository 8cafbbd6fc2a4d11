#version 300 es
precision mediump float;
// The ground shadow: the map's darkness plus a soft contact shadow, scaled by sun, under each of
// the four wheels (x, z pairs).
uniform float sun;
uniform vec2 wheels[4];
uniform sampler2D shade;
in vec2 uv;
out vec4 color;

void main() {
    // Renderer.ground scales the quad to 10 by 6 units and lays its top edge toward -z.
    vec2 ground = vec2((uv.x - 0.5) * 10.0, (uv.y - 0.5) * 6.0);
    float contact = 0.0;
    for (int i = 0; i < 4; i++) contact += 1.0 - smoothstep(0.1, 0.45, distance(ground, wheels[i]));
    color = vec4(0.0, 0.0, 0.0, clamp(texture(shade, uv).r + sun * contact, 0.0, 1.0));
}
