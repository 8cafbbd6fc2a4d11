/*
 * Hud.line() draws a whole 128 px atlas cell for each clock character but moves the pen on by the
 * character's WIDTH entry only, so any ink past that advance covers the next characters and the
 * weekday text placed at the pen's end.
 */
package com.dravavex.car3dwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClockAtlasTest {
    @Test
    public void eachGlyphInksItsCellOnlyWithinItsAdvance() throws Exception {
        BufferedImage atlas = ImageIO.read(new File("src/main/assets/clock.png"));
        String glyphs = (String) Harness.field(Hud.class, "GLYPHS");
        int[] width = (int[]) Harness.field(Hud.class, "WIDTH");
        for (int i = 0; i < glyphs.length(); i++) {
            int left = i % 12 * 128, top = i / 12 * 128;
            boolean inked = false;
            for (int y = top; y < top + 128; y++) {
                for (int x = left; x < left + 128; x++) {
                    int alpha = atlas.getRGB(x, y) >>> 24;
                    if (x - left >= width[i]) {
                        assertEquals("'" + glyphs.charAt(i) + "' at " + (x - left) + "," + (y - top), 0, alpha);
                    }
                    inked |= alpha > 0;
                }
            }
            assertTrue("'" + glyphs.charAt(i) + "' has no ink", inked);
        }
    }
}
