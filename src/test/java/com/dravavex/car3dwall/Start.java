/*
 * Starts the app in its host, Robolectric, with the stand-ins from stubs/: the maker's web service
 * on loopback (named in carscape.api), the UiPlus host, and a car state on the device services. It
 * does the host's part only: the Viewer on a 1920x1080 surface, then the installed wallpaper, then
 * the picker's preview, each shown for some seconds of the app's clock. Taps come from whoever
 * runs it, as -Dtaps=x,y;x,y,2;... (",2" makes a double tap), delivered through the Viewer's view
 * a second apart. It prints the app's HanRender and DriveLog log lines and the diagnostics journal
 * it wrote. Not part of the default test run: mvn -q test -Dtest=Start
 */
package com.dravavex.car3dwall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PixelFormat;
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice;
import android.hardware.bydauto.light.BYDAutoLightDevice;
import android.hardware.bydauto.tyre.BYDAutoTyreDevice;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;

import com.uiplus.host.UiPlusHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import system.wallpaper.WallpaperHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperHost.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the app's clock on for the given time, letting the app's threads work alongside. */
    private static void run(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private WallpaperService.Engine engine(WallpaperService service, boolean preview, int width, int height) {
        WallpaperService.Engine engine = service.onCreateEngine();
        WallpaperHost.preview(engine, preview);
        SurfaceHolder holder = Harness.holder(width, height);
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        return engine;
    }

    @Test
    public void run() throws Exception {
        UiPlusHost host = new UiPlusHost("none", true, "body.doors.frontLeft.state", "body.tailgate.state",
                "light.lowBeam", "light.daytimeRunning", "tyre.frontLeft.temperature");
        Harness.reset(host);
        Harness.SERVICE.release("0.1.2", 3, "https://downloads.carscape.example/car3dwall");
        host.set("light.lowBeam", 1);
        host.set("light.daytimeRunning", 1);
        host.set("tyre.frontLeft.temperature", 28);
        BYDAutoBodyworkDevice.getInstance(app).setDoorState(2, 1);
        BYDAutoBodyworkDevice.getInstance(app).setWindowOpenPercent(1, 40);
        BYDAutoLightDevice.getInstance(app).setTurnLightState(1, 2);
        int[] areas = {BYDAutoTyreDevice.TYRE_COMMAND_AREA_LEFT_FRONT, BYDAutoTyreDevice.TYRE_COMMAND_AREA_RIGHT_FRONT,
                BYDAutoTyreDevice.TYRE_COMMAND_AREA_LEFT_REAR, BYDAutoTyreDevice.TYRE_COMMAND_AREA_RIGHT_REAR};
        for (int i = 0; i < 4; i++) BYDAutoTyreDevice.getInstance(app).setTyrePressureValue(areas[i], 248 + i);

        ActivityController<Viewer> viewer = Harness.launch(1920, 1080);
        View view = Harness.view(viewer.get());
        run(3000);
        for (String point : System.getProperty("taps", "").split(";")) {
            if (point.isBlank()) continue;
            String[] parts = point.trim().split(",");
            float x = Float.parseFloat(parts[0]), y = Float.parseFloat(parts[1]);
            Harness.tap(view, x, y);
            if (parts.length > 2 && parts[2].trim().equals("2")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
                Harness.tap(view, x, y);
            }
            System.out.println("tap " + point.trim());
            run(1000);
        }
        run(3000);
        viewer.pause().stop();

        WallpaperService wallpaper = Robolectric.buildService(WallPaperEngine.class).create().get();
        WallpaperService.Engine installed = engine(wallpaper, false, 1920, 1080);
        run(5000);
        WallpaperService.Engine preview = engine(wallpaper, true, 1080, 1920);
        run(5000);
        preview.onVisibilityChanged(false);
        preview.onSurfaceDestroyed(preview.getSurfaceHolder());
        preview.onDestroy();
        run(2000);
        installed.onVisibilityChanged(false);
        run(10000);

        System.out.println("---- log ----");
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.equals("HanRender") || item.tag.equals("DriveLog")) System.out.println(item.tag + ": " + item.msg);
        System.out.println("---- journal ----");
        System.out.print(Harness.journal());
    }
}
