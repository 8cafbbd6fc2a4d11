/*
 * Stand-in for the car's instrument device service, which exists only on the car and which
 * BydReader reaches by reflection for wheel temperatures. It has the member BydReader calls and
 * answers it from readings held by area that whoever runs the app sets; nothing is built in, and
 * an area with no reading answers -1.
 */
package android.hardware.bydauto.instrument;

import android.content.Context;
import android.hardware.bydauto.StandInDevice;

public final class BYDAutoInstrumentDevice extends StandInDevice {
    private static final BYDAutoInstrumentDevice INSTANCE = new BYDAutoInstrumentDevice();

    public static BYDAutoInstrumentDevice getInstance(Context context) {
        return INSTANCE;
    }

    public int getWheelTemperature(int area) {
        return read("temperature " + area, -1);
    }

    public void setWheelTemperature(int area, int value) {
        set("temperature " + area, value);
    }
}
