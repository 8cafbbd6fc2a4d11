#version 300 es
precision highp float;
// Opaque and blended vehicle meshes: base colour (factor, times the map when hasMap is 1), lit by
// a two-tone ambient and four lamps from fixed directions, reflecting envMap (a latitude-longitude
// map scaled by intensity) with a clear coat on top; snow cover whitens upward faces, emission
// adds light, and light strips (strip 1) show their emission alone. The result is tone mapped
// with toneMappingExposure and encoded for display.
uniform vec3 camera;
uniform sampler2D envMap;
uniform float intensity;
uniform float toneMappingExposure;
uniform vec3 lamps[4];
uniform vec3 ambientTop;
uniform vec3 ambientLow;
uniform int hasMap;
uniform sampler2D map;
uniform vec4 factor;
uniform vec3 surface; // metal, rough, coat
uniform float cover;
uniform int strip;
uniform vec4 emission;
in vec3 world;
in vec3 facing;
in vec2 uv;
out vec4 color;

const vec3 LAMP_DIRECTIONS[4] = vec3[4](vec3(0.0, 1.0, 0.0), vec3(0.5, 0.6, 0.62),
        vec3(-0.7, 0.5, -0.5), vec3(-0.5, 0.3, 0.81));

vec3 display(vec3 light) {
    light *= toneMappingExposure;
    return pow(light / (1.0 + light), vec3(1.0 / 2.2));
}

void main() {
    vec4 base = hasMap == 1 ? factor * texture(map, uv) : factor;
    vec3 glow = emission.rgb * emission.a;
    if (strip == 1) {
        color = vec4(display(glow), base.a);
        return;
    }
    vec3 n = normalize(facing);
    vec3 view = normalize(camera - world);
    float snow = cover * smoothstep(0.3, 0.8, n.y);
    vec3 albedo = mix(base.rgb, vec3(0.9), snow);
    float metal = surface.x * (1.0 - snow), rough = mix(surface.y, 0.9, snow);
    vec3 diffuse = albedo * (1.0 - metal), specular = mix(vec3(0.04), albedo, metal);
    float shininess = 2.0 / max(rough * rough, 0.002);
    vec3 light = diffuse * mix(ambientLow, ambientTop, n.y * 0.5 + 0.5);
    for (int i = 0; i < 4; i++) {
        vec3 l = normalize(LAMP_DIRECTIONS[i]);
        float highlight = pow(max(dot(n, normalize(l + view)), 0.0), shininess)
                * (shininess + 2.0) / 8.0;
        light += lamps[i] * max(dot(n, l), 0.0) * (diffuse + specular * highlight);
    }
    vec3 r = reflect(-view, n);
    vec2 direction = vec2(atan(r.x, -r.z) / 6.2831853 + 0.5,
            0.5 - asin(clamp(r.y, -1.0, 1.0)) / 3.1415927);
    vec3 env = texture(envMap, direction).rgb * intensity;
    float fresnel = pow(1.0 - max(dot(n, view), 0.0), 5.0);
    light += env * (mix(specular, vec3(1.0), fresnel) * (1.0 - rough)
            + surface.z * (0.04 + 0.96 * fresnel));
    color = vec4(display(light + glow), base.a);
}
