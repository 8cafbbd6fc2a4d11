/*
 * Not part of the car: the part the stand-ins for its device services in the packages below share.
 * It holds readings by key that whoever runs the app (the start, a test) sets, answers a key with
 * no reading with the device's own no-reading value, and after deny(true) throws
 * SecurityException on every reading, as a device service does for an app without its permission.
 */
package android.hardware.bydauto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class StandInDevice {
    private final Map<String, Integer> readings = new ConcurrentHashMap<>();
    private volatile boolean denied;

    public void deny(boolean denied) {
        this.denied = denied;
    }

    // Drops every reading and the denial.
    public void clear() {
        readings.clear();
        denied = false;
    }

    protected final void set(String key, int value) {
        readings.put(key, value);
    }

    protected final int read(String key, int none) {
        if (denied) throw new SecurityException(getClass().getSimpleName() + ": permission denied");
        return readings.getOrDefault(key, none);
    }
}
