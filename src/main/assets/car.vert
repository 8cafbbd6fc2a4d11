#version 300 es
// Places a vehicle mesh: world position = part × (position + offset), with the normal turned by
// part.
uniform mat4 vp;
uniform mat4 part;
uniform vec3 offset;
layout(location = 0) in vec3 position;
layout(location = 1) in vec3 normal;
layout(location = 2) in vec2 texcoord;
out vec3 world;
out vec3 facing;
out vec2 uv;

void main() {
    vec4 placed = part * vec4(position + offset, 1.0);
    world = placed.xyz;
    facing = mat3(part) * normal;
    uv = texcoord;
    gl_Position = vp * placed;
}
