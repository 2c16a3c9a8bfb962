/*
 * Checks SEMCGraphicsBridge.drawRGB and getRGB on the T1 emulator screen and on an off-screen
 * image from GraphicsBridge.createImage. The one-time setup loads the device and cleans both the
 * screen and the bridge. Both tests use the same block layout, and the face check shows that it
 * starts at x 3, y 4: PIXELS[2], the first pixel of the second 2-pixel row, lands at display x +
 * 3, y + 5.
 */
package com.sonyericsson.graphics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.kvem.Device;
import com.sun.kvem.KvemHome;
import com.sun.kvem.Screen;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.midp.GraphicsBridge;
import java.awt.Rectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SEMCGraphicsBridgeTest {
    /**
     * Four opaque pixels, read as a 2 by 2 block in row order.
     */
    private static final int[] PIXELS = {0xff112233, 0xff445566, 0xff778899, 0xffaabbcc};

    @BeforeAll
    static void device() {
        KvemHome.get();
        Device.setProperties(ProfileEnvironment.getDeviceProperties("SonyEricsson_T1_Emu"));
        Screen.getInstance().clean();
        GraphicsBridge.cleanBridge();
    }

    /** On the screen the pixels land in the display area of the face and read back the same. */
    @Test
    void screenPixelsGoIntoTheDisplayAndReadBack() {
        // Target 0 with a null clip draws to the screen, not to an image.
        SEMCGraphicsBridge.drawRGB(0, 0, null, 0, PIXELS, 0, 2, 3, 4, 2, 2);
        assertArrayEquals(PIXELS, SEMCGraphicsBridge.getRGB(0, 2, 3, 4, 2, 2));
        Rectangle display = Screen.getInstance().getDisplayBoundsInFaceInPixels();
        assertEquals(PIXELS[2], Screen.getInstance().getFaceImage().getRGB(display.x + 3, display.y + 5));
    }

    /** Off screen, a clip rectangle keeps the pixels outside it unchanged. */
    @Test
    void offScreenDrawingIsClipped() {
        int image = GraphicsBridge.createImage(8, 8);
        // The clip {0, 0, 4, 6} keeps column 3 of the block and drops column 4. PIXELS[1] and
        // PIXELS[3] therefore read back as 0 from the new image.
        SEMCGraphicsBridge.drawRGB(0, 0, new short[] {0, 0, 4, 6}, image, PIXELS, 0, 2, 3, 4, 2, 2);
        assertArrayEquals(new int[] {PIXELS[0], 0, PIXELS[2], 0}, SEMCGraphicsBridge.getRGB(image, 2, 3, 4, 2, 2));
    }
}
