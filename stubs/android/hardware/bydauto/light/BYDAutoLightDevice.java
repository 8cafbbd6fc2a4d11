/*
 * Stand-in for the car's light device service, which exists only on the car and which BydReader
 * reaches by reflection. It has the members BydReader calls and answers them from readings held by
 * area that whoever runs the app (the start, a test) sets; nothing is built in, and a reading not
 * set answers -1. deny(true) makes every reading throw SecurityException, as the service does for
 * an app without its permission.
 */
package android.hardware.bydauto.light;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BYDAutoLightDevice {
    private static final BYDAutoLightDevice INSTANCE = new BYDAutoLightDevice();
    private final Map<String, Integer> readings = new ConcurrentHashMap<>();
    private volatile boolean denied;

    public static BYDAutoLightDevice getInstance(Context context) {
        return INSTANCE;
    }

    public int getLightStatus(int area) {
        return read("status " + area);
    }

    public int getDoubleFlashLightState() {
        return read("doubleFlash");
    }

    public int getDayRunningLightState() {
        return read("dayRunning");
    }

    public int getDayTimeLightState() {
        return read("dayTime");
    }

    public int getTurnLightState(int area) {
        return read("turn " + area);
    }

    public void setLightStatus(int area, int value) {
        readings.put("status " + area, value);
    }

    public void setDoubleFlashLightState(int value) {
        readings.put("doubleFlash", value);
    }

    public void setDayRunningLightState(int value) {
        readings.put("dayRunning", value);
    }

    public void setDayTimeLightState(int value) {
        readings.put("dayTime", value);
    }

    public void setTurnLightState(int area, int value) {
        readings.put("turn " + area, value);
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
        if (denied) throw new SecurityException("light device: permission denied");
        return readings.getOrDefault(key, -1);
    }
}
