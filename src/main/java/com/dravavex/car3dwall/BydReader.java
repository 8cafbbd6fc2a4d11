/*
 * Collects door, window, sunroof, tyre and lamp readings from vehicle device services reached
 * through reflection, and turns them into a flat map of named numbers. Each Device wraps one
 * service instance, caches the methods it looks up and returns MISSING for anything unavailable.
 * The read method calls them in a fixed order and keeps only values that pass the range checks
 * here or Readings.value. Once a device hits a security-type failure, its instance is dropped, and
 * status and available then reflect that.
 */
package com.dravavex.car3dwall;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class BydReader {
    private static final String[] AREAS = {"LEFT_FRONT", "RIGHT_FRONT", "LEFT_REAR", "RIGHT_REAR"};
    /**
     * Area codes passed to getWheelTemperature, in SIDES order: frontLeft uses 3, frontRight 1,
     * rearLeft 4 and rearRight 2.
     */
    private static final int[] TEMPERATURE_AREAS = {3, 1, 4, 2};
    private final Device body;
    private final Device lights;
    private final Device tyres;
    private final Device instrument;
    private final int[] area = new int[4];
    private final int invalid;

    BydReader(Context context) {
        this(new Device(context, "bodywork.BYDAutoBodyworkDevice"), new Device(context, "light.BYDAutoLightDevice"),
                new Device(context, "tyre.BYDAutoTyreDevice"),
                new Device(context, "instrument.BYDAutoInstrumentDevice"));
    }

    BydReader(Device body, Device lights, Device tyres, Device instrument) {
        this.body = body;
        this.lights = lights;
        this.tyres = tyres;
        this.instrument = instrument;
        for (int i = 0; i < 4; i++)
            area[i] = tyres.constant("TYRE_COMMAND_AREA_" + AREAS[i], i);
        invalid = tyres.constant("TYRE_COMMAND_INVALID_VALUE", -1);
    }

    boolean available() {
        return body.api != null || lights.api != null || tyres.api != null || instrument.api != null;
    }

    String status(int fields) {
        boolean denied = body.denied || lights.denied || tyres.denied || instrument.denied;
        // Any readings found take precedence over a permission problem, which only adds a suffix;
        // with no readings, denial is reported before availability.
        if (fields > 0) return fields + " 项" + (denied ? " · 部分受限" : "");
        if (denied) return "权限受限";
        return available() ? "无有效读数" : "接口不可用";
    }

    Map<String, Number> read() {
        Map<String, Number> out = new LinkedHashMap<>();
        for (int i = 0; i < 4; i++) {
            String side = CarState.SIDES[i];
            // Door and window areas are numbered 1 to 4 in SIDES order; the tailgate below uses
            // door area 6.
            put(out, "body.doors." + side + ".state", body.read("getDoorState", i + 1));
            put(out, "body.windows." + side + ".position", body.read("getWindowOpenPercent", i + 1));
            int temperature = instrument.read("getWheelTemperature", TEMPERATURE_AREAS[i]);
            if (temperature >= 0 && temperature <= 150) out.put("tyre." + side + ".temperature", temperature);
            int pressure = tyres.read("getTyrePressureValue", area[i]);
            // Pressure arrives in hundredths, so 250 becomes 2.5; zero, the service's invalid
            // value and anything 4092 or above are dropped.
            if (pressure > 0 && pressure != invalid && pressure < 4092)
                out.put("tyre." + side + ".pressure", pressure / 100.0);
        }
        put(out, "body.tailgate.state", body.read("getDoorState", 6));
        put(out, "body.sunroof.position", body.read("getSunroofPosition"));
        put(out, "light.side", lights.read("getLightStatus", 1));
        put(out, "light.lowBeam", lights.read("getLightStatus", 2));
        put(out, "light.highBeam", lights.read("getLightStatus", 3));
        put(out, "light.hazard", lights.read("getDoubleFlashLightState"));
        int day = lights.read("getDayRunningLightState");
        // A negative first reading, including MISSING, falls back to the second daytime-light
        // method.
        put(out, "light.daytimeRunning", day >= 0 ? day : lights.read("getDayTimeLightState"));
        for (int side = 1; side <= 2; side++) {
            int state = lights.read("getTurnLightState", side);
            // Only states 1 to 9 are kept: 1 is stored as 0 and 2 to 9 as 1.
            if (state >= 1 && state <= 9) out.put("light.turnSignal." + (side == 1 ? "left" : "right"), state == 1 ? 0 : 1);
        }
        return out;
    }

    private static void put(Map<String, Number> out, String key, int value) {
        Number checked = Readings.value(key, value);
        if (checked != null) out.put(key, checked);
    }

    static final class Device {
        static final int MISSING = Integer.MIN_VALUE;
        private Object api;
        private final Map<String, Method> methods = new HashMap<>();
        boolean denied;

        Device(Context context, String className) {
            try {
                Class<?> type = Class.forName("android.hardware.bydauto." + className);
                api = type.getMethod("getInstance", Context.class).invoke(null, context);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                failure(e);
            }
        }

        Device(Object fake) {
            api = fake;
        }

        /**
         * Unwraps invocation errors first; a SecurityException or IllegalAccessException clears
         * api, so every later read returns MISSING, while other errors leave api as it was.
         */
        private void failure(Throwable error) {
            Throwable cause = error instanceof InvocationTargetException ? error.getCause() : error;
            denied = cause instanceof SecurityException || cause instanceof IllegalAccessException;
            if (denied) api = null;
        }

        int constant(String name, int fallback) {
            if (api == null) return fallback;
            try {
                return api.getClass().getField(name).getInt(null);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                return fallback;
            }
        }

        /**
         * Looks up each method once by name, taking a single int parameter when an argument is
         * given, and invokes it with the first argument only; results that are not numbers yield
         * MISSING.
         */
        int read(String name, int... argument) {
            if (api == null) return MISSING;
            try {
                if (!methods.containsKey(name)) {
                    Class<?> type = api.getClass();
                    methods.put(name, argument.length == 0 ? type.getMethod(name) :
                            type.getMethod(name, int.class));
                }
                Method method = methods.get(name);
                if (method == null) return MISSING;
                Object value = argument.length == 0 ? method.invoke(api) : method.invoke(api, argument[0]);
                return value instanceof Number ? ((Number) value).intValue() : MISSING;
            } catch (NoSuchMethodException e) {
                // Remember missing methods so they are not looked up again.
                methods.put(name, null);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                failure(e);
            }
            return MISSING;
        }
    }
}
