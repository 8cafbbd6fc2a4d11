/*
 * Stand-in for the car's tyre device service, which exists only on the car and which BydReader
 * reaches by reflection. It has the members BydReader calls, the area and invalid-value constants
 * among them, and answers pressures from readings held by area that whoever runs the app sets;
 * nothing is built in, and an area with no reading answers TYRE_COMMAND_INVALID_VALUE.
 */
package android.hardware.bydauto.tyre;

import android.content.Context;
import android.hardware.bydauto.StandInDevice;

public final class BYDAutoTyreDevice extends StandInDevice {
    public static final int TYRE_COMMAND_AREA_LEFT_FRONT = 1;
    public static final int TYRE_COMMAND_AREA_RIGHT_FRONT = 2;
    public static final int TYRE_COMMAND_AREA_LEFT_REAR = 3;
    public static final int TYRE_COMMAND_AREA_RIGHT_REAR = 4;
    public static final int TYRE_COMMAND_INVALID_VALUE = 0xFFFF;
    private static final BYDAutoTyreDevice INSTANCE = new BYDAutoTyreDevice();

    public static BYDAutoTyreDevice getInstance(Context context) {
        return INSTANCE;
    }

    // In hundredths of a bar, as BydReader reads it.
    public int getTyrePressureValue(int area) {
        return read("pressure " + area, TYRE_COMMAND_INVALID_VALUE);
    }

    public void setTyrePressureValue(int area, int value) {
        set("pressure " + area, value);
    }
}
