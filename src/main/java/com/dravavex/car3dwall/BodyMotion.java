/*
 * Eases the car's movable body parts toward the state last passed to step. Eleven channels move
 * independently: doors at 0–3, windows 4–7, tailgate 8, sunroof 9 and lamps 10. The caller must
 * call step every frame with the current time, and step rebuilds the six hinge transforms from the
 * channel values. The constructor groups each mesh's index ranges into slices tagged with the part
 * whose transform moves them.
 */
package com.dravavex.car3dwall;

import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BodyMotion {
    static final String[] KEYS = {"Door_FL", "Door_FR", "Door_RL", "Door_RR", "Trunk", "Sunroof"};
    /**
     * Full-travel time in milliseconds for each channel, shortened for smaller moves in step.
     */
    private static final int[] duration = {860, 860, 860, 860, 1150, 1150, 1150, 1150, 1240, 1400, 640};
    private final float[][] axes = new float[6][];
    final float[][] transforms = new float[6][16];
    final float[] identity = new float[16];
    final float[] value = new float[11];
    final float[] from = new float[11];
    final float[] goal = new float[11];
    private final long[] begin = new long[11];
    final List<List<Slice>> sections = new ArrayList<>();
    CarState state = CarState.OFFLINE;
    boolean blink;
    boolean exposed;

    BodyMotion(VehicleProfile vehicle, boolean liveLamps) throws JSONException {
        Matrix.setIdentityM(identity, 0);
        goal[10] = value[10] = liveLamps ? 1 : 0;
        // One slice list per mesh, in mesh order; a part with no entry in parts keeps a null axis
        // and therefore an identity transform.
        for (int i = 0; i < vehicle.meshes.size(); i++) sections.add(new ArrayList<>());
        for (int i = 0; i < 6; i++) {
            JSONArray list = vehicle.parts.optJSONArray(KEYS[i]);
            if (list == null) continue;
            axes[i] = VehicleProfile.floats(vehicle.hinges.getJSONArray(KEYS[i]));
            for (int j = 0; j < list.length(); j++) {
                JSONObject part = list.getJSONObject(j);
                int section = part.getInt("index");
                // Only the moving sunroof panel meshes follow the sunroof transform.
                if (i == 5 && !vehicle.meshes.get(section).name.startsWith("Sunroof_3")) continue;
                sections.get(section).add(new Slice(i, part.getInt("start"), part.getInt("count")));
            }
        }
        for (List<Slice> slices : sections)
            slices.sort(Comparator.comparingInt(slice -> slice.first));
    }

    boolean step(CarState next, boolean liveLamps, long now) {
        // Unknown lamps (negative) fall back to liveLamps, and high beam 2 is clamped to 1, so the
        // lamp channel only ever targets 0 or 1.
        int lampGoal = next.lamps < 0 ? (liveLamps ? 1 : 0) : Math.min(next.lamps, 1);
        if (next != state || goal[10] != lampGoal) {
            for (int i = 0; i < 11; i++) {
                float target = i < 10 ? next.position[i] : lampGoal;
                if (target != goal[i]) {
                    // Only channels whose target changed restart, and they start from their
                    // current eased value, so reversing a door halfway continues smoothly from
                    // where it is.
                    from[i] = value[i];
                    goal[i] = target;
                    begin[i] = now;
                }
            }
            state = next;
        }
        blink = now / 380 % 2 == 0;
        boolean active = false;
        exposed = false;
        for (int i = 0; i < 11; i++) {
            if (value[i] != goal[i]) {
                // Shorter moves take proportionally less time, down to a floor of 27%: a door
                // going from 0 to 1 takes 860 ms, while 0 to 0.5 gives a span of .635, about 546
                // ms.
                float span = .27F + .73F * Math.abs(goal[i] - from[i]);
                float progress = Math.min(1, (now - begin[i]) / (duration[i] * span));
                // Smoothstep easing between the start and target values.
                value[i] = progress == 1 ? goal[i] :
                        from[i] + (goal[i] - from[i]) * progress * progress * (3 - 2 * progress);
                active |= progress < 1;
            }
            exposed |= i < 10 && value[i] > 0;
        }
        for (int i = 0; i < 6; i++) {
            float[] matrix = transforms[i];
            float[] axis = axes[i];
            Matrix.setIdentityM(matrix, 0);
            if (axis == null) continue;
            // Translating to the hinge point, transforming, then translating back makes each
            // motion pivot about the hinge; the stored point (a0, a1, a2) is placed at (a2, a1,
            // -a0).
            Matrix.translateM(matrix, 0, axis[2], axis[1], -axis[0]);
            if (i < 4)
                Matrix.rotateM(matrix, 0, (i % 2 == 0 ? -1 : 1) * value[i] * (i < 2 ? 58.44F : 62.45F), 0, 1, 0);
            else if (i == 4)
                Matrix.rotateM(matrix, 0, value[8] * 71.05F, 0, 0, -1);
            else {
                // The panel lifts and tilts over the first 22% of travel, then only slides: at
                // value .11 it is half raised, and at .5 it is fully raised and shifted by -.2425.
                float panel = Math.min(1, value[9] / .22F);
                Matrix.translateM(matrix, 0, -.485F * value[9], .065F * panel, 0);
                Matrix.rotateM(matrix, 0, 2.06F * panel, 0, 0, -1);
            }
            Matrix.translateM(matrix, 0, -axis[2], -axis[1], axis[0]);
        }
        return active;
    }

    static final class Slice {
        final int part;
        final int first;
        final int count;

        Slice(int part, int first, int count) {
            this.part = part;
            this.first = first;
            this.count = count;
        }
    }
}
