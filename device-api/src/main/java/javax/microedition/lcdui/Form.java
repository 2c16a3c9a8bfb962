/*
 * Form screen that holds a list of Items. Both constructors end in super(null), which drops the
 * title and any initial items. Every append returns index 0, size returns 0 and get returns null.
 * The final event handlers override Displayable's with empty bodies. Private natives take an int
 * form handle and an item index, but no Java method here calls them.
 */
package javax.microedition.lcdui;

public class Form extends Screen
{
    
    public Form(String title)
    {
        // Passes a null item array, so the title is discarded along with it.
        this(null, null);
    }
    
    public Form(String title, Item[] items)
    {
        super(null);
    }
    
    /**
     * All three append overloads report index 0 and add nothing.
     */
    public int append(Item item)
    {
        return 0;
    }
    
    public int append(String stringPart)
    {
        return 0;
    }
    
    public int append(Image imagePart)
    {
        return 0;
    }
    
    public void insert(int itemNum, Item item)
    {
        
    }
    
    public void delete(int itemNum)
    {
        
    }
    
    public void deleteAll()
    {
        
    }
    
    public void set(int itemNum, Item item)
    {
        
    }
    
    public Item get(int itemNum)
    {
        return null;
    }
    
    public void setItemStateListener(ItemStateListener iListener)
    {
        
    }
    
    public int size()
    {
        return 0;
    }
    
    /**
     * Overrides Displayable's size queries; both still return 0.
     */
    public int getWidth()
    {
        return 0;
    }
    
    public int getHeight()
    {
        return 0;
    }
    
    ItemStateListener getItemStateListener()
    {
        return null;
    }
    
    void navigate(int dir)
    {
        
    }
    
    void setCurrentItem(Item item)
    {
        
    }

    void callInvalidate(Item item)
    {
        
    }
    
    void callItemStateChanged(Item item)
    {
        
    }
    
    /**
     * Final, so subclasses cannot replace command, displayable or item event handling; all three
     * handlers ignore their arguments.
     */
    final void handleCommandEvent(int eventType,int softkeyId,int commandId)
    {
        
    }

    final void handleDisplayableEvent(int eventType,int cmdHandle,int eventCmdId)
    {
        
    }

    final void handleItemEvent(int eventType,int itemHandle,int eventCmdId,int value)
    {
        
    }
    
    /**
     * Returns null for any identifier.
     */
    Item getItemFromIdentifier(int itemId)
    {
        return null;
    }
    
    private native int createNativeObject0();
    
    private native void append0(int formHandle,int itemHandle);
    
    private native void delete0(int formHandle,int itemNum);
    
    private native void deleteAll0(int formHandle);
    
    private native int getHeight0(int formHandle);
    
    private native int getWidth0(int formHandle);
    
    private native void insert0(int formHandle,int itemNum,int itemHandle);
    
    private native void set0(int formHandle,int itemNum,int itemHandle);
    
    private native int size0(int formHandle);
    
    private native void setFocus0(int formHandle,int itemNum);
    
    private native int getFocus0(int formHandle);
    
    private native void finalize();
    
    private native static void initializeClass0();
    
    private native void navigate0(int formHandle,int dir);
}
