/*
 * Runs the Viewer end to end under Robolectric on a 1920×1080 surface, acting only through touches
 * on its view, back presses and memory callbacks. Each test launches through Harness.reset, so the
 * shared RenderSlot is rebuilt and the UiPlus host is either registered with the given access and
 * fields or made unbindable. Results are read from Desk, the prefs, the on-disk journal, ShadowLog
 * and private fields of RenderSlot, its renderer and Orbit, polling with Harness.until wherever
 * worker threads do the work.
 */
package com.dravavex.car3dwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.uiplus.host.UiPlusHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The viewer's jobs, through touches on its view as a person would make them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static final int W = 1920, H = 1080;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("drive", Context.MODE_PRIVATE);
    private Viewer viewer;
    private View view;
    private Desk desk;

    private void launch(boolean agreed, UiPlusHost host) throws Exception {
        // The reset comes first so that RenderSlot.get below returns a slot built for this launch,
        // and the consent flag is committed synchronously before the Viewer starts.
        Harness.reset(host);
        prefs.edit().putBoolean("accepted", agreed).commit();
        viewer = Harness.launch(W, H).get();
        view = Harness.view(viewer);
        desk = RenderSlot.get(app).desk;
        String shown = agreed ? "car ms=" : "scene ms=";
        // The viewer counts as ready once the HanRender log shows "car ms=" with consent, or
        // "scene ms=" without it.
        Harness.until(shown, () -> Harness.logged("HanRender", shown));
    }

    private void touch(long down, int action, float x, float y) {
        // Reusing the gesture's down time ties DOWN, the MOVEs and UP into one gesture, while each
        // event time follows the looper's clock.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void pause(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tap(float x, float y) {
        Harness.tap(view, x, y);
    }

    private void doubleTap(float x, float y) {
        // Each tap holds for 40 ms, so the two downs land 160 ms apart.
        tap(x, y);
        pause(120);
        tap(x, y);
    }

    /** A tap at a point in panel units, placed as Desk lays out the viewer's panel. */
    private void panel(float x, float y) {
        // For panel(300, 335) the screen x is left(1920, 1080, true) + 300 × scale, which is 72.96
        // + 300 × scale per DeskTest.
        float scale = desk.panelScale(W, H, true);
        tap(desk.left(W, H, true) + x * scale, Desk.panelTop(W, H, true) + y * scale);
    }

    private void openPanel() {
        // Waits 1000 ms of quiet first, then double-taps (100, 180), the spot where a single tap
        // leaves the panel shut in the clock test.
        pause(1000);
        doubleTap(100, 180);
    }

    private Object renderer() {
        return Harness.field(RenderSlot.get(app), "renderer");
    }

    @Test
    public void noticeBlocksEverythingUntilAgreed() throws Exception {
        launch(false, null);
        openPanel();
        tap(W / 2f, H / 2f);
        // Neither the panel nor the centre tap gets through while the notice is up.
        assertFalse(desk.open || desk.agreed || prefs.getBoolean("accepted", false));
        float scale = Desk.noticeScale(W, H, true);
        // The AGREE button's centre is offset from the notice's point (296, 164), which sits at
        // the screen centre, and then scaled to pixels.
        tap(W * .5f + (Desk.AGREE.centerX() - 296) * scale, H * .5f + (Desk.AGREE.centerY() - 164) * scale);
        assertTrue(desk.agreed && prefs.getBoolean("accepted", false));
        // Agreeing is expected to write a startup event to the on-disk journal.
        Harness.until("the journal's startup", () -> Harness.journal().contains("\"event\":\"startup\""));
    }

    @Test
    public void cameraOrbitsReturnsHomeAndInspectsWheels() throws Exception {
        // Access is granted for the four tyre pressures, but no value is set yet.
        UiPlusHost host = new UiPlusHost("granted", false, "tyre.frontLeft.pressure", "tyre.frontRight.pressure",
                "tyre.rearLeft.pressure", "tyre.rearRight.pressure");
        launch(true, host);
        Orbit orbit = (Orbit) Harness.field(RenderSlot.get(app), "orbit");
        float home = orbit.basis[0];
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 800, 500);
        // Six moves 50 px apart, 16 ms between them, drag the camera 300 px to the right.
        for (int x = 850; x <= 1100; x += 50) {
            pause(16);
            touch(down, MotionEvent.ACTION_MOVE, x, 500);
        }
        touch(down, MotionEvent.ACTION_UP, 1100, 500);
        Harness.until("the drag to turn the camera", () -> Math.abs(orbit.basis[0] - home) > .05);
        pause(1000);
        doubleTap(W / 2f, H / 2f);
        // Homing after the centre double tap is expected to take at least 1100 ms of app clock.
        long homing = SystemClock.uptimeMillis();
        Harness.until("the camera back home", () -> orbit.basis[0] == home);
        assertTrue(SystemClock.uptimeMillis() - homing >= 1100);

        // A wheel's point on the screen, as the camera shows it at home.
        VehicleProfile profile = (VehicleProfile) Harness.field(RenderSlot.get(app), "profile");
        // wheels holds x,z pairs; the sign test picks pair 0 or 2, whichever wheel is on the same
        // z side as the eye.
        int wheel = orbit.eye[2] * profile.wheels[1] >= 0 ? 0 : 2;
        float[] point = new float[4];
        Matrix.multiplyMV(point, 0, orbit.vp, 0, new float[]{profile.wheels[wheel], .353f, profile.wheels[wheel + 1] * 1.09f, 1}, 0);
        // Applies the perspective divide, then maps normalized device coordinates to pixels with y
        // flipped, since the screen's origin is at the top left.
        float x = (point[0] / point[3] + 1) * W / 2, y = (1 - point[1] / point[3]) * H / 2;
        pause(1000);
        tap(x, y);
        assertFalse(orbit.inspecting());
        host.set("tyre.frontLeft.pressure", 250);
        // One pressure reading from the host is enough to set desk.state.tyres, matching
        // CarStateTest.
        Harness.until("tyre readings", () -> desk.state.tyres);
        pause(1000);
        tap(x, y);
        assertTrue(orbit.inspecting());
        Harness.until("the tyre HUD", () -> Integer.valueOf(2).equals(Harness.field(Harness.field(renderer(), "hud"), "mode")));
    }

    @Test
    public void clockDoubleTapOpensThePanelAndBackClosesIt() throws Exception {
        launch(true, null);
        pause(1000);
        tap(100, 180);
        assertFalse(desk.open);
        openPanel();
        assertTrue(desk.open && !desk.diagnostics);
        assertEquals(1, Harness.field(desk.reports, "settings"));
        viewer.onBackPressed();
        assertFalse(desk.open);
    }

    @Test
    public void settingsChangePersistAndReachTheRenderer() throws Exception {
        launch(true, null);
        openPanel();
        panel(24 + 62 * 4 + 31, 141);
        panel(200, 209);
        panel(250, 209 + 23 + 54 * 2 + 27);
        panel(126 + 89 * 2 + 40, 272);
        panel(300, 335);
        // Plate keys sit in rows of 7 cells, each 54 units square, starting from (21, 182); key 6
        // is tapped at (21 + 6 × 54 + 27, 182 + 27) = (372, 209).
        for (int key : new int[]{0, 0, 1, 2, 3, 4, 5, 6}) panel(21 + key % 7 * 54 + 27, 182 + key / 7 * 54 + 27);
        panel(300, 500);
        panel(300, 335);
        panel(48, 209);
        panel(60, 500);
        assertEquals("4 2 2 true 京A123456", desk.finish + " " + desk.theme + " " + desk.mode + " " + desk.night + " " + desk.plate);
        // A second Desk read from the same prefs shows which choices persist; night is left out of
        // this check.
        Desk again = new Desk(prefs);
        assertEquals("4 2 2 京A123456", again.finish + " " + again.theme + " " + again.mode + " " + again.plate);
        // The renderer takes these values on its own schedule, so the test polls until the image,
        // theme, night and plate all match.
        Harness.until("the renderer's winter night and plate", () -> desk.image().equals("winter-night.jpg")
                && Integer.valueOf(2).equals(Harness.field(renderer(), "theme")) && Boolean.TRUE.equals(Harness.field(renderer(), "night"))
                && desk.plate.equals(Harness.field(renderer(), "number")));

        panel(210, 510);
        assertFalse(desk.open);
        Intent picker = shadowOf(viewer).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        // With checkActivities on, Robolectric refuses intents that nothing resolves; only the
        // chooser is registered, so the second tap is expected to fall back to it.
        shadowOf(app).checkActivities(true);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), chooser);
        openPanel();
        panel(210, 510);
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(viewer).getNextStartedActivity().getAction());
    }

    @Test
    public void diagnosticsPageRedetectsAndAuthorizesOnlyWhenAllowed() throws Exception {
        // The host offers no access yet but allows asking, for a single door field.
        launch(true, new UiPlusHost("none", true, "body.doors.frontLeft.state"));
        Harness.until("the host's offer", () -> desk.state.canRequest);
        openPanel();
        panel(210, 450);
        assertTrue(desk.diagnostics);
        panel(60, 420);
        // Redetect unbinds exactly one connection, and a new connection soon reports canRequest
        // again.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        Harness.until("the host again", () -> desk.state.canRequest);
        panel(330, 420);
        Harness.until("granted access", () -> desk.state.access.equals("已授权"));
        assertNull(Harness.field(desk.reports, "archive"));
        assertEquals(Reports.Page.NONE, desk.reports.page);
        // Once access is granted, the same spot starts packing a report instead.
        panel(330, 420);
        assertEquals(Reports.Page.PACKING, desk.reports.page);
    }

    @Test
    public void memoryTrimsLowerQualityAndRecoveryStepsBack() throws Exception {
        launch(true, null);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.lowMemory = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // lowMemory plus a running-low trim lowers quality to REDUCED; a critical trim goes to
        // BACKGROUND and unloads the model.
        viewer.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        Harness.until("reduced quality", () -> Harness.field(RenderSlot.get(app), "quality").toString().equals("REDUCED"));
        viewer.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        Harness.until("background quality without the model", () -> Harness.field(RenderSlot.get(app), "quality").toString().equals("BACKGROUND")
                && Boolean.FALSE.equals(Harness.field(RenderSlot.get(app), "loaded")));
        Harness.until("the journal's quality entries", () -> Harness.journal().contains("\"to\":\"BACKGROUND\""));
        memory.lowMemory = false;
        // 900 MiB free against a 300 MiB threshold, with lowMemory off, lets quality climb back.
        memory.availMem = 900L << 20;
        memory.threshold = 300L << 20;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        Harness.until("a step up", () -> Harness.field(RenderSlot.get(app), "quality").toString().equals("REDUCED"));
        long stepped = SystemClock.uptimeMillis();
        Harness.until("full quality", () -> Harness.field(RenderSlot.get(app), "quality").toString().equals("FULL"));
        // The step from REDUCED to FULL is expected no sooner than 9 s after the first step up.
        assertTrue(SystemClock.uptimeMillis() - stepped >= 9_000);
    }
}
