/*
 * Picks the render size during motion, choosing between a high size and a smaller balanced size
 * based on recent frame times.
 */
package com.dravavex.car3dwall;

final class MotionResolution {
    static final int FRAME_MS = 34;
    private final int highW;
    private final int highH;
    private final int balancedW;
    private final int balancedH;
    private boolean balanced;
    private int streak;

    MotionResolution(int width, int height, boolean constrained) {
        // Scales both sides to fit a pixel budget. For 1920x1080 unconstrained, high is min(0.85,
        // 0.8505) = 0.85, giving 1632x918, and balanced is about 0.7116, giving 1366x769.
        // Constrained uses a smaller budget, which can make both sizes equal.
        double high = Math.min(0.85, Math.sqrt((constrained ? 795_000.0 : 1_500_000.0) / width / height));
        double balanced = Math.min(high, Math.sqrt(1_050_000.0 / width / height));
        highW = (int) Math.round(width * high);
        highH = (int) Math.round(height * high);
        balancedW = (int) Math.round(width * balanced);
        balancedH = (int) Math.round(height * balanced);
    }

    int width() {
        return balanced ? balancedW : highW;
    }

    int height() {
        return balanced ? balancedH : highH;
    }

    // Switch to the balanced size after 4 slow frames in a row,
    // and back to the high size after 24 fast frames in a row.
    void record(long frameMs) {
        // While balanced, the streak counts frames of 22 ms or less; while high, it counts frames
        // over FRAME_MS.
        if (balanced ? frameMs <= 22 : frameMs > FRAME_MS) streak++;
        else streak = 0;
        if (streak >= (balanced ? 24 : 4)) {
            balanced = !balanced;
            streak = 0;
        }
    }
}
