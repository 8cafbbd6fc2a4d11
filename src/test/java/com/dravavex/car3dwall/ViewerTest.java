/*
 * Launches the viewer with the agreement stored, then waits for EGL to attach to its 1920x1080
 * surface as host 1 and for the journal to record the first full frame.
 */
package com.dravavex.car3dwall;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    @Before
    public void fresh() throws ReflectiveOperationException {
        Harness.reset();
    }

    @Test
    public void launchedViewerRendersOnItsSurface() throws InterruptedException {
        // The second wait depends on this, since the journal is written only once the agreement is
        // stored.
        RuntimeEnvironment.getApplication().getSharedPreferences("drive", Context.MODE_PRIVATE)
                .edit().putBoolean("accepted", true).commit();
        Harness.launch(1920, 1080);
        Harness.until("EGL attached to the viewer", () -> Harness.logged("HanRender", "host=1 1920x1080"));
        Harness.until("the first full frame in the journal", () -> Harness.journal().contains("\"event\":\"ready\""));
    }
}
