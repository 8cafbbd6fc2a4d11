/*
 * Sets readings on the vehicle device objects, starts a VehicleLink that polls them, and checks
 * the CarState it publishes. Every published state is appended to states, and last reads the
 * newest one, or CarState.OFFLINE before any arrives. Each test resets the harness first.
 * Afterwards it stops the link and clears all four devices, so readings set here do not reach the
 * next test.
 */
package com.dravavex.car3dwall;

import static android.hardware.bydauto.tyre.BYDAutoTyreDevice.TYRE_COMMAND_AREA_LEFT_FRONT;
import static android.hardware.bydauto.tyre.BYDAutoTyreDevice.TYRE_COMMAND_AREA_RIGHT_REAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice;
import android.hardware.bydauto.instrument.BYDAutoInstrumentDevice;
import android.hardware.bydauto.light.BYDAutoLightDevice;
import android.hardware.bydauto.tyre.BYDAutoTyreDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VehicleDevicesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BYDAutoBodyworkDevice body = BYDAutoBodyworkDevice.getInstance(context);
    private final BYDAutoLightDevice lights = BYDAutoLightDevice.getInstance(context);
    private final BYDAutoTyreDevice tyres = BYDAutoTyreDevice.getInstance(context);
    private final BYDAutoInstrumentDevice instrument = BYDAutoInstrumentDevice.getInstance(context);
    private final List<CarState> states = new ArrayList<>();
    private VehicleLink link;

    @Before
    public void fresh() throws ReflectiveOperationException {
        Harness.reset();
    }

    @After
    public void done() {
        link.stop();
        body.clear();
        lights.clear();
        tyres.clear();
        instrument.clear();
    }

    // Starts the link as RenderSlot does and waits for the first state the poll published.
    private CarState polled() throws InterruptedException {
        link = new VehicleLink(context, states::add, new DriveLog(context));
        link.start();
        // The first state carries the 检测中 status until a poll finishes, so waiting for any other
        // status waits for the first poll.
        Harness.until("a polled state", () -> !last().nativeStatus.equals("检测中"));
        return last();
    }

    private CarState last() {
        return states.isEmpty() ? CarState.OFFLINE : states.get(states.size() - 1);
    }

    @Test
    public void pollTurnsDeviceReadingsIntoCarState() throws InterruptedException {
        body.setDoorState(1, 1);
        body.setWindowOpenPercent(4, 40);
        lights.setTurnLightState(1, 2);
        tyres.setTyrePressureValue(TYRE_COMMAND_AREA_LEFT_FRONT, 250);
        tyres.setTyrePressureValue(TYRE_COMMAND_AREA_RIGHT_REAR, 236);
        instrument.setWheelTemperature(3, 31);
        CarState state = polled();
        // Door state 1 reads as 1 at position[0], window area 4 at 40 percent reads as .4 at
        // position[7], and turn light state 2 sets only the left flag.
        assertEquals(1, state.position[0], 0);
        assertEquals(.4f, state.position[7], 1e-6);
        assertTrue(state.left);
        assertFalse(state.right);
        // Raw pressures are divided by 100 (250 gives 2.5, 236 gives 2.36), and wheel 3's
        // temperature fills temperature[0].
        assertEquals(2.5f, state.pressure[0], 1e-6);
        assertEquals(2.36f, state.pressure[3], 1e-6);
        assertEquals(31, state.temperature[0], 0);
    }

    @Test
    public void deniedDeviceIsReportedUnlessOthersRead() throws InterruptedException {
        body.deny(true);
        // With the body device denied and nothing else set, the status is 权限受限; once the tyre
        // device has a reading, a later poll switches to the status counting 1 item.
        assertEquals("权限受限", polled().nativeStatus);
        tyres.setTyrePressureValue(TYRE_COMMAND_AREA_LEFT_FRONT, 250);
        Harness.until("the next poll", () -> last().nativeStatus.equals("1 项 · 部分受限"));
    }
}
