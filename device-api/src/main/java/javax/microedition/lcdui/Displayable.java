/*
 * Abstract base for anything that can be shown, with title, ticker and command operations plus
 * package-level event and softkey routing. The no-argument constructor delegates with a null
 * title, and the one-argument constructor stores nothing. Getters return null, 0 or false, so
 * getTitle yields null even after setTitle, and every handler and notification method has an empty
 * body. Subclasses must implement paint(Graphics).
 */
package javax.microedition.lcdui;

public abstract class Displayable
{

    Displayable()
    {
        this(null);
    }
    
    Displayable(String title)
    {

    }
    
    /**
     * Protected hook for subclasses to override; callSizeChanged below does not call it.
     */
    protected void sizeChanged(int width, int height)
    {
        
    }
    
    void callSizeChanged(int width, int height)
    {
        
    }
    
    /**
     * Returns false whether or not the displayable has been made current.
     */
    public boolean isShown()
    {
        return false;
    }
    
    public void addCommand(Command cmd)
    {
        
    }
    
    public void removeCommand(Command cmd)
    {
        
    }
    
    public void setCommandListener(CommandListener l)
    {
        
    }
    
    public String getTitle()
    {
        return null;
    }
    
    public void setTitle(String s)
    {
        
    }
    
    public void setTicker(Ticker ticker)
    {
        
    }
    
    public Ticker getTicker()
    {
        return null;
    }
    
    public int getWidth()
    {
        return 0;
    }
    
    public int getHeight()
    {
        return 0;
    }
    
    int getHeightImpl()
    {
        return 0;
    }
    
    void invalidate(Item item)
    {
        
    }
    
    void callInvalidate(Item item)
    {
        
    }
    
    void itemStateChanged(Item item)
    {
        
    }
    
    void callItemStateChanged(Item item)
    {
        
    }
    
    void callKeyPressed(int keyCode)
    {
        
    }
    
    void callKeyRepeated(int keyCode)
    {
        
    }

    void callKeyReleased(int keyCode)
    {
        
    }

    void callKeyTyped(char keyChar)
    {
        
    }
    
    void callShowNotify()
    {
        
    }
    
    void setAsCurrent(boolean on)
    {
        
    }
    
    void callHideNotify()
    {
        
    }
    
    void showNotify()
    {
        
    }
    
    void hideNotify()
    {
        
    }
    
    /**
     * Returns null rather than an empty array, so callers that loop over the result must check for
     * null; getCommandCount reports 0.
     */
    Command[] getCommands()
    {
        return null;
    }
    
    int getCommandCount()
    {
        return 0;
    }
    
    Item getCurrentItem()
    {
        return null;
    }
    
    CommandListener getCommandListener()
    {
        return null;
    }
    
    /**
     * Returns null instead of a Softkey and records nothing, so hasCommand still returns false for
     * the command.
     */
    Softkey addCommandImpl(Command cmd)
    {
        return null;
    }
    
    void removeCommandImpl(Command cmd)
    {
        
    }
    
    private void remapBack()
    {
        
    }
    
    void syncContent(int slotKey)
    {
        
    }
    
    final Softkey getSoftkey(int sk)
    {
        return null;
    }
    
    /**
     * Reports handle 0. The natives setTitle0, setTicker0 and getIdentifier0 each take an int
     * handle of this kind as their first argument.
     */
    int getNativeObject()
    {
        return 0;
    }
    
    private static native void initializeClass0();
    
    void titleUpdated()
    {
        
    }
    
    native void setTitle0(int dispHandle, String suppliedTitle);
    
    native void setTicker0(int dispHandle, int newTicker);
    
    native int getIdentifier0(int dispHandle);
    
    void updateCommandSet()
    {
        
    }
    
    Softkey getFirstSoftkey()
    {
        return null;
    }
    
    Softkey getFirstNotDefaultSoftkey()
    {
        return null;
    }
    
    int getIdentifier()
    {
        return 0;
    }
    
    boolean hasCommand(Command cmd)
    {
        return false;
    }
    
    /**
     * Dispatch methods for displayable, item and command events; each one discards its int
     * parameters.
     */
    void handleDisplayableEvent(int eventType, int commandHandle, int eventCommandId)
    {
        
    }

    void handleItemEvent(int eventType, int id, int param1, int param2)
    {
        
    }

    void handleCommandEvent(int eventType, int softkeyType, int commandId)
    {
        
    }
    
    void callCommandAction(Softkey sk)
    {
        
    }
    
    Softkey getSoftkey(Command cmd)
    {
        return null;
    }
    
    /**
     * The only abstract method; every concrete subclass must implement it.
     */
    abstract void paint(Graphics g);
    
}
