#version 300 es
// Headlight shafts: instance 0 is the left beam, 1 the right. Each is a box of 36 vertices taken
// from gl_VertexID through a table of its 8 corners (bit 0 far end, bit 1 top, bit 2 +z), widening
// from the lamp forward along +x; high beams reach further and drop less.
uniform mat4 vp;
uniform float high;
out vec3 world;
flat out vec3 lamp;
flat out vec2 shape; // reach, drop of the far end

const int CORNER[36] = int[36](0, 4, 6, 0, 6, 2, 1, 3, 7, 1, 7, 5, 0, 1, 5, 0, 5, 4,
        2, 6, 7, 2, 7, 3, 0, 2, 3, 0, 3, 1, 4, 5, 7, 4, 7, 6);

void main() {
    int corner = CORNER[gl_VertexID];
    float far = float(corner & 1);
    vec2 side = vec2((corner >> 1) & 1, (corner >> 2) & 1) * 2.0 - 1.0;
    lamp = vec3(2.42, 0.78, gl_InstanceID == 0 ? -0.6 : 0.6);
    shape = mix(vec2(6.0, -0.6), vec2(10.0, -0.2), high);
    vec2 across = side * mix(vec2(0.05, 0.08), vec2(0.5, 1.4), far);
    world = lamp + vec3(far * shape.x, far * shape.y + across.x, across.y);
    gl_Position = vp * vec4(world, 1.0);
}
