#version 300 es
// The HUD layer as a 4-vertex strip over rect: x and y from the top-left, then width and height,
// all fractions of the viewport. The layer's first row is its top.
uniform vec4 rect;
out vec2 uv;

void main() {
    uv = vec2(gl_VertexID & 1, gl_VertexID >> 1);
    vec2 place = rect.xy + uv * rect.zw;
    gl_Position = vec4(place.x * 2.0 - 1.0, 1.0 - place.y * 2.0, 0.0, 1.0);
}
