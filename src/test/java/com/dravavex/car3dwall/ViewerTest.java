package com.dravavex.car3dwall;

import android.graphics.PixelFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    @Before
    public void fresh() throws ReflectiveOperationException {
        Harness.reset();
    }

    @Test
    public void launchedViewerRendersOnItsSurface() throws InterruptedException {
        Viewer viewer = Robolectric.buildActivity(Viewer.class).setup().get();
        viewer.surfaceChanged(Harness.holder(1920, 1080), PixelFormat.RGBA_8888, 1920, 1080);
        Harness.until("EGL attached to the viewer", () -> Harness.logged("HanRender", "host=1 1920x1080"));
    }
}
