/*
 * Test helpers: a fresh process-wide RenderSlot per test, a SurfaceHolder with a real Surface
 * (Robolectric's own holder has none), and waiting that lets the worker threads run while the main
 * looper is idled.
 */
package com.dravavex.car3dwall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

final class Harness {
    private Harness() {}

    static void reset() throws ReflectiveOperationException {
        Field shared = RenderSlot.class.getDeclaredField("shared");
        shared.setAccessible(true);
        shared.set(null, null);
        ShadowLog.clear();
    }

    static SurfaceHolder holder(int width, int height) {
        Surface surface = new Surface(new SurfaceTexture(0));
        return (SurfaceHolder) Proxy.newProxyInstance(Harness.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSurface": return surface;
                        case "getSurfaceFrame": return new Rect(0, 0, width, height);
                        case "isCreating": return false;
                        default: return null;
                    }
                });
    }

    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }
}
