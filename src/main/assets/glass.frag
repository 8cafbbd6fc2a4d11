#version 300 es
precision highp float;
// Tinted glass, darker at night, with a warm sheen at grazing angles scaled by amber; snow cover
// whitens upward faces. Glass above the height cut is cut away (a lowered window); cut 2 keeps
// all of it.
uniform vec3 camera;
uniform float night;
uniform float amber;
uniform float cut;
uniform float cover;
in vec3 world;
in vec3 facing;
out vec4 color;

void main() {
    if (world.y > cut) discard;
    vec3 n = normalize(facing);
    float fresnel = pow(1.0 - abs(dot(n, normalize(camera - world))), 3.0);
    vec3 tint = mix(vec3(0.08, 0.1, 0.12), vec3(0.02, 0.025, 0.035), night);
    vec3 sheen = vec3(1.0, 0.75, 0.45) * amber * (1.0 - 0.7 * night) * fresnel;
    float snow = cover * smoothstep(0.3, 0.8, n.y);
    color = vec4(mix(tint + sheen, vec3(0.9), snow), mix(0.55 + 0.4 * fresnel, 1.0, snow));
}
