/*
 * Drawing context for screens and images. The color, font, stroke, translation and clip getters
 * return 0 or null and their setters have empty bodies, so nothing set through them can be read
 * back. Shape, text, image and RGB drawing go straight to native methods. copyArea and the
 * package-private reset and paint-preparation methods are empty in Java, and getGraphics returns
 * null for any image.
 */
package javax.microedition.lcdui;

public class Graphics
{

    /**
     * Anchor flags are distinct powers of two from 1 to 64; combine one horizontal and one
     * vertical flag with bitwise OR. For example, TOP | LEFT is 16 | 4 = 20, and BASELINE |
     * HCENTER is 64 | 1 = 65.
     */
    public final static int HCENTER = 1;
    
    public final static int VCENTER = 2;
    
    public final static int LEFT = 4;
    
    public final static int RIGHT = 8;
    
    public final static int TOP = 16;
    
    public final static int BOTTOM = 32;
    
    public final static int BASELINE = 64;
    
    /**
     * Stroke styles for setStrokeStyle; getStrokeStyle returns 0, which is SOLID.
     */
    public final static int SOLID = 0;
    
    public final static int DOTTED = 1;
    
    private native static void initializeClass0();

    /**
     * Package-private, so only code in this package can create instances; the constructor keeps
     * none of its arguments.
     */
    Graphics(int intialPixel, int pixelFormat, Image img)
    {

    }
    
    public void translate(int x, int y)
    {

    }
    
    public int getTranslateX()
    {
        return 0;
    }
    
    public int getTranslateY()
    {
        return 0;
    }
    
    public int getColor()
    {

        return 0;
    }
    
    public int getRedComponent()
    {

        return 0;
    }
    
    public int getGreenComponent()
    {

        return 0;
    }
    
    public int getBlueComponent()
    {

        return 0;
    }
    
    public int getGrayScale()
    {

        return 0;
    }
    
    /**
     * The components are ignored; getRedComponent, getGreenComponent and getBlueComponent still
     * return 0 afterwards.
     */
    public void setColor(int red, int green, int blue)
    {

    }
    
    public void setColor(int RGB)
    {

    }
    
    public void setGrayScale(int value)
    {

    }
    
    public Font getFont()
    {

        return null;
    }
    
    public void setStrokeStyle(int style)
    {

    }
    
    public int getStrokeStyle()
    {

        return 0;
    }
    
    public void setFont(Font font)
    {

    }
    
    public int getClipX()
    {

        return 0;
    }
    
    public int getClipY()
    {

        return 0;
    }
    
    public int getClipWidth()
    {

        return 0;
    }
    
    public int getClipHeight()
    {

        return 0;
    }
    
    /**
     * Neither clip method changes any state, so getClipX, getClipY, getClipWidth and getClipHeight
     * stay 0.
     */
    public void clipRect(int x, int y, int width, int height)
    {

    }

    public void setClip(int x, int y, int width, int height)
    {

    }
    
    public native void drawLine(int x1, int y1, int x2, int y2);
    
    public native void fillRect(int x, int y, int width, int height);
    
    public native void drawRect(int x, int y, int width, int height);
    
    public native void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);
    
    public native void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);
    
    public native void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);
    
    public native void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);
    
    public native void drawString(String string, int x, int y, int anchor);
    
    public native void drawSubstring(String str, int offset, int len, int x, int y, int anchor);
    
    public native void drawChar(char character, int x, int y, int anchor);
    
    public native void drawChars(char[] data, int offset, int length, int x, int y, int anchor);
    
    public native void drawImage(Image img, int x, int y, int anchor);
    
    public native void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor);
    
    /**
     * Empty in Java; it does not forward to the private native doCopyArea.
     */
    public void copyArea(int xSrc, int ySrc, int width, int height, int xDest, int yDest, int anchor)
    {

    }
    
    public native void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);
    
    private native void doCopyArea(int xSrc, int ySrc, int width, int height, int xDest, int yDest, int anchor);
    
    public native void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha);
    
    public native int getDisplayColor(int color);
    
    static Graphics getGraphics(Image image)
    {
        
        return null;
    }

    final void reset(int translateX, int translateY, int offScreenBuffer, int pixelFormat)
    {
        
    }

    final void reset()
    {

    }

    final void resetSize(int offScrWidth, int offScrHeight)
    {
        
    }

    final void preparePaint()
    {

    }
    
    private native void preparePaint0();
    
    /**
     * Returns 0 for any red, green and blue inputs.
     */
    private static int grayVal(int r,int g,int b)
    {
        return 0;
    }
}
