/*
 * Drives the viewer's Desk with touch events and follows the Reports page it exposes, against the
 * shared SERVICE from Harness. Each test starts from a reset harness with the agreement stored and
 * a 1920x1080 viewer launched, then opens the panel and presses buttons placed in panel units.
 * Only the first page after a press is asserted directly. Later pages arrive asynchronously, so
 * the tests wait on reports.page with Harness.until.
 */
package com.dravavex.car3dwall;

import static com.dravavex.car3dwall.Harness.SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Upload logs, update checks and usage reports, driven through the viewer's desk. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private static final int W = 1920, H = 1080;
    private Desk desk;
    private Reports reports;

    // An agreed viewer with a surface, so logging and usage counting run.
    @Before
    public void start() throws ReflectiveOperationException {
        Harness.reset();
        prefs("drive").edit().putBoolean("accepted", true).commit();
        // RenderSlot.get on the launched viewer gives the slot holding the desk, and reports is
        // the Reports object that desk uses.
        desk = RenderSlot.get(Harness.launch(W, H).get()).desk;
        reports = desk.reports;
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void touch(float x, float y, long time) {
        // Each tap is a down and an up at the same point and time, passed straight to Desk.touch
        // together with the surface size.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            desk.touch(MotionEvent.obtain(time, time, action, x, y, 0), W, H, true, false);
    }

    // A double tap on the clock opens the panel.
    private void openPanel() {
        touch(200, 200, 1000);
        touch(200, 200, 1100);
    }

    // Taps at panel units.
    private void press(float x, float y) {
        float s = desk.panelScale(W, H, true);
        // Panel units are multiplied by panelScale and offset by the panel's left and top edges
        // for this surface; every press uses the same event time.
        touch(desk.left(W, H, true) + x * s, Desk.panelTop(W, H, true) + y * s, 5000);
    }

    private void until(Reports.Page page) throws InterruptedException {
        Harness.until("page " + page, () -> reports.page == page);
    }

    // Diagnostics, then upload logs, to the confirmation with the packed size.
    private void packLogs() throws InterruptedException {
        press(200, 450);
        press(230, 420);
        assertEquals(Reports.Page.PACKING, reports.page);
        until(Reports.Page.CONFIRM);
    }

    @Test
    public void uploadedLogsReachTheService() throws InterruptedException {
        openPanel();
        packLogs();
        // The confirmation detail carries the packed size as a whole number of KB, at least 1.
        assertTrue(reports.detail, reports.detail.matches("压缩后约 [1-9][0-9]* KB"));
        press(300, 400);
        assertEquals(Reports.Page.UPLOADING, reports.page);
        until(Reports.Page.SENT);
        // After SENT, detail holds the key the service filed the upload under, and the uploaded
        // lines include the startup event.
        assertTrue(SERVICE.logs.get(reports.detail).stream().anyMatch(line -> line.contains("\"event\":\"startup\"")));
    }

    @Test
    public void updateCheckOpensTheNewRelease() throws InterruptedException {
        openPanel();
        // With release code 3 published the check ends on LATEST, and with code 4 it ends on
        // UPDATE naming 0.2.0; press 100,400 leaves the result page in between.
        SERVICE.release("0.1.2", 3, "https://downloads.example/carscape-0.1.2.apk");
        press(200, 400);
        assertEquals(Reports.Page.CHECKING, reports.page);
        until(Reports.Page.LATEST);
        press(100, 400);
        SERVICE.release("0.2.0", 4, "https://downloads.example/carscape-0.2.0.apk");
        press(200, 400);
        until(Reports.Page.UPDATE);
        assertEquals("0.2.0", reports.detail);
        // Accepting the update starts a view intent for the release's download address and returns
        // the page to NONE.
        press(300, 400);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://downloads.example/carscape-0.2.0.apk", opened.getDataString());
        assertEquals(Reports.Page.NONE, reports.page);
    }

    @Test
    public void failingServiceOffersRetries() throws InterruptedException {
        openPanel();
        // A 503 status makes the update check fail; setting code 7 afterwards makes the upload
        // fail instead, while packing still succeeds.
        SERVICE.status = 503;
        press(200, 400);
        until(Reports.Page.CHECK_FAILED);
        press(100, 400);
        SERVICE.code = 7;
        packLogs();
        press(300, 400);
        until(Reports.Page.FAILED);
        // Retrying a failed upload packs the logs again rather than resending the earlier package.
        press(300, 400);
        assertEquals(Reports.Page.PACKING, reports.page);
        until(Reports.Page.CONFIRM);
    }

    // The service is held while the first report is in flight; a rotation counted then is sent
    // with the next report, half an hour later, and the open only once.
    @Test
    public void usageReachesTheServiceAfterAQuietMinute() throws InterruptedException {
        // SERVICE is shared across tests, so totals are read first and each assertion checks a
        // difference from them.
        long opens = SERVICE.total("opens"), rotations = SERVICE.total("rotations"), seconds = SERVICE.total("duration_sec");
        synchronized (SERVICE) {
            // 61 s on the main looper passes the quiet minute that starts the first report.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            reports.rotation();
        }
        SharedPreferences usage = prefs("usage");
        // The stored opens count drops to 0 once the first report is accepted, while the rotation
        // added during it stays stored.
        Harness.until("first report", () -> usage.getInt("opens", -1) == 0);
        assertEquals(1, usage.getInt("rotations", 0));
        assertEquals(opens + 1, SERVICE.total("opens"));
        // The first report carries 60 seconds of duration although the looper ran 61.
        assertEquals(seconds + 60, SERVICE.total("duration_sec"));
        assertEquals(rotations, SERVICE.total("rotations"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        Harness.until("second report", () -> SERVICE.total("rotations") == rotations + 1);
        assertEquals(opens + 1, SERVICE.total("opens"));
    }
}
