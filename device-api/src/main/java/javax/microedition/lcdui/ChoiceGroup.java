/*
 * Choice list item that implements Choice on top of Item. The two-argument constructor passes
 * null, 0 and nulls to the four-argument one, which hands null to Item, so the label, the type and
 * the elements are all dropped. Public element and selection methods return 0, null or false or do
 * nothing, and the package-level sizing hooks report 0 for every dimension. Private natives
 * declared at the end take an int item handle first; no Java method shown calls them.
 */
package javax.microedition.lcdui;

public class ChoiceGroup extends Item implements Choice
{
    
    public ChoiceGroup(String label, int choiceType)
    {
        // Forwards choiceType as 0 instead of the caller's value, together with a null label and
        // null element arrays.
        this(null, 0, null, null);
    }
    
    public ChoiceGroup(String label, int choiceType, String[] stringElements, Image[] imageElements)
    {
        super(null);
    }
    
    public int size()
    {
        return 0;
    }
    
    public String getString(int elementNum)
    {
        return null;
    }
    
    public Image getImage(int elementNum)
    {
        return null;
    }
    
    /**
     * Reports index 0 for every call and stores nothing, so size still returns 0 afterwards.
     */
    public int append(String stringPart, Image imagePart)
    {
        return 0;
    }
    
    public void insert(int elementNum, String stringPart, Image imagePart)
    {
        
    }
    
    public void delete(int elementNum)
    {
        
    }
    
    public void deleteAll()
    {
        
    }
    
    public void set(int elementNum, String stringPart, Image imagePart)
    {
        
    }
    
    public boolean isSelected(int elementNum)
    {
        return false;
    }
    
    /**
     * Returns 0 whatever setSelectedIndex or setSelectedFlags were called with.
     */
    public int getSelectedIndex()
    {
        return 0;
    }
    
    /**
     * Leaves selectedArray untouched and reports 0 selected elements.
     */
    public int getSelectedFlags(boolean[] selectedArray)
    {
        return 0;
    }
    
    public void setSelectedIndex(int elementNum, boolean selected)
    {
        
    }
    
    public void setSelectedFlags(boolean[] selectedArray)
    {
        
    }
    
    public void setFitPolicy(int fitPolicy)
    {
        
    }
    
    public int getFitPolicy()
    {
        return 0;
    }
    
    public void setFont(int elementNum, Font font)
    {
        
    }
    
    public Font getFont(int elementNum)
    {
        return null;
    }
    
    /**
     * Package-level layout hooks; each returns 0 whatever width or height is passed.
     */
    int callMinimumWidth()
    {
        return 0;
    }
    
    int callPreferredWidth(int height)
    {
        return 0;
    }
    
    int callMinimumHeight()
    {
        return 0;
    }
    
    int callPreferredHeight(int width)
    {
        return 0;
    }
    
    /**
     * Ignores the event type and both parameters.
     */
    void handleEvent(int eventType, int intParam1, int intParam2)
    {
        
    }
    
    private void setImpl(int elementNum, String stringPart, Image imagePart)
    {
        
    }
    
    private int insertImpl(int elementNum, String stringPart, Image imagePart)
    {
        return 0;
    }
    
    /**
     * Validation helpers with empty bodies: none of them throws for any index, null string and
     * image pair, or flag array.
     */
    private void checkIndex(int elementNum)
    {
        
    }
    
    private void checkNull(String stringPart, Image imagePart)
    {
        
    }
    
    private void checkFlag(boolean[] selectedArray)
    {
        
    }
    
    private native static void initializeClass0();
    
    private native int append0(int itemHandle, String strElement, Image imgElement);
    
    private native int createNativeObject0(String suppliedLabel, int suppliedChoiceType);
    
    private native void deleteAll0(int itemHandle);
    
    private native void delete0(int itemHandle, int elementNum);
    
    private native int getFitPolicy0(int itemHandle);
    
    private native int getSelectedFlags0(int itemHandle, boolean[] selectedArray);
    
    private native int getSelectedIndex0(int itemHandle);
    
    private native String getString0(int itemHandle, int itemNum);
    
    private native void insert0(int itemHandle, int elementNum, String strElement, Image imgElement);
    
    private native boolean isSelected0(int itemHandle, int elementNum);
    
    private native void setFitPolicy0(int itemHandle, int fitPreference);
    
    private native void setSelectedFlags0(int itemHandle, boolean[] selectedArray);
    
    private native void setSelectedIndex0(int itemHandle, int elementNum, boolean selected);
    
    private native void set0(int itemHandle, int elementNum, String strElement, Image imgElement);
    
    private native void finalize();
}
