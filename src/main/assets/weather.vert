#version 300 es
// One point per flake: attribute 0 is x, y, z and size in world units, attribute 1 the angle and
// the seed plus state (integer part 0 falling, 1 resting, 2 on the ground). sizePx turns a size
// at depth 1 into pixels.
uniform mat4 vp;
uniform float sizePx;
layout(location = 0) in vec4 flake;
layout(location = 1) in vec2 spin;
out float angle;
out float seed;
out float lying;

void main() {
    gl_Position = vp * vec4(flake.xyz, 1.0);
    gl_PointSize = flake.w * sizePx / gl_Position.w;
    angle = spin.x;
    seed = fract(spin.y);
    lying = step(1.0, spin.y);
}
