/*
 * Checks that Weather's snow cover starts at .2 after init, rises in four-second steps, is exactly
 * 1 sixty seconds after the start time, and starts over when init is called again.
 */
package com.dravavex.car3dwall;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    @Test
    public void snowCoverRisesInFourSecondStepsToOneAtSixtySeconds() throws Exception {
        Weather weather = new Weather(RuntimeEnvironment.getApplication().getAssets());
        weather.init(2, 100_000);
        assertEquals(.2f, weather.cover(103_999), 1e-6);
        // Four seconds after the start one step adds .055, so fourteen steps give the .97 expected
        // at 159_999.
        assertEquals(.255f, weather.cover(104_000), 1e-6);
        assertEquals(.97f, weather.cover(159_999), 1e-6);
        assertEquals(1, weather.cover(160_000), 0);
        // A second init with a later start time puts the cover back to .2.
        weather.init(2, 200_000);
        assertEquals(.2f, weather.cover(200_000), 1e-6);
    }
}
