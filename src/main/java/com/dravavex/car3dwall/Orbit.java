/*
 * Turns touch gestures into a camera orbiting the car and rebuilds that camera's matrices once per
 * frame. touch() updates yaw, pitch, zoom and a fling velocity from drags, pinches and taps.
 * update() then runs, in this order, an eased homing or inspection transition, or else the
 * inertial glide, then the inspection fade-out, and writes vp, basis, eye and lens. hit() tests
 * taps against vp, eye and lens as left by the last update(), so update() must have run at least
 * once before wheel taps can register. All shared state is guarded by the object's own lock.
 */
package com.dravavex.car3dwall;

import android.opengl.Matrix;
import android.view.MotionEvent;

final class Orbit {
    /**
     * Glide time constants in seconds: a yaw speed falls to about 37% after 0.275 s, a pitch speed
     * after 0.15 s.
     */
    private static final float YAW_DECAY = 0.275f;
    private static final float PITCH_DECAY = 0.15f;

    /**
     * Written only by update(); lens holds the horizontal and vertical half-extents per unit
     * depth, the vertical off-axis shift, and a value capped at 0.068 that follows eye height.
     */
    final float[] vp = new float[16], basis = new float[9], eye = new float[3], lens = new float[4];
    private final float[] wheelPt = new float[4], view = new float[16], projection = new float[16];
    private VehicleProfile profile;
    private float yaw, pitch, span, travel, lastYaw;
    private float x, y, vx, vy, zoom = 1, goalYaw, goalPitch, inspection, fromInspection, goalZoom, homeYaw, homePitch, homeZoom;
    private long last, frame, tap, wheelTap, home, leave; private boolean moved, held, pinched, glide, inspect;
    Orbit(VehicleProfile profile) { this.profile = profile; yaw = profile.yaw; pitch = profile.pitch; }
    boolean labels() { return inspect && home == 0; } boolean inspecting() { return inspect; } float rotation() { return travel; }

    /**
     * Returns true when the pixel lies within a projected radius, at least 26 px, of any of the
     * four wheel points taken from profile.wheels as x,z pairs.
     */
    private boolean hit(float px, float py, int w, int h) {
        for (int i = 0; i < 8; i += 2) { float x = profile.wheels[i], z = profile.wheels[i + 1];
            // A wheel whose z has the opposite sign to the eye's z sits on the far side of the car
            // and cannot be tapped.
            if (eye[2] * z < 0) continue; Matrix.multiplyMV(wheelPt, 0, vp, 0, new float[]{x, .353f, z * 1.09f, 1}, 0);
            float left = (wheelPt[0] / wheelPt[3] + 1) * w * .5f, top = (1 - wheelPt[1] / wheelPt[3]) * h * .5f, radius = Math.max(26, .43f * h / (lens[1] * 2 * wheelPt[3]));
            if (Math.hypot(px - left, py - top) < radius) return true; } return false;
    }

    private static float clamp(float value, float min, float max) { return Math.min(max, Math.max(min, value)); }
    /**
     * Smoothstep easing: 0.25 maps to 0.15625 and 0.5 to 0.5, and inputs outside 0..1 are clamped
     * first.
     */
    private static float smooth(float value) { value = clamp(value, 0, 1); return value * value * (3 - 2 * value); }
    synchronized void stop() { held = moved = pinched = glide = false; vy = vx = 0; home = 0; }
    synchronized void home(long now) { target(now, false); }
    /**
     * Starts an eased move from the current pose to either the default pose or the top-down wheel
     * view; update() finishes it 1150 ms after now.
     */
    private void target(long now, boolean wheel) {
        stop();
        fromInspection = inspection;
        leave = 0;
        inspect = wheel;
        goalYaw = wheel ? -90 : profile.yaw;
        goalPitch = wheel ? 90 : profile.pitch;

        goalZoom = wheel ? .90f : 1;
        // Picks the short way round: with yaw 350 and goal 10, the remainder of 340 by 360 is -20,
        // so homeYaw is -10 and the camera turns 20 degrees rather than 340.
        homeYaw = goalYaw + (float)Math.IEEEremainder(yaw - goalYaw, 360);
        homePitch = pitch;
        homeZoom = zoom;
        home = now;
    }

