/*
 * Checks Desk's layout figures for fixed screen sizes: the scale factor, the panel's left edge
 * with the third argument off and on, and the panel height under several states.
 */
package com.dravavex.car3dwall;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeskTest {
    @Test
    public void scaleFitsWidthOrHeightUnderTheOrientationCap() {
        assertEquals(2.34f, Desk.scale(1080, 1920), 1e-4);
        // A 1600×2560 portrait screen comes out at exactly 3.
        assertEquals(3, Desk.scale(1600, 2560), 1e-4);
        assertEquals(1.63929f, Desk.scale(1920, 1080), 1e-4);
        assertEquals(1.78286f, Desk.scale(1920, 1200), 1e-4);
    }

    @Test
    public void leftAndHeightForPortraitLandscapeAndPreview() {
        Application app = RuntimeEnvironment.getApplication();
        Desk desk = new Desk(app.getSharedPreferences("drive", Context.MODE_PRIVATE));
        // reports is set by hand because panelHeight is checked against its page below; the null
        // and the empty runnable are just enough to build it.
        desk.reports = new Reports(app, desk, null, () -> {});
        assertEquals(141.88f, desk.left(1080, 1920, false), 1e-2);
        assertEquals(48.6f, desk.left(1080, 1920, true), 1e-2);
        assertEquals(165.12f, desk.left(1920, 1080, false), 1e-2);
        assertEquals(72.96f, desk.left(1920, 1080, true), 1e-2);
        assertEquals(476, desk.panelHeight(false));
        assertEquals(560, desk.panelHeight(true));
        desk.diagnostics = true;
        assertEquals(476, desk.panelHeight(true));
        desk.diagnostics = false;
        desk.reports.page = Reports.Page.SENT;
        assertEquals(476, desk.panelHeight(true));
        // The page is still SENT here, and a draft of only spaces is expected to lift even the
        // false case to 560.
        desk.draft = "        ";
        assertEquals(560, desk.panelHeight(false));
    }
}
