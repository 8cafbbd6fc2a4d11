#version 300 es
precision highp float;
// The sky: the view ray through each pixel looks up the backdrop as a panorama, longitude across
// (the texture repeats horizontally) and latitude down. basis holds the camera's right, up and
// backward axes; lens the half-extents per unit depth, the vertical shift and an eye-height term
// that lowers the backdrop's horizon.
uniform mat3 basis;
uniform vec4 lens;
uniform sampler2D backdrop;
in vec2 position;
out vec4 color;

void main() {
    vec3 ray = normalize(basis * vec3(position.x * lens.x, (position.y - lens.z) * lens.y, -1.0));
    vec2 uv = vec2(atan(ray.x, -ray.z) / 6.2831853 + 0.5,
            0.5 - (asin(clamp(ray.y, -1.0, 1.0)) + lens.w) / 3.1415927);
    color = vec4(texture(backdrop, uv).rgb, 1.0);
}
