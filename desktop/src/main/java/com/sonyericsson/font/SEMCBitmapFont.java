package com.sonyericsson.font;

import com.sun.kvem.EMFont;
import com.sun.kvem.environment.ToolkitDirs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * SEMC Bitmap font, implements the EMFont interface. 
 * Utility for parsing and rendering the font data format.
 * Supports dynamic changes of the font color, as a font's character data is reused between different colors.
 * Height information and position is given by outside properties, on creation.
 */
public class SEMCBitmapFont implements EMFont {

    /**
     * Property naming the font data file, resolved relative to ToolkitDirs.DEVICES.
     */
    public static final String SEMC_FONT_DATA_FILE = "font_data_file";
    

    private static final byte BW_COLORS[] = {
        0, 0, 0, // black
        -1, -1, -1  // white
    };
    private static final IndexColorModel BW_COLOR_MODEL = new IndexColorModel(1, 2, BW_COLORS, 0, false);
    
    // FONT STATIC DATA
    
    // Font image
    private BufferedImage m_fontImage;
    
    // Lookup and offset tables, used by the implementation to look up character data
    private int[] m_lookup, m_offsets;

    // Font version from the data file, metrics from the properties
    private int m_version, m_fontHeight, m_fontAscent, m_fontDescent, m_fontLeading;
    
    // The glyphs contained in this font
    private Glyph m_glyphs[];
    
    // The only common part for fonts, the data file
    private String m_dataFile;
    
    // What JComponent to use as an image viewer 
    private JComponent m_viewer;
    
    // "font" style underline, underlining of text
    private int m_underlineHeight;
    private int m_underlineOffset;
    private boolean m_underlined = false;

    // Use single true/false value, but prevent it to be initialized twice.
    private boolean m_initialized = false;
    
    private static Map m_fonts = new HashMap();
    
    /**
     * A new candidate is built on every call. Fonts equal by data file and the four metrics share
     * one cached instance, along with its lazily loaded glyphs and the viewer it was first created
     * with.
     */
    public static EMFont getFont(Properties p, JComponent viewer) {
        SEMCBitmapFont semcFont = new SEMCBitmapFont(p, viewer);
        EMFont font = (SEMCBitmapFont)m_fonts.get(semcFont);
        if (font == null) {
            font = semcFont;
            /*
             * A map of fonts is kept to avoid creating new instances each
             * time step when rendering graphics.
             */
            m_fonts.put(semcFont, font);
        }
        return font;
    }
    
    private SEMCBitmapFont(Properties p, JComponent viewer) {
        // Each metric must be a decimal integer; a missing or non-numeric property makes parseInt
        // throw.
        this.initParameters(p);

        m_viewer = viewer;
        // Initialization delayed till first use, saves memory not to mention initialization time for the fonts not used
    }
    
    /**
     * Every failure leaves m_initialized false, so the next width query tries the load again.
     */
    private void initializeFont() {
        File semcFontFile = new File(ToolkitDirs.DEVICES, m_dataFile);
        try {
            try {
                initFontData(semcFontFile);
            } catch (IOException e) {
                System.out.println("Could not load font, file " + semcFontFile.getAbsolutePath()
                        + " not found or not valid");
                m_lookup = null;
                m_offsets = null;
                m_fontImage = null;
                return; // break off and leave font uninitialized
            }
            
            m_viewer.prepareImage(m_fontImage, null);
    
            // There is one fewer glyph than offset entries, so the offsets[index + 1] read in
            // Glyph.getWidth stays inside the array. For example, 5 offsets give 4 glyphs, which
            // read entries 0 to 4.
            m_glyphs = new Glyph[m_offsets.length - 1];
            for (int i = 0; i < m_glyphs.length; i++) {
                m_glyphs[i] = new Glyph(i);
            }
            m_initialized = true;
        } catch (OutOfMemoryError oom) {
            m_lookup = null;
            m_offsets = null;
            m_fontImage = null;
            m_initialized = false;
            System.gc();  
            System.out.println("Could not load font, out of memory:"+semcFontFile.getAbsolutePath());
        }
    }
    
