/*
 * Alert screen API on top of Screen. Both constructors funnel into the four-argument one, which
 * passes null to Screen; every getter returns null, 0 or false, and every setter and command
 * method does nothing. Native methods that take an int alert handle are declared at the end, but
 * no Java method here calls them and no field stores a handle.
 */
package javax.microedition.lcdui;

public class Alert extends Screen
{
    /**
     * Timeout value -2 marks an alert that stays until dismissed. getDefaultTimeout and getTimeout
     * return 0 here, not this value.
     */
    public final static int FOREVER = -2;
    
    /**
     * Shared static command; nothing in this class assigns it, so it stays null unless set
     * elsewhere.
     */
    public static Command DISMISS_COMMAND;
    
    public Alert(String title)
    {
        // Passes nulls for all four arguments, so the given title is discarded.
        this(null, null, null, null);
    }
    
    public Alert(String title, String alertText, Image alertImage, AlertType alertType)
    {
        super(null);
    }
    
    public int getDefaultTimeout()
    {
        return 0 ;
    }
    
    public int getTimeout()
    {
        return 0;
    }
    
    public void setTimeout(int time)
    {
        
    }
    
    public AlertType getType()
    {
        return null;
    }
    
    public void setType(AlertType atype)
    {
        
    }
    
    public String getString()
    {
        return null;
    }
    
    public void setString(String str)
    {
        
    }
    
    public Image getImage()
    {
        return null;
    }
    
    public void setImage(Image img)
    {
        
    }
    
    public void setIndicator(Gauge indicator)
    {
        
    }
    
    public Gauge getIndicator()
    {
        return null;
    }
    
    public void addCommand(Command c)
    {
        
    }
    
    private void addDismissCommand()
    {
        
    }
    
    public void removeCommand(Command cmd)
    {
        
    }
    
    public void setCommandListener(CommandListener l)
    {
        
    }
    
    void setAsCurrent(boolean on)
    {
        
    }
    
    void setImageImpl(Image image)
    {
        
    }
    
    void setTypeImpl(AlertType atype)
    {
        
    }
    
    void setReturnScreen(Displayable scr)
    {
        
    }
    
    Displayable getReturnScreen()
    {
        return null;
    }
    
    boolean isConformantIndicator(Gauge gauge)
    {
        return false;
    }
    
    boolean willContentScroll()
    {
        return false;
    }
    
    private native int createNativeObject0();
    
    private native void setMessage0(int alertHandle, String bodyText);
    
    private native void showBar0(int alertHandle, boolean show);
    
    private native void setType0(int alertHandle, int typeId);
    
    private native boolean isScrolling0(int alertHandle);
    
    private native void setDescriptionIcon0(int alertHandle, Image image);
    
    private native void finalize();
    
    private native static void initializeClass0();
}
