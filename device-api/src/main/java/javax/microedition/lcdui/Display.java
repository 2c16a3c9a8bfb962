/*
 * Display manager API for a MIDlet. getDisplay returns null for any MIDlet and getCurrent returns
 * null, while setCurrent and the other state-changing methods have empty bodies. Capability
 * queries report no color and zero colors and alpha levels, and backlight and vibration requests
 * return false. getColor and the screen-size queries are native, and the native light and
 * vibration helpers sit beside Java methods that do not call them.
 */
package javax.microedition.lcdui;

import com.sun.midp.lcdui.DefaultEventHandler;

import javax.microedition.midlet.MIDlet;

public class Display
{
    
    /**
     * Image-type selectors numbered 1 to 3 for getBestImageWidth and getBestImageHeight; both
     * methods return 0 for any of them.
     */
    public final static int LIST_ELEMENT = 1;
    
    public final static int CHOICE_GROUP_ELEMENT = 2;
    
    public final static int ALERT = 3;
    
    /**
     * Color specifiers 0 to 5 for the native getColor; the Java side passes the value straight
     * through with no check.
     */
    public final static int COLOR_BACKGROUND = 0;
    
    public final static int COLOR_FOREGROUND = 1;
    
    public final static int COLOR_HIGHLIGHTED_BACKGROUND = 2;
    
    public final static int COLOR_HIGHLIGHTED_FOREGROUND = 3;
    
    public final static int COLOR_BORDER = 4;
    
    public final static int COLOR_HIGHLIGHTED_BORDER = 5;
    
    /**
     * Package-private constructor, so code outside javax.microedition.lcdui cannot create a
     * Display with new.
     */
    Display()
    {
    
    }
    
    public static Display getDisplay(MIDlet m)
    {
        return null;
    }
    
    static Display getDisplay()
    {
        return null;
    }
    
    public native int getColor(int colorSpecifier);
    
    public int getBorderStyle(boolean highlighted)
    {
        return 0;
    }
    
    public boolean isColor()
    {
        return false;
    }
    
    public int numColors()
    {
        return 0;
    }
    
    public int numAlphaLevels()
    {
        return 0;
    }
    
    public Displayable getCurrent()
    {
        return null;
    }
    
    public void setCurrent(Displayable nextDisplayable)
    {
        
    }
    
    public void setCurrent(Alert alert, Displayable nextDisplayable)
    {
        
    }
    
    public void setCurrentItem(Item item)
    {
        
    }
    
    void setCurrentImpl(Displayable d)
    {
        
    }

    void clearAlert()
    {
        
    }
    
    boolean playAlertSound(AlertType alertType)
    {
        return false;
    }
    
    void invalidate(Item item)
    {
        
    }
    
    void itemStateChanged(Item item)
    {
        
    }
    
    void resetGraphicsSize(int width, int height)
    {
        
    }
    
    /**
     * Private native overload keyed by an int type; the AlertType overload above returns false
     * without calling it.
     */
    private native boolean playAlertSound(int type);
    
    private static DefaultEventHandler getEventHandler()
    {
        return null;
    }
    
    final static boolean isShown(Displayable d)
    {
        return false;
    }
    
    static void handleThrowable(Throwable t)
    {
        
    }
    
    static boolean isGraphicsDisplay(Graphics g)
    {
        return false;
    }
    
    public void callSerially(Runnable r)
    {
        
    }
    
    public boolean flashBacklight(int duration)
    {
        return false;
    }
    
    public boolean vibrate(int duration)
    {
        return false;
    }
    
    public int getBestImageWidth(int imageType)
    {
        return 0;
    }
    
    public int getBestImageHeight(int imageType)
    {
        return 0;
    }
    
    final void serviceRepaints()
    {
        
    }
    
    final void repaintImpl(int x, int y, int width, int height)
    {
        
    }
    
    final void repaintCustomItemImpl(CustomItem item)
    {
        
    }
    
    private final void doCallSerially()
    {
        
    }
    
    /**
     * Static event entry that takes a unique ID and four int parameters; the body ignores all of
     * them.
     */
    static final void handleEvents(int uniqueID,int intParam1,int intParam2,int intParam3,int intParam4)
    {
        
    }
    
    static native void restoreLight0(int duration);
    
    static native void flashLight0(int duration);
    
    static native void startVibra0(int duration);
    
    static native void stopVibra0();
    
    static native int getWidth();
    
    static native int getHeight();
    
    static native int getFullScreenHeight();
    
    private native void resumeNativeResources();
    
}
