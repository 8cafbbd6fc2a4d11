/*
 * Checks how VehicleLink talks to the vehicle host over a bound Messenger, through binding,
 * access, subscription and values, and how that becomes CarState. Each test builds a fresh link
 * whose callback keeps the latest state in state. idle runs the main looper so that posted binding
 * and message work happens before the assertions. Two tests use a registered host object; the last
 * one answers the bind itself and sends STATUS, DATA and SNAPSHOT messages built with message.
 */
package com.dravavex.car3dwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.uiplus.host.UiPlusHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VehicleFeedTest {
    private static final String DOOR = "body.doors.frontLeft.state", WINDOW = "body.windows.frontLeft.position";
    private final Application app = RuntimeEnvironment.getApplication();
    private CarState state = CarState.OFFLINE;
    private VehicleLink link;

    @Before
    public void fresh() {
        link = new VehicleLink(app, value -> state = value, new DriveLog(app));
    }

    /**
     * Messages carry their payload as a JSON string under the json key of the data bundle.
     */
    private static Message message(int what, String json) {
        Message message = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putString("json", json);
        message.setData(data);
        return message;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hostReadingsReachTheCarState() throws Exception {
        UiPlusHost host = new UiPlusHost("granted", false, DOOR, WINDOW, "body.tailgate.state", "vendor.extra");
        host.register(app);
        link.start();
        idle();
        host.set(DOOR, 1);
        host.set(WINDOW, 40);
        idle();
        // Door 1 and window 40 reach position[0] and position[4] (40 becomes .4), and the stream
        // status counts 3 of the 4 offered names as subscribed.
        assertEquals(1, state.position[0], 0);
        assertEquals(.4f, state.position[4], 1e-6);
        assertEquals("已连接 已授权 已订阅 3 项", state.host + " " + state.access + " " + state.stream);
        assertTrue(state.updated > 0);
    }

    @Test
    public void accessIsAskedForOnceAsWallpaperThenValuesFlow() throws Exception {
        UiPlusHost host = new UiPlusHost("none", true, DOOR);
        host.register(app);
        host.set(DOOR, 1);
        link.start();
        idle();
        // Before access is granted, the link can ask for it and counts no values, even though the
        // host already holds door 1.
        assertTrue(state.canRequest);
        assertEquals("未授权", state.access);
        assertEquals(0, state.count);
        // The request follows once the link runs as wallpaper; afterwards the value set before the
        // start arrives, and the requested flag is stored in the drive preferences.
        link.wallpaper(true);
        idle();
        assertEquals("已授权 已订阅 1 项", state.access + " " + state.stream);
        assertFalse(state.canRequest);
        assertEquals(1, state.position[0], 0);
        assertTrue(app.getSharedPreferences("drive", Context.MODE_PRIVATE).getBoolean("requested", false));
    }

    @Test
    public void missingHostIsNotInstalled() {
        // With the action unbindable the bind fails, and the host status becomes 未安装.
        shadowOf(app).declareActionUnbindable(VehicleFeed.ACTION);
        link.start();
        idle();
        assertEquals("未安装", state.host);
    }

    @Test
    public void snapshotDoesNotOverwriteANewerPush() throws Exception {
        Messenger[] client = new Messenger[1];
        // The host Messenger built here only records replyTo from HELLO, so client[0] becomes the
        // link's own Messenger.
        Messenger host = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            if (message.what == VehicleFeed.HELLO) client[0] = message.replyTo;
            return true;
        }));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(VehicleFeed.ACTION).setPackage(VehicleFeed.HOST),
                new ComponentName(VehicleFeed.HOST, "Host"), host.getBinder());
        link.start();
        // Idling lets the bind complete and HELLO arrive, so client[0] is set before it is used.
        idle();
        client[0].send(message(VehicleFeed.STATUS, "{\"access\":\"granted\",\"fields\":[{\"name\":\"" + DOOR
                + "\"},{\"name\":\"" + WINDOW + "\"}]}"));
        // DATA and SNAPSHOT queue in order and run on the next idle: the snapshot's door 0 does
        // not replace the pushed 1, while its window 40 still lands.
        client[0].send(message(VehicleFeed.DATA, "{\"values\":{\"" + DOOR + "\":1}}"));
        client[0].send(message(VehicleFeed.SNAPSHOT, "{\"values\":{\"body\":{\"doors\":{\"frontLeft\":{\"state\":0}},"
                + "\"windows\":{\"frontLeft\":{\"position\":40}}}}}"));
        idle();
        assertEquals(1, state.position[0], 0);
        assertEquals(.4f, state.position[4], 1e-6);
    }
}
