#version 300 es
// One triangle that covers the viewport, made from gl_VertexID 0..2 without attributes;
// position passes the clip-space x and y on.
out vec2 position;

void main() {
    position = vec2(gl_VertexID == 1 ? 3.0 : -1.0, gl_VertexID == 2 ? 3.0 : -1.0);
    gl_Position = vec4(position, 0.0, 1.0);
}