    private void initFontData(File semcFontFile) throws IOException {
        FileInputStream fileIStream = new FileInputStream(semcFontFile);
        SEMCFontDataInputStream stream = new SEMCFontDataInputStream(new BufferedInputStream(fileIStream));
        try {
            String header = stream.readHeader();
            if (!header.startsWith("SEMC")) {
                throw new IOException("This is not a valid font data file");
            }
            // The version is the header's last character read as a number. Version 1 takes the
            // black/white path in Glyph; any other value takes the color path.
            m_version = new Integer(header.substring((header.length() - 1)));
            
            // Read in this order: lookup table, offsets, image.
            m_lookup = stream.readLookupTable();
            m_offsets = stream.readOffsets();
            m_fontImage = stream.readImage();
        } catch (IOException e) {
            throw e;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    /* Eat exception */
                }
            }
            if (fileIStream != null)
                try {
                    fileIStream.close();
                } catch (IOException e) {
                    /* Eat exception */
                }
        }
    }
    
    private void initParameters(Properties p) {
        m_dataFile = p.getProperty(SEMC_FONT_DATA_FILE);
        m_fontHeight = Integer.parseInt(p.getProperty("font_height"));
        m_fontAscent = Integer.parseInt(p.getProperty("font_ascent"));
        m_fontDescent = Integer.parseInt(p.getProperty("font_descent"));
        m_fontLeading = Integer.parseInt(p.getProperty("font_leading"));
    }
    
    /**
     * Synchronized because recoloring mutates glyph images that every user of this cached font
     * shares. x and y are the top-left corner of the glyph images. Every character code must be a
     * valid index into m_lookup. The bounds height is always the font height.
     */
    private synchronized void render(Graphics g, String str, int x, int y, Color color, Rectangle r) {
        if (str == null || !m_initialized)
            return;
        int deltax = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            int lookup = m_lookup[c];

            Glyph gl = m_glyphs[lookup];
            int cw = gl.getWidth();

            if (cw > 0) {
                // Render only implemented characters, other ignored as they have zero width anyway
                g.drawImage(gl.getGlyphGraphics(color), x + deltax, y, null);
            }
            deltax += cw;
        }

        if (r != null) {
            r.setBounds(x, y, deltax, m_fontHeight);
        }
    }
    
    
    /** 
     * Sets the underline style
     * @param offset Distance from alphabetic base line the line should be, positive values means below line.
     * 
     * @param size the weight of the underline
     * @param value true to draw a line.
     */
    public void setUnderlineStyle(boolean value, int size, int offset) {
        m_underlineHeight = size;
        m_underlineOffset = offset;
        m_underlined = value;
    }


    public void setUnderlineStyle(boolean underline) {
        m_underlined = underline;
    }
    
    public int getHeight() {
        return m_fontHeight;
    }

    public int stringWidth(String str) {
        if (str == null) 
            return 0;
        char[] chars = str.toCharArray();
        return charsWidth(chars, 0, chars.length);
    }

    public int charsWidth(char[] ca, int off, int len) {
        if (!m_initialized) {
            initializeFont(); // Lazy initialization, saving memory for fonts not used
        }
        int width = 0;
        for (int i = off; i < (off + len); i++) {
            width += charWidthInternal(ca[i]);
        }
        return width;
    }

    public int charWidth(char ch) {
        if (!m_initialized) {
            initializeFont(); // Lazy initialization, saving memory for fonts not used
        }
        return charWidthInternal(ch);
    }

    private int charWidthInternal(char ch) {
        // Do not initialize font, the width should have been previously asked for. A font that
        // could not be loaded has no glyphs, and its text has no width.
        return m_initialized ? m_glyphs[m_lookup[ch]].getWidth() : 0;
    }

    public int getAscent() {
        return m_fontAscent;
    }

    public int getDescent() {
        return m_fontDescent;
    }

    public int getLeading() {
        return m_fontLeading;
    }

    public Rectangle drawChars(Graphics g, char[] ca, int off, int len, int x, int y) {
        return drawString(g, new String(ca, off, len), x, y);
    }

    public Rectangle drawString(Graphics g, String s, int x, int y) {
        // Measuring first triggers the lazy load that render depends on.
        int sw = stringWidth(s);
        Rectangle bounds;
        Color strColor;

        /* Draw the text */
        strColor = g.getColor();
        bounds = new Rectangle();
        render(g, s, x, y, strColor, bounds);

        /* draw the "underline" if needed */
        if (m_underlined) {
            int ulH = getAscent() + m_underlineOffset + m_underlineHeight;
            // Example: ascent 10, offset 2, height 1 and y 5 fill one row at y 17, as wide as the
            // string, in the current Graphics color.
            g.fillRect(x, y + getAscent() + m_underlineOffset, sw, m_underlineHeight);
            Rectangle ul = new Rectangle(x, y + getAscent() + m_underlineOffset, sw, m_underlineHeight);
            bounds = bounds.union(ul);
        }

        return bounds;

    }
    
    /**
     * Cuts one glyph out of the font image on first use and recolors it in place only when the
     * requested color changes.
     */
    private class Glyph {
        protected int m_glyphIndex;
        
        protected BufferedImage m_charImage = null;
        
        protected Color m_lastColor;
        
        protected boolean m_glyphInitialized = false;
        
        protected byte[] m_colorTable = {
            0, 0, 0, -1,  // opaque glyph color
            0, 0, 0, 0}; // transparent

        public Glyph(int index) {
            m_glyphIndex = index;
        }
        
        public int getWidth() {
            return m_offsets[m_glyphIndex + 1] - m_offsets[m_glyphIndex];
        }
        
        public BufferedImage getGlyphGraphics(Color color) {
            /*
             * The glyph image is only recolored when the requested color
             * differs from the last one used. The last color is kept so
             * we know if we need to modify the image.
             */
            if (!m_glyphInitialized) {
                initializeGlyph();
            }
            // m_charImage stays null for zero-width glyphs, which render never draws.
            if (!color.equals(m_lastColor) && m_charImage != null) {
                if (m_version == 1) {
                    // Only the palette is swapped: index 0 becomes the opaque text color and index
                    // 1 transparent, over the same raster. The byte casts wrap values above 127,
                    // and IndexColorModel reads the bytes back as unsigned.
                    m_colorTable[0] = (byte) color.getRed();
                    m_colorTable[1] = (byte) color.getGreen();
                    m_colorTable[2] = (byte) color.getBlue();
                    IndexColorModel cm = new IndexColorModel(1, 2, m_colorTable, 0, true);
                    m_charImage = new BufferedImage(cm, m_charImage.getRaster(), false, null);
                } else {
                    int red = color.getRed();
                    int green = color.getGreen();
                    int blue = color.getBlue();
                    int width = m_charImage.getWidth();
                    int height = m_charImage.getHeight();
                    int[] rgbValues = new int[width * height];
                    int alphaMask = 0xFF000000;
                    m_charImage.getRGB(0, 0, width, height, rgbValues, 0, width);
                    for (int i = 0; i < rgbValues.length; i++) {
                        // White pixels, whether opaque or with zero alpha, become transparent.
                        // Every other pixel keeps its alpha and takes the new RGB.
                        if (rgbValues[i] == 0xFFFFFFFF || rgbValues[i] == 0x00FFFFFF) {
                            rgbValues[i] = 0x00FFFFFF; // Transparent
                            continue;
                        }
                        rgbValues[i] = (rgbValues[i] & alphaMask) | (red << 16) | (green << 8) | blue;
                    }

                    // m_charImage here is a getSubimage view, so this write also changes the
                    // shared font image.
                    m_charImage.setRGB(0, 0, width, height, rgbValues, 0, width);
                }   

                m_lastColor = color;
            }

            return m_charImage;
        }
        
        private void initializeGlyph() {
            // Called by getGlyphGraphics()
            int glyphWidth = getWidth();
            try {
                if (glyphWidth > 0) {
                    if (m_version == 1) {
                        // Copy from full image (B/W)
                        m_charImage = new BufferedImage(glyphWidth, m_fontHeight,
                                BufferedImage.TYPE_BYTE_BINARY);
                        Graphics2D charGraphics = m_charImage.createGraphics();
                        // The negative x shifts this glyph's column to 0. The white background
                        // maps to index 1 of the binary image, the index the version 1 palette
                        // makes transparent.
                        charGraphics.drawImage(m_fontImage, (-m_offsets[m_glyphIndex]), 0, Color.WHITE, null);
                        charGraphics.dispose();
                    } else {
                        // Get sub image of color image
                        m_charImage = m_fontImage.getSubimage(m_offsets[m_glyphIndex], 0, glyphWidth,
                                m_fontHeight);
                    }
                }
                m_glyphInitialized = true;
            } catch (OutOfMemoryError oom) {
                System.gc();
                System.out.println("Could not prepare glyph, out of memory on glyph index:" + m_glyphIndex);
                m_glyphInitialized = false; // Initialization is retried on next use
            }
        }
    }
    
    /**
     * Uses the same fields as equals, so equal fonts hash equally in the cache map.
     */
    public int hashCode() {
        return m_dataFile.hashCode() ^ m_fontAscent ^ m_fontDescent ^ m_fontHeight ^ m_fontLeading;
    }
    
    public boolean equals(Object o) {
        boolean equals = false;
        
        if (o != null && o instanceof SEMCBitmapFont) {
            SEMCBitmapFont other = (SEMCBitmapFont) o;
            equals = m_dataFile.equals(other.m_dataFile)
                     && m_fontAscent == other.m_fontAscent
                     && m_fontDescent == other.m_fontDescent 
                     && m_fontHeight == other.m_fontHeight
                     && m_fontLeading == other.m_fontLeading;
        }
        
        return equals;
    }
    
    /**
     * Leaves m_fonts null; a second call does nothing.
     */
    public static void cleanFonts() {
        if (m_fonts != null) {
            m_fonts.clear();
            m_fonts = null;
        }
    }
}
