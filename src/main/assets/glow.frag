#version 300 es
precision mediump float;
// A round halo that fades from its centre, added with its lamp's strength as alpha.
in vec3 tint;
in float strength;
out vec4 color;

void main() {
    color = vec4(tint, strength * (1.0 - smoothstep(0.0, 1.0, length(gl_PointCoord * 2.0 - 1.0))));
}
