/*
 * Stand-in for the car's bodywork device service, which exists only on the car and which BydReader
 * reaches by reflection. It has the members BydReader calls and answers them from readings held by
 * area that whoever runs the app sets; nothing is built in, and an area with no reading answers -1.
 */
package android.hardware.bydauto.bodywork;

import android.content.Context;
import android.hardware.bydauto.StandInDevice;

public final class BYDAutoBodyworkDevice extends StandInDevice {
    private static final BYDAutoBodyworkDevice INSTANCE = new BYDAutoBodyworkDevice();

    public static BYDAutoBodyworkDevice getInstance(Context context) {
        return INSTANCE;
    }

    public int getDoorState(int area) {
        return read("door " + area, -1);
    }

    public int getWindowOpenPercent(int area) {
        return read("window " + area, -1);
    }

    public int getSunroofPosition() {
        return read("sunroof", -1);
    }

    public void setDoorState(int area, int value) {
        set("door " + area, value);
    }

    public void setWindowOpenPercent(int area, int value) {
        set("window " + area, value);
    }

    public void setSunroofPosition(int value) {
        set("sunroof", value);
    }
}
