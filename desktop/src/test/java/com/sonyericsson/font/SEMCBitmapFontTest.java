/*
 * Writes small SEMCFNT2 font files into the devices folder of the kvem home and checks that
 * SEMCBitmapFont measures and draws text with the glyph widths read from them. A file holds the
 * magic text, then one glyph index per character. Next come a count of widths, one byte per width,
 * and a PNG strip with the glyphs side by side. The three tests cover a normal file, a missing
 * file that yields zero widths and draws nothing, and a character mapped to the last glyph.
 */
package com.sonyericsson.font;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.kvem.EMFont;
import com.sun.kvem.KvemHome;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Properties;
import javax.imageio.ImageIO;
import javax.swing.JPanel;
import org.junit.jupiter.api.Test;

class SEMCBitmapFontTest {

    /** A font file: glyph 0 empty, 'A' 6 wide, 'B' 5, 'i' 2, then an unused end glyph. */
    private static void writeFont(Path file) throws Exception {
        // The strip below is 13 wide because 6 + 5 + 2 = 13, the sum of the nonzero widths.
        int[] widths = {0, 6, 5, 2, 0};
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file.toFile()))) {
            out.writeBytes("SEMCFNT2");
            for (int c = 0; c < SEMCFontData.NBR_OF_CHARACTERS; c++) {
                // Each of the NBR_OF_CHARACTERS entries is a big-endian short glyph index. 'A'
                // maps to 1, 'B' to 2 and 'i' to 3, and every other character maps to glyph 0,
                // which is 0 wide.
                out.writeShort(c == 'A' ? 1 : c == 'B' ? 2 : c == 'i' ? 3 : 0);
            }
            out.writeShort(widths.length);
            for (int w : widths) {
                out.writeByte(w);
            }
            // Only columns 0 to 5, the glyph of 'A', are black; the rest of the strip is white.
            BufferedImage strip = new BufferedImage(13, 10, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = strip.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 13, 10);
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 6, 10);
            g.dispose();
            // The PNG is written on the same stream directly after the width bytes, with nothing
            // in between.
            ImageIO.write(strip, "png", out);
        }
    }

    /** The font of a file in the devices folder, 10 high. */
    private static EMFont font(String file) {
        Properties p = new Properties();
        p.setProperty(SEMCBitmapFont.SEMC_FONT_DATA_FILE, file);
        // A height of 10 matches the 10 rows of the glyph strips written by the tests.
        p.setProperty("font_height", "10");
        p.setProperty("font_ascent", "8");
        p.setProperty("font_descent", "2");
        p.setProperty("font_leading", "1");
        return SEMCBitmapFont.getFont(p, new JPanel());
    }

    @Test
    void measuresAndDrawsTextWithTheGlyphWidthsOfTheFile() throws Exception {
        // The file must exist before font() reads it; KvemHome.get() returns the Path it is
        // resolved against.
        writeFont(KvemHome.get().resolve("devices/test-font.bin"));
        EMFont font = font("test-font.bin");

        // "ABiA" measures 6 + 5 + 2 + 6 = 19, and 'z' maps to glyph 0, so it is 0 wide.
        assertEquals(19, font.stringWidth("ABiA"));
        assertEquals(0, font.charWidth('z'));
        BufferedImage target = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = target.createGraphics();
        g.setColor(Color.RED);
        // Drawing 'A' at x 2 returns its width of 6. Pixel (3, 5) lies on the black glyph and
        // takes the red drawing colour, while (1, 5), left of x 2, stays 0.
        assertEquals(6, font.drawString(g, "A", 2, 0).width);
        g.dispose();
        assertEquals(Color.RED.getRGB(), target.getRGB(3, 5));
        assertEquals(0, target.getRGB(1, 5));
    }

    /** A font whose data file is missing measures and draws nothing, instead of failing. */
    @Test
    void aFontWithoutItsDataFileHasNoWidth() {
        // Only the home is set up; no file named missing-font.bin is written.
        KvemHome.get();
        EMFont font = font("missing-font.bin");

        assertEquals(0, font.stringWidth("AB"));
        assertEquals(0, font.charWidth('A'));
        Graphics2D g = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB).createGraphics();
        assertEquals(0, font.drawString(g, "A", 2, 0).width);
        g.dispose();
    }

    /** 'A' maps to the last of the three glyphs in the file (widths 0, 3, 4): it is 4 wide. */
    @Test
    void measuresTheLastGlyphOfTheFile() throws Exception {
        // The strip is 7 wide (3 + 4) and left fully transparent, since this test checks widths
        // only.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(
                KvemHome.get().resolve("devices/last-glyph-font.bin").toFile()))) {
            out.writeBytes("SEMCFNT2");
            for (int c = 0; c < SEMCFontData.NBR_OF_CHARACTERS; c++) {
                out.writeShort(c == 'B' ? 1 : c == 'A' ? 2 : 0);
            }
            int[] widths = {0, 3, 4};
            out.writeShort(widths.length);
            for (int w : widths) {
                out.writeByte(w);
            }
            ImageIO.write(new BufferedImage(7, 10, BufferedImage.TYPE_INT_ARGB), "png", out);
        }
        EMFont font = font("last-glyph-font.bin");

        // 'A' is glyph 2, the last of the count of 3, so it is 4 wide; "AB" measures 4 + 3 = 7.
        assertEquals(4, font.charWidth('A'));
        assertEquals(7, font.stringWidth("AB"));
    }
}
