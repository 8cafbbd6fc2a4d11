/*
 * Stand-in for the car's light device service, which exists only on the car and which BydReader
 * reaches by reflection. It has the members BydReader calls and answers them from readings held by
 * area that whoever runs the app sets; nothing is built in, and a reading not set answers -1.
 */
package android.hardware.bydauto.light;

import android.content.Context;
import android.hardware.bydauto.StandInDevice;

public final class BYDAutoLightDevice extends StandInDevice {
    private static final BYDAutoLightDevice INSTANCE = new BYDAutoLightDevice();

    public static BYDAutoLightDevice getInstance(Context context) {
        return INSTANCE;
    }

    public int getLightStatus(int area) {
        return read("status " + area, -1);
    }

    public int getDoubleFlashLightState() {
        return read("doubleFlash", -1);
    }

    public int getDayRunningLightState() {
        return read("dayRunning", -1);
    }

    public int getDayTimeLightState() {
        return read("dayTime", -1);
    }

    public int getTurnLightState(int area) {
        return read("turn " + area, -1);
    }

    public void setLightStatus(int area, int value) {
        set("status " + area, value);
    }

    public void setDoubleFlashLightState(int value) {
        set("doubleFlash", value);
    }

    public void setDayRunningLightState(int value) {
        set("dayRunning", value);
    }

    public void setDayTimeLightState(int value) {
        set("dayTime", value);
    }

    public void setTurnLightState(int area, int value) {
        set("turn " + area, value);
    }
}