    boolean touch(MotionEvent event, int width, int height, boolean tyres) {
        synchronized (this) {
        int action = event.getActionMasked(); long now = event.getEventTime();
        float px = event.getX(), py = event.getY();
        // While inspecting, a new press does not call stop(), so the inspection state survives
        // until the release decides what the tap means.
        if (action == MotionEvent.ACTION_DOWN) { if (!inspect) stop(); held = true; x = px; y = py; last = now; return false; }
        // A second finger cancels inspection and homing and zeroes the fling velocity, so a pinch
        // never ends in a glide.
        if (action == MotionEvent.ACTION_POINTER_DOWN) { inspect = false; home = 0; moved = pinched = true; vx = vy = 0; span = gap(event); return false; }
        // The pinch scales zoom by the span ratio, within 0.65 to 1.3; the span floor of 1 px
        // avoids dividing by zero.
        if (action == MotionEvent.ACTION_MOVE) { if (!held) return false; if (event.getPointerCount() > 1) { float nextSpan = gap(event); zoom = clamp(zoom * nextSpan / Math.max(span, 1), .65f, 1.3f); span = nextSpan; return true; }
            // Drags shorter than 7 px still count as taps. Zooming in lowers sensitivity: at zoom
            // 1.3 the gain is about 0.877.
            if (!moved && Math.hypot(px - x, py - y) < 7) return false; inspect = false; home = 0; moved = true; float gain = 1 / (float)Math.sqrt(zoom);
            float deltaYaw = (x - px) * 235 / width * gain, deltaPitch = (py - y) * 132 / height * gain;
            // Velocity is low-pass filtered with a 40 ms time constant and dt is at least 4 ms; a
            // 16 ms frame gives a blend of about 0.33.
            float dt = Math.max(.004f, (now - last) * .001f), blend = 1 - (float)Math.exp(-dt / .04); vx += (clamp(deltaYaw / dt, -460, 460) - vx) * blend; vy += (clamp(deltaPitch / dt, -160, 160) - vy) * blend;
            yaw += deltaYaw; pitch = clamp(pitch + deltaPitch, 1, 90); x = px; y = py; last = now; return true; }
        if (action == MotionEvent.ACTION_CANCEL) { stop(); return true; }
        // Continue dragging from the finger that stays down
        if (action == MotionEvent.ACTION_POINTER_UP) { int other = event.getActionIndex() == 0 ? 1 : 0; x = event.getX(other); y = event.getY(other); last = now; pinched = false; return false; }
        if (action != MotionEvent.ACTION_UP) return false; held = false;
        // A tap more than 420 ms after the wheel tap leaves inspection; a wheel hit while tyre data
        // exists enters it; otherwise two taps within 360 ms go home. After a drag, velocity fades by
        // exp(-(pause-20)/35) for the time the finger rested before lifting, and glide starts only
        // above 3 degrees per second.
        if (!moved) { if (inspect) { if (now - wheelTap > 420) { home(now); } }
            else if (tyres && hit(px, py, width, height)) { wheelTap = now; tap = 0; target(now, true); }
            else { if (now - tap < 360) home(now); tap = now; } } else { float keep = (float)Math.exp(-Math.max(0, now - last - 20) / 35.0); vx *= keep; vy *= keep; glide = Math.hypot(vx, vy) > 3; frame = now; } return true;
        }
    }
    private static float gap(MotionEvent event) { return (float)Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)); }
    synchronized boolean held() { return held; }

    /**
     * Returns true while homing, glide or the inspection fade still needs more frames.
     */
    boolean update(long now, int width, int height, Desk desk, boolean viewer) {
        synchronized (this) {
        if (inspect && !desk.state.tyres) home(now);
        if (home != 0) { float t = smooth((now - home) / 1150f); yaw = homeYaw + (goalYaw - homeYaw) * t; pitch = homePitch + (goalPitch - homePitch) * t;
            zoom = homeZoom + (goalZoom - homeZoom) * t; inspection = fromInspection + ((inspect ? 1 : 0) - fromInspection) * t; if (t == 1) home = 0; }
        else if (glide) { float dt = -Math.max(0, now - frame) * .001f, yawKeep = (float)Math.exp(dt / YAW_DECAY), pitchKeep = (float)Math.exp(dt / PITCH_DECAY);
            yaw += vx * YAW_DECAY * (1 - yawKeep); pitch = clamp(pitch + vy * PITCH_DECAY * (1 - pitchKeep), 1, 90);
            vx *= yawKeep; vy *= pitchKeep; frame = now; glide = Math.hypot(vx, vy) > 1.1; }
        // Once inspection is off and no homing runs, the blend fades to zero over 320 ms, starting
        // from whatever value it had.
        if (home == 0 && !inspect && inspection > 0) { if (leave == 0) { leave = now; fromInspection = inspection; } inspection = fromInspection * (1 - smooth((now - leave) / 320f)); if (inspection == 0) leave = 0; }
        // Signed yaw change since the previous frame, wrapped to the range −180 to 180.
        travel = (float)Math.IEEEremainder(yaw - lastYaw, 360); lastYaw = yaw;
        double horizontal = Math.toRadians(yaw), vertical = Math.toRadians(pitch), tilt = Math.toRadians(profile.pitch); float sw = (float)Math.sin(horizontal), cw = (float)Math.cos(horizontal), su = (float)Math.sin(vertical), cu = (float)Math.cos(vertical);
        // Camera distance from the orbit centre, depending on the current pitch
        float distance = (float)(.66 * su + Math.sqrt(profile.distance * profile.distance - profile.distance * 1.32 * Math.sin(tilt) + .66 * .66 * su * su));
        // The three rows are the camera's right, up and backward axes; the last row points from
        // the orbit centre toward the eye.
        basis[0] = cw; basis[1] = 0; basis[2] = -sw; basis[3] = -su * sw; basis[4] = cu; basis[5] = -su * cw; basis[6] = cu * sw; basis[7] = su; basis[8] = cu * cw;
        // The eye sits at distance along the backward axis, raised by profile.center; the view
        // rotation is the transpose of basis.
        Matrix.setIdentityM(view, 0); for (int axis = 0; axis < 3; axis++) { eye[axis] = basis[6 + axis] * distance + (axis == 1 ? profile.center : 0); for (int i = 0; i < 3; i++) view[axis * 4 + i] = basis[i * 3 + axis]; }
        Matrix.translateM(view, 0, -eye[0], -eye[1], -eye[2]); float bodyHalf = Math.max((width < height ? 5.95f : 6.78f) * height / width, 4.45f);
        // Only in landscape: the share of the width covered by the revealed panel, which shifts
        // the image sideways and widens the vertical field.
        float panelCross = width > height ? desk.reveal * (desk.left(width, height, viewer) + desk.panelScale(width, height, viewer) * Desk.W) / width : 0;
        // The vertical shift rises once pitch passes 6 degrees, fades again past 38, is stronger
        // when the car is seen side-on, and never drops below 0.006.
        float halfHeight = bodyHalf / (1 - .78f * panelCross), verticalShift = smooth((pitch - 6) / 26) * .1f * (.32f + .68f * Math.abs(sw)) * (1 - smooth((pitch - 38) / 52)) + .006f;
        float tyreHeight = inspection * (1 - tyreCenter(viewer, width, height) * 2);
        float tyreZoom = 1 + (tyreScale(viewer, width, height) - 1) * inspection;
        lens[1] = halfHeight / (profile.distance * 2 * zoom * profile.scale * tyreZoom); lens[0] = lens[1] * width / height; lens[2] = verticalShift * 2f * zoom + tyreHeight; lens[3] = Math.min(.068f, eye[1] * .031f);
        Matrix.frustumM(projection, 0, -lens[0] * .1f, lens[0] * .1f, -lens[1] * .1f, lens[1] * .1f, .1f, 240);
        // Off-axis shift of the projection
        projection[8] = -panelCross; projection[9] = -lens[2]; Matrix.multiplyMM(vp, 0, projection, 0, view, 0);
        return glide || home != 0 || leave != 0;
        }
    }
    /**
     * With a centre of 0.5, tyreHeight stays zero, so only landscape screens outside the viewer
     * shift the tyre view and zoom it to 0.72.
     */
    static float tyreCenter(boolean viewer, int width, int height) { return viewer ? .5f : width >= height ? .405f : .5f; }
    static float tyreScale(boolean viewer, int width, int height) { return viewer ? .95f : width >= height ? .72f : .95f; }
}
