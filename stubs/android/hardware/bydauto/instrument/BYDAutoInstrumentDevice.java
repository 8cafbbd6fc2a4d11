/*
 * Stand-in for the car's instrument device service, which exists only on the car and which
 * BydReader reaches by reflection for wheel temperatures. It has the members BydReader calls and
 * answers them from readings held by area that whoever runs the app (the start, a test) sets;
 * nothing is built in, and an area with no reading answers -1. deny(true) makes every reading
 * throw SecurityException, as the service does for an app without its permission.
 */
package android.hardware.bydauto.instrument;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BYDAutoInstrumentDevice {
    private static final BYDAutoInstrumentDevice INSTANCE = new BYDAutoInstrumentDevice();
    private final Map<Integer, Integer> temperatures = new ConcurrentHashMap<>();
    private volatile boolean denied;

    public static BYDAutoInstrumentDevice getInstance(Context context) {
        return INSTANCE;
    }

    public int getWheelTemperature(int area) {
        if (denied) throw new SecurityException("instrument device: permission denied");
        return temperatures.getOrDefault(area, -1);
    }

    public void setWheelTemperature(int area, int value) {
        temperatures.put(area, value);
    }

    public void deny(boolean denied) {
        this.denied = denied;
    }

    // Drops every reading and the denial.
    public void clear() {
        temperatures.clear();
        denied = false;
    }
}
