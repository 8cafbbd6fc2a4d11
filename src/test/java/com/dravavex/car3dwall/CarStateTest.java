/*
 * Builds CarState from signal maps alone and checks the turn, lamp and tyre values it derives from
 * them.
 */
package com.dravavex.car3dwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class CarStateTest {
    private static CarState state(Object... pairs) {
        Map<String, Number> sdk = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) sdk.put((String) pairs[i], (Number) pairs[i + 1]);
        return new CarState(new JSONObject(), sdk, "", 0);
    }

    @Test
    public void hazardForcesBothTurnSignals() {
        // Hazard on with the left signal at 0 still lights both sides.
        CarState hazard = state("light.hazard", 1, "light.turnSignal.left", 0), left = state("light.turnSignal.left", 1);
        assertTrue(hazard.left && hazard.right);
        assertTrue(left.left && !left.right);
    }

    @Test
    public void lampsComeFromHighThenLowBeam() {
        assertEquals(2, state("light.highBeam", 1, "light.lowBeam", 1).lamps);
        assertEquals(1, state("light.highBeam", 0, "light.lowBeam", 1).lamps);
        assertEquals(0, state("light.lowBeam", 0).lamps);
        assertEquals(0, state("light.highBeam", 0).lamps);
        // With neither beam key present the expected level is -1, whereas a beam that reads off
        // gives 0.
        assertEquals(-1, state("light.hazard", 1).lamps);
    }

    @Test
    public void tyresNeedOnePressure() {
        // A temperature alone leaves tyres false and front-left pressure NaN, while a single
        // pressure reading, here a Double, is enough.
        CarState none = state("tyre.frontLeft.temperature", 30);
        assertFalse(none.tyres);
        assertTrue(Float.isNaN(none.pressure[0]));
        assertTrue(state("tyre.frontRight.pressure", 2.5).tyres);
    }
}
