/*
 * Stand-in for the car's tyre device service, which exists only on the car and which BydReader
 * reaches by reflection. It has the members BydReader calls, the area and invalid-value constants
 * among them, and answers pressures from readings held by area that whoever runs the app (the
 * start, a test) sets; nothing is built in, and an area with no reading answers
 * TYRE_COMMAND_INVALID_VALUE. deny(true) makes every reading throw SecurityException, as the
 * service does for an app without its permission.
 */
package android.hardware.bydauto.tyre;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BYDAutoTyreDevice {
    public static final int TYRE_COMMAND_AREA_LEFT_FRONT = 1;
    public static final int TYRE_COMMAND_AREA_RIGHT_FRONT = 2;
    public static final int TYRE_COMMAND_AREA_LEFT_REAR = 3;
    public static final int TYRE_COMMAND_AREA_RIGHT_REAR = 4;
    public static final int TYRE_COMMAND_INVALID_VALUE = 0xFFFF;
    private static final BYDAutoTyreDevice INSTANCE = new BYDAutoTyreDevice();
    private final Map<Integer, Integer> pressures = new ConcurrentHashMap<>();
    private volatile boolean denied;

    public static BYDAutoTyreDevice getInstance(Context context) {
        return INSTANCE;
    }

    // In hundredths of a bar, as BydReader reads it.
    public int getTyrePressureValue(int area) {
        if (denied) throw new SecurityException("tyre device: permission denied");
        return pressures.getOrDefault(area, TYRE_COMMAND_INVALID_VALUE);
    }

    public void setTyrePressureValue(int area, int value) {
        pressures.put(area, value);
    }

    public void deny(boolean denied) {
        this.denied = denied;
    }

    // Drops every reading and the denial.
    public void clear() {
        pressures.clear();
        denied = false;
    }
}
