/*
 * Checks the render size MotionResolution reports after batches of equal frame times.
 */
package com.dravavex.car3dwall;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MotionResolutionTest {
    private static String record(MotionResolution motion, long frameMs, int times) {
        for (int i = 0; i < times; i++) motion.record(frameMs);
        return motion.width() + "x" + motion.height();
    }

    @Test
    public void balancedAfterFourSlowFramesHighAfterTwentyFourFast() {
        MotionResolution motion = new MotionResolution(1920, 1080, false);
        record(motion, 35, 3);
        assertEquals("1632x918", record(motion, 34, 1));
        assertEquals("1632x918", record(motion, 35, 3));
        // Four frames of 34 or 35 ms step the size down one level, and the count starts over after
        // each step.
        assertEquals("1366x769", record(motion, 35, 1));
        record(motion, 22, 23);
        // A 23 ms frame does not count as fast and restarts the run, so the step up comes on the
        // 24th 22 ms frame after it.
        assertEquals("1366x769", record(motion, 23, 1));
        assertEquals("1366x769", record(motion, 22, 23));
        assertEquals("1632x918", record(motion, 22, 1));
    }
}
