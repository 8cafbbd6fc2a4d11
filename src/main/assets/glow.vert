#version 300 es
// 44 lamp halos, 22 on the left (z < 0) and the same mirrored on the right. Each table row is a
// line of points from START to END, with a kind: 0 headlight, 1 daylight strip, 2 tail lamp,
// 3 turn signal. lights holds the strengths of kinds 0..2 and flash the left and right signals.
// Rear points (x < 0) sit on the tailgate and follow lid. Sizes are about 0.15 units, turned into
// pixels by focal over the distance from the eye.
uniform mat4 vp;
uniform mat4 lid;
uniform vec3 eye;
uniform float focal;
uniform vec4 lights;
uniform vec2 flash;
out vec3 tint;
out float strength;

const vec3 START[5] = vec3[5](vec3(2.43, 0.82, -0.75), vec3(2.43, 0.74, -0.85),
        vec3(2.43, 0.66, -0.85), vec3(-2.43, 0.85, -0.85), vec3(-2.43, 0.78, -0.85));
const vec3 END[5] = vec3[5](vec3(2.43, 0.82, -0.45), vec3(2.43, 0.74, -0.35),
        vec3(2.43, 0.66, -0.65), vec3(-2.43, 0.85, -0.35), vec3(-2.43, 0.78, -0.65));
const int COUNT[5] = int[5](4, 6, 3, 6, 3);
const int KIND[5] = int[5](0, 1, 3, 2, 3);
const vec3 TINT[4] = vec3[4](vec3(1.0, 0.95, 0.85), vec3(0.85, 0.95, 1.0),
        vec3(1.0, 0.05, 0.07), vec3(1.0, 0.47, 0.01));

void main() {
    int side = gl_VertexID / 22, k = gl_VertexID % 22, row = 0;
    while (k >= COUNT[row]) k -= COUNT[row++];
    vec3 p = mix(START[row], END[row], float(k) / float(COUNT[row] - 1));
    if (side == 1) p.z = -p.z;
    vec4 placed = p.x < 0.0 ? lid * vec4(p, 1.0) : vec4(p, 1.0);
    int kind = KIND[row];
    tint = TINT[kind];
    strength = kind == 3 ? flash[side] : lights[kind];
    gl_Position = vp * placed;
    gl_PointSize = 0.15 * focal / distance(eye, placed.xyz);
}
