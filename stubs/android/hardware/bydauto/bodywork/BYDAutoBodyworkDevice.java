/*
 * Stand-in for the car's bodywork device service, which exists only on the car and which BydReader
 * reaches by reflection. It has the members BydReader calls and answers them from readings held by
 * area that whoever runs the app (the start, a test) sets; nothing is built in, and an area with no
 * reading answers -1. deny(true) makes every reading throw SecurityException, as the service does
 * for an app without its permission.
 */
package android.hardware.bydauto.bodywork;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BYDAutoBodyworkDevice {
    private static final BYDAutoBodyworkDevice INSTANCE = new BYDAutoBodyworkDevice();
    private final Map<String, Integer> readings = new ConcurrentHashMap<>();
    private volatile boolean denied;

    public static BYDAutoBodyworkDevice getInstance(Context context) {
        return INSTANCE;
    }

    public int getDoorState(int area) {
        return read("door " + area);
    }

    public int getWindowOpenPercent(int area) {
        return read("window " + area);
    }

    public int getSunroofPosition() {
        return read("sunroof");
    }

    public void setDoorState(int area, int value) {
        readings.put("door " + area, value);
    }

    public void setWindowOpenPercent(int area, int value) {
        readings.put("window " + area, value);
    }

    public void setSunroofPosition(int value) {
        readings.put("sunroof", value);
    }

    public void deny(boolean denied) {
        this.denied = denied;
    }

    // Drops every reading and the denial.
    public void clear() {
        readings.clear();
        denied = false;
    }

    private int read(String key) {
        if (denied) throw new SecurityException("bodywork device: permission denied");
        return readings.getOrDefault(key, -1);
    }
}
