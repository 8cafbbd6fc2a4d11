/*
 * Test helpers: a fresh process-wide RenderSlot per test, with or without the UiPlus host, a SurfaceHolder with a real Surface
 * (Robolectric's own holder has none), waiting that lets the worker threads run while the main
 * looper and the clock move on, and the journal and log as written. The maker's web service
 * stand-in is started once and named in carscape.api before DriveApi loads; reset() clears its
 * faults.
 */
package com.dravavex.car3dwall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.uiplus.host.UiPlusHost;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

final class Harness {
    private Harness() {}

    static final MakerServer SERVICE;
    static {
        try {
            SERVICE = MakerServer.start(0);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("carscape.api", SERVICE.base());
    }

    static void reset() throws ReflectiveOperationException {
        reset(null);
    }

    /**
     * With no host, the UiPlus host app counts as not installed, so binding to it fails as on a
     * device (Robolectric's bindService would otherwise connect a null binder).
     */
    static void reset(UiPlusHost host) throws ReflectiveOperationException {
        if (host != null) host.register(RuntimeEnvironment.getApplication());
        else shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(VehicleFeed.ACTION);
        SERVICE.status = 200;
        SERVICE.code = 0;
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

    /**
     * Robolectric's clock stands still unless advanced, and the worker threads' delayed posts wait
     * on it: each step advances it 50 ms, running the main looper's due work, then sleeps 20 ms.
     */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    /** Starts the Viewer as the launcher does and hands it a surface of the given size. */
    static ActivityController<Viewer> launch(int width, int height) {
        ActivityController<Viewer> viewer = Robolectric.buildActivity(Viewer.class).setup();
        viewer.get().surfaceChanged(holder(width, height), PixelFormat.RGBA_8888, width, height);
        return viewer;
    }

    /** The view that takes the Viewer's touches. */
    static View view(Viewer viewer) {
        return ((ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** A finger down and up again 40 ms later on the app's clock. */
    static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The diagnostics journal's lines as they stand on disk. */
    static String journal() {
        StringBuilder text = new StringBuilder();
        File[] parts = new File(RuntimeEnvironment.getApplication().getFilesDir(), "diagnostics").listFiles();
        if (parts != null) {
            Arrays.sort(parts);
            for (File part : parts) {
                try {
                    text.append(new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8));
                } catch (IOException error) {
                    throw new UncheckedIOException(error);
                }
            }
        }
        return text.toString();
    }

    /** A private field of the app's own classes, read as the test's evidence; a class for target reads a static one. */
    static Object field(Object target, String name) {
        try {
            Field field = (target instanceof Class<?> type ? type : target.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }
}
