#version 300 es
// A unit quad from -0.5 to 0.5 in x and y as a 4-vertex strip, placed by mvp; uv runs 0..1 with
// v = 0 at the quad's top (+y) edge.
uniform mat4 mvp;
out vec2 uv;

void main() {
    vec2 corner = vec2(gl_VertexID & 1, gl_VertexID >> 1);
    uv = vec2(corner.x, 1.0 - corner.y);
    gl_Position = mvp * vec4(corner - 0.5, 0.0, 1.0);
}
