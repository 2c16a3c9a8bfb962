/*
 * Progress or level indicator item. The constructor passes null to Item and keeps none of the
 * label, the interactive flag, the maximum or the initial value. As a result, getValue and
 * getMaxValue return 0 and isInteractive returns false. Setters and command methods have empty
 * bodies.
 */
package javax.microedition.lcdui;

public class Gauge extends Item
{
    
    /**
     * Special maximum of -1 for a gauge with no fixed range; the four states 0 to 3 below are then
     * used as its current value.
     */
    public static final int INDEFINITE = -1;
    
    public static final int CONTINUOUS_IDLE = 0;
    
    public static final int INCREMENTAL_IDLE = 1;
    
    public static final int CONTINUOUS_RUNNING = 2;
    
    public static final int INCREMENTAL_UPDATING = 3;
    
    public Gauge(String label,boolean interactive,int maxValue,int initialValue)
    {
        super(null);
    }
    
    public void setLabel(String label)
    {
        
    }
    
    public void setLayout(int layout)
    {
        
    }
    
    public void addCommand(Command cmd)
    {
        
    }
    
    public void setItemCommandListener(ItemCommandListener listener)
    {
        
    }
    
    public void setPreferredSize(int width,int height)
    {
        
    }
    
    public void setDefaultCommand(Command command)
    {
        
    }
    
    public void setValue(int value)
    {
        
    }
    
    public int getValue()
    {
        return 0;
    }
    
    public void setMaxValue(int maxValue)
    {
        
    }

    public int getMaxValue()
    {
        return 0;
    }
    
    public boolean isInteractive()
    {
        return false;
    }
    
    void addCommandImpl(Command c)
    {
        
    }
    
    void removeCommandImpl(Command cmd)
    {
        
    }
    
    void handleEvent(int eventType,int value1,int value2)
    {
        
    }
    
    /**
     * Returns 0 for any saturation flag, maximum or requested value, so no adjusted value reaches
     * callers.
     */
    private int adjustValue(boolean useSaturation,int maxValue,int newValue)
    {
        return 0;
    }
    
    private void setMaxValueImpl(int maxValue)
    {
        
    }
    
    private native static void initializeClass0();
    
    private native void finalize();
    
    private native int createNativeObject0(String label,boolean isInteractive,int maxValue,int initialValue);
    
    private native void setValue0(int itemHandle,int value);
    
    private native int getValue0(int itemHandle);
    
    private native void setMaxValue0(int itemHandle,int maxValue);
    
    private native void setInteractiveMode0(int itemHandle,boolean interactive);
    
}
