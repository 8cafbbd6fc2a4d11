/*
 * Drives two engines of one WallPaperEngine service and follows which one renders through
 * HanRender log lines: an installed one on a landscape surface and a preview on a portrait one.
 * The visible preview takes rendering from the installed engine and hands it back when hidden.
 * Destroying the installed surface must unbind EGL at once. Once every engine is hidden and
 * destroyed, EGL is released after a delay, which shows in the journal.
 */
package com.dravavex.car3dwall;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.SurfaceHolder;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import system.wallpaper.WallpaperHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperHost.class)
public class WallpaperTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() throws ReflectiveOperationException {
        Harness.reset();
        // Agreement is given, so the journal is written.
        context.getSharedPreferences("drive", Context.MODE_PRIVATE).edit().putBoolean("accepted", true).commit();
    }

    @Test
    public void highestVisibleEngineRendersAndIdleReleasesEgl() throws Exception {
        WallPaperEngine service = Robolectric.buildService(WallPaperEngine.class).create().get();
        Engine installed = service.onCreateEngine();
        SurfaceHolder home = Harness.holder(1920, 1080);
        installed.onCreate(home);
        installed.onSurfaceChanged(home, PixelFormat.RGBA_8888, 1920, 1080);
        installed.onVisibilityChanged(true);
        Harness.until("the installed engine attached", () -> Harness.logged("HanRender", "host=0 1920x1080"));

        Engine preview = service.onCreateEngine();
        // WallpaperHost.preview marks this engine as the picker's preview, which logs as host 2.
        WallpaperHost.preview(preview, true);
        SurfaceHolder picker = Harness.holder(1080, 1920);
        preview.onCreate(picker);
        preview.onSurfaceChanged(picker, PixelFormat.RGBA_8888, 1080, 1920);
        // Clearing the log before each change means the following wait can pass only on a line
        // logged after it, not on the earlier host=0 attach.
        ShadowLog.clear();
        preview.onVisibilityChanged(true);
        Harness.until("the preview took over", () -> Harness.logged("HanRender", "host=2 1080x1920"));
        ShadowLog.clear();
        preview.onVisibilityChanged(false);
        Harness.until("the installed engine is back", () -> Harness.logged("HanRender", "host=0 1920x1080"));
        preview.onSurfaceDestroyed(picker);
        preview.onDestroy();

        installed.onSurfaceDestroyed(home);
        // This is asserted without waiting, so the unbind happens inside onSurfaceDestroyed; the
        // private bound field is read by reflection.
        assertNull("EGL still bound to the destroyed surface", Harness.field(RenderSlot.get(context), "bound"));
        installed.onVisibilityChanged(false);
        installed.onDestroy();
        // Advancing the main looper by 8 s lets the delayed release run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
        Harness.until("EGL released", () -> Harness.journal().contains("\"module\":\"egl\",\"event\":\"released\""));
    }
}
