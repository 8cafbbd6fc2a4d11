/*
 * Checks BodyMotion's door easing against the asset profile. step(state, false, ms) is given times
 * by hand and returns true while a part is still moving; value[0] and value[1] follow the front
 * left and right doors.
 */
package com.dravavex.car3dwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class BodyMotionTest {
    private BodyMotion body;

    @Before
    public void build() throws Exception {
        body = new BodyMotion(new VehicleProfile(new JSONObject(new String(
                Files.readAllBytes(Paths.get("src/main/assets/profile.json")), "UTF-8"))), false);
    }

    /** Front doors: left then right. */
    private static CarState doors(int left, int right) {
        Map<String, Number> sdk = new HashMap<>();
        sdk.put("body.doors.frontLeft.state", left);
        sdk.put("body.doors.frontRight.state", right);
        return new CarState(new JSONObject(), sdk, "", 0);
    }

    @Test
    public void aFullMoveEasesOverItsWholeDuration() {
        CarState open = doors(1, 0);
        assertTrue(body.step(open, false, 0));
        // 215 ms is a quarter of the 860 ms move, and .15625 is 3t²−2t³ at t = .25; at 430 ms, t =
        // .5 gives .5.
        body.step(open, false, 215);
        assertEquals(.15625f, body.value[0], 1e-5);
        body.step(open, false, 430);
        assertEquals(.5f, body.value[0], 1e-5);
        assertTrue(body.step(open, false, 859));
        assertFalse(body.step(open, false, 860));
        assertEquals(1, body.value[0], 0);
    }

    @Test
    public void aReversedMoveContinuesFromWhereItIsInProportionallyLessTime() {
        body.step(doors(1, 1), false, 0);
        body.step(doors(1, 1), false, 430);
        CarState closing = doors(0, 1);
        // Front left turns back at .5 while front right keeps opening, and the test expects the
        // close to take 547 ms, less than the full 860.
        body.step(closing, false, 430);
        assertEquals(.5f, body.value[0], 1e-5);
        assertTrue(body.step(closing, false, 430 + 546));
        assertEquals(1, body.value[1], 0);
        assertFalse(body.step(closing, false, 430 + 547));
        assertEquals(0, body.value[0], 0);
    }
}
