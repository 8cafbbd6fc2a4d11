/*
 * Holds one snapshot of vehicle status, built by merging a JSON snapshot with native readings and
 * then decoding the merged keys into animation positions, tyre values and lamp flags. The two same
 * methods compare status text and readings separately, so a caller can tell which kind of change
 * occurred; updated takes part in neither.
 */
package com.dravavex.car3dwall;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class CarState {
    static final String[] SIDES = {"frontLeft", "frontRight", "rearLeft", "rearRight"};
    /**
     * With no fields, count is 0, so this state is never online.
     */
    static final CarState OFFLINE = new CarState(new JSONObject(), Collections.emptyMap(), "检测中", 0);
    final float[] position = new float[10];
    final float[] pressure = new float[4];
    final float[] temperature = new float[4];
    final boolean left;
    final boolean right;
    final boolean online;
    final boolean tyres;
    final boolean canRequest;
    final long updated;
    final int nativeCount;
    final String nativeStatus;
    final String host;
    final String access;
    final String stream;
    final int count;
    final int daylight;
    final int side;
    final int lamps;

    CarState(JSONObject snapshot, Map<String, Number> sdk, String sdkStatus, long localUpdate) {
        nativeCount = sdk.size();
        nativeStatus = sdkStatus;
        host = snapshot.optString("host", "未连接");
        access = snapshot.optString("access", "—");
        stream = snapshot.optString("stream", "未订阅");
        // The newer of the local and snapshot timestamps wins; a snapshot without updated counts
        // as 0.
        updated = Math.max(localUpdate, snapshot.optLong("updated"));
        Map<String, Object> fields = new HashMap<>();
        JSONObject source = snapshot.optJSONObject("fields");
        if (source != null) {
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                fields.put(key, source.opt(key));
            }
        }
        // Native readings override the snapshot fields.
        fields.putAll(sdk);
        JSONObject merged = new JSONObject(fields);
        count = merged.length();
        online = count > 0;
        canRequest = snapshot.optBoolean("canRequest");
        boolean hasPressure = false;
        for (int i = 0; i < 4; i++) {
            String side = SIDES[i];
            position[i] = merged.optInt("body.doors." + side + ".state");
            // Window and sunroof percentages scale to 0–1, so 40 becomes 0.4; door and tailgate
            // states are used as they are, and any missing key gives 0.
            position[i + 4] = merged.optInt("body.windows." + side + ".position") * .01F;
            // optDouble yields NaN for a missing tyre value, and tyres becomes true if at least
            // one pressure is present.
            pressure[i] = (float) merged.optDouble("tyre." + side + ".pressure");
            temperature[i] = (float) merged.optDouble("tyre." + side + ".temperature");
            hasPressure |= !Float.isNaN(pressure[i]);
        }
        tyres = hasPressure;
        position[8] = merged.optInt("body.tailgate.state");
        position[9] = merged.optInt("body.sunroof.position") * .01F;
        boolean hazard = merged.optInt("light.hazard") == 1;
        // Hazard forces both turn indicators on.
        left = hazard || merged.optInt("light.turnSignal.left") == 1;
        right = hazard || merged.optInt("light.turnSignal.right") == 1;
        daylight = merged.optInt("light.daytimeRunning", -1);
        side = merged.optInt("light.side", -1);
        // Unknown arises only when neither beam reads 0: high -1 with low 0 gives 0, while both at
        // -1 gives -1.
        int high = merged.optInt("light.highBeam", -1);
        int low = merged.optInt("light.lowBeam", -1);
        // 2 = high beam, 1 = low beam, 0 = off, -1 = unknown.
        lamps = high == 1 ? 2 : low == 1 ? 1 : (high != 0 && low != 0) ? -1 : 0;
    }

    boolean sameStatus(CarState other) {
        return nativeCount == other.nativeCount && nativeStatus.equals(other.nativeStatus)
                && host.equals(other.host) && access.equals(other.access) && stream.equals(other.stream) &&
                count == other.count && canRequest == other.canRequest;
    }

    boolean sameReadings(CarState other) {
        // Arrays.equals compares floats by bit pattern, so NaN tyre values count as equal and
        // missing readings do not register as a change.
        return left == other.left && right == other.right && online == other.online &&
                lamps == other.lamps && daylight == other.daylight && side == other.side &&
                Arrays.equals(position, other.position) && Arrays.equals(pressure, other.pressure) &&
                Arrays.equals(temperature, other.temperature);
    }
}
