#version 300 es
precision highp float;
// Marches samples points along the view ray from where it enters the beam and adds up their
// light: strongest on the beam's axis near the lamp, fading towards its edges and far end.
uniform vec3 cameraPosition;
uniform float headlights;
uniform int samples;
in vec3 world;
flat in vec3 lamp;
flat in vec2 shape;
out vec4 color;

void main() {
    vec3 ray = normalize(world - cameraPosition);
    float stride = 2.8 / float(samples);
    float light = 0.0;
    for (int i = 0; i < samples; i++) {
        vec3 q = world + ray * (float(i) + 0.5) * stride - lamp;
        float t = q.x / shape.x;
        vec2 across = vec2(q.y - shape.y * t, q.z)
                / mix(vec2(0.05, 0.08), vec2(0.5, 1.4), clamp(t, 0.0, 1.0));
        if (t >= 0.0 && t <= 1.0) light += (1.0 - t) * max(1.0 - length(across), 0.0);
    }
    color = vec4(1.0, 0.96, 0.88, headlights * 0.35 * light / float(samples));
}
