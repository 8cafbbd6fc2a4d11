#version 300 es
precision highp float;
// A snowflake (snow 1, round) or a leaf (an ellipse in autumn tints by seed), turned by its angle.
// Flakes lying flat are foreshortened by slope (the sine of the camera's pitch), light brightens
// them with the headlights, and they are hidden where the scene depth (ratio maps window pixels to
// its texture) is nearer.
uniform int snow;
uniform float light;
uniform float slope;
uniform vec2 ratio;
uniform highp sampler2D sceneDepth;
in float angle;
in float seed;
in float lying;
out vec4 color;

void main() {
    if (gl_FragCoord.z > texture(sceneDepth, gl_FragCoord.xy * ratio).r) discard;
    vec2 c = gl_PointCoord * 2.0 - 1.0;
    if (lying > 0.5) c.y /= max(slope, 0.1);
    c = mat2(cos(angle), sin(angle), -sin(angle), cos(angle)) * c;
    float alpha = 1.0 - smoothstep(0.6, 1.0, snow == 1 ? length(c) : length(vec2(c.x, c.y * 2.0)));
    if (alpha <= 0.0) discard;
    vec3 tint = snow == 1 ? vec3(0.95, 0.97, 1.0)
            : mix(vec3(0.85, 0.45, 0.1), vec3(0.55, 0.2, 0.05), seed);
    color = vec4(tint * (0.6 + 0.4 * light), alpha);
}
