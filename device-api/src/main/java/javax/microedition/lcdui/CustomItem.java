/*
 * Abstract base for form items that the application draws itself. Subclasses supply minimum and
 * preferred content sizes and paint, and they may override the protected key, pointer, traversal
 * and visibility hooks, which have empty bodies here. The package-private call* methods pair with
 * those hooks by name, but in the shown code they return 0 or false and invoke none of them.
 * Interaction modes are single-bit flags that are meant to be combined.
 */
package javax.microedition.lcdui;

public abstract class CustomItem extends Item
{
    
    /**
     * Flag values take bits 0 to 7 (values 1 to 128), so modes combine with bitwise OR. For
     * example, TRAVERSE_VERTICAL | KEY_PRESS is 2 | 4 = 6, and (modes & KEY_PRESS) != 0 tests for
     * a single mode.
     */
    protected static final int TRAVERSE_HORIZONTAL = 1;
    
    protected static final int TRAVERSE_VERTICAL = 1 << 1;
    
    protected static final int KEY_PRESS = 1 << 2;
    
    protected static final int KEY_RELEASE = 1 << 3;
    
    protected static final int KEY_REPEAT = 1 << 4;
    
    protected static final int POINTER_PRESS = 1 << 5;
    
    protected static final int POINTER_RELEASE = 1 << 6;
    
    protected static final int POINTER_DRAG = 1 << 7;
    
    /**
     * Zero value, meaning no interaction mode bit is set.
     */
    protected static final int NONE = 0;
    
    protected CustomItem(String label)
    {
        super(null);
    }
    
    public int getGameAction(int keyCode)
    {
        return 0;
    }
    
    /**
     * Always returns 0, which equals NONE.
     */
    protected final int getInteractionModes()
    {
        return 0;
    }
    
    protected abstract int getMinContentWidth();
    
    protected abstract int getMinContentHeight();
    
    protected abstract int getPrefContentWidth(int width);
    
    protected abstract int getPrefContentHeight(int height);
    
    protected void sizeChanged(int w, int h)
    {
        
    }
    
    protected final void invalidate()
    {
        
    }
    
    protected abstract void paint(Graphics g, int w, int h);
    
    protected final void repaint()
    {
        
    }
    
    protected final void repaint(int x, int y, int width, int height)
    {
        
    }
    
    /**
     * Returns false without writing to visRect_inout, so the array's contents are unchanged after
     * the call.
     */
    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout)
    {
        return false;
    }
    
    protected void traverseOut()
    {
        
    }
    
    protected void keyPressed(int keyCode)
    {
        
    }
    
    protected void keyReleased(int keyCode)
    {
        
    }
    
    protected void keyRepeated(int keyCode)
    {
        
    }
    
    protected void pointerPressed(int x, int y)
    {
        
    }
    
    protected void pointerReleased(int x, int y)
    {
        
    }
    
    protected void pointerDragged(int x, int y)
    {
        
    }
    
    protected void showNotify()
    {
        
    }
    
    protected void hideNotify()
    {
        
    }
    
    /**
     * Sizing entry points return 0 for every dimension and never consult the abstract content-size
     * methods.
     */
    int callPreferredWidth(int height)
    {
        return 0;
    }
    
    int callPreferredHeight(int width)
    {
        return 0;
    }
    
    int callMinimumWidth()
    {
        return 0;
    }
    
    int callMinimumHeight()
    {
        return 0;
    }
    
    void callSizeChanged(int w, int h)
    {
        
    }
    
    void callPaint()
    {
        
    }
    
    /**
     * Key entry points return false for any key code and do not call keyPressed, keyReleased or
     * keyRepeated.
     */
    boolean callKeyPressed(int keyCode)
    {
        return false;
    }
    
    boolean callKeyReleased(int keyCode)
    {
        return false;
    }
    
    boolean callKeyRepeated(int keyCode)
    {
        return false;
    }
    
    private boolean callTraverse(int dir)
    {
        return false;
    }
    
    private void tryToTraverseOut(int dir)
    {
        
    }
    
    void callShowNotify()
    {
        
    }
    
    void callHideNotify()
    {
        
    }
    
    /**
     * Returns 0 for any traversal direction.
     */
    int getGameActionFromFocusDirection(int traversalDirection)
    {
        return 0;
    }
    
    void handleEvent(int event, int param1, int param2)
    {
        
    }
    
    private void onItemStateChanged()
    {
        
    }
    
    private void calculateLayout()
    {
        
    }
    
    private native static void initializeClass0();
    
    private native void finalize();
    
    private native int createNativeObject0(String label);
    
    private native void getContentSize0(int itemHandle, int[] size);
    
    private native void refreshImage0(int itemHandle);

    private native void setImage0(int itemHandle, Image image);
    
    private native void registerHandler0(int itemHandle);
    
    private native int getLabelHeight0(int itemHandle);
    
    private native void scrollToRect0(int itemHandle, int x, int y, int width, int height);
}
