/*
 * Declares the abstract base for form items: public layout and appearance constants, accessors
 * that return null or 0, empty mutators, command hooks that ImageItem and StringItem override, and
 * native methods that each take an int handle first.
 */
package javax.microedition.lcdui;

public abstract class Item
{


  /**
   * Horizontal alignment lives in the two low bits: LEFT 1 | RIGHT 2 gives CENTER 3, and DEFAULT 0
   * sets neither.
   */
  public static final int LAYOUT_DEFAULT = 0;
  public static final int LAYOUT_LEFT = 1;
  public static final int LAYOUT_RIGHT = 2;
  public static final int LAYOUT_CENTER = 3;
  /**
   * Vertical alignment uses bits 4 and 5: TOP 16 | BOTTOM 32 gives VCENTER 48, so masking a layout
   * with 48 isolates the vertical choice.
   */
  public static final int LAYOUT_TOP = 16;
  public static final int LAYOUT_BOTTOM = 32;
  public static final int LAYOUT_VCENTER = 48;
  /**
   * From here each flag is its own bit, 256 up to 8192, so they OR together with one horizontal
   * and one vertical value; for example LEFT | TOP | NEWLINE_AFTER is 1 + 16 + 512 = 529.
   */
  public static final int LAYOUT_NEWLINE_BEFORE = 256;
  public static final int LAYOUT_NEWLINE_AFTER = 512;
  public static final int LAYOUT_SHRINK = 1024;
  public static final int LAYOUT_EXPAND = 2048;
  public static final int LAYOUT_VSHRINK = 4096;
  public static final int LAYOUT_VEXPAND = 8192;
  /**
   * 0x4000 is 16384, the next bit above VEXPAND.
   */
  public static final int LAYOUT_2 = 0x4000;
  /**
   * Appearance modes are sequential values 0 to 2, not bit flags: HYPERLINK | BUTTON gives 3,
   * which matches none of them.
   */
  public static final int PLAIN = 0;
  public static final int HYPERLINK = 1;
  public static final int BUTTON = 2;

  int getNativeObject()
  {
    return 0;
  }

  int getIdentifier()
  {
    return 0;
  }

  final Softkey getSoftkey(int selected)
  {
    return null;
  }

  final void handleCommandEvent(int commandIndex)
  {
  }

  final void handleCommandEvent(Command cmd)
  {
  }

  Item(String label)
  {
  }

  public void setLabel(String label)
  {
  }

  public String getLabel()
  {
    return null;
  }

  public int getLayout()
  {
    return 0;
  }

  public void setLayout(int layout)
  {
  }

  public void addCommand(Command cmd)
  {
  }

  public void removeCommand(Command cmd)
  {
  }

  public void setItemCommandListener(ItemCommandListener l)
  {
  }

  public int getPreferredWidth()
  {
    return 0;
  }

  public int getPreferredHeight()
  {
    return 0;
  }

  public void setPreferredSize(int width, int height)
  {
  }

  public int getMinimumWidth()
  {
    return 0;
  }

  public int getMinimumHeight()
  {
    return 0;
  }

  public void setDefaultCommand(Command cmd)
  {
  }

  public void notifyStateChanged()
  {
  }

  int getLabelHeight(int width)
  {
    return 0;
  }

  Screen getOwner()
  {
    return null;
  }

  void setOwner(Screen screen)
  {
  }

  void addCommandImpl(Command cmd)
  {
  }

  void removeCommandImpl(Command cmd)
  {
  }

  void updateCommandSet()
  {
  }

  void setFocused(boolean focused)
  {
  }

  Command[] getCommands()
  {
    return null;
  }

  int getCommandCount()
  {
    return 0;
  }

  ItemCommandListener getItemCommandListener()
  {
    return null;
  }

  void handleEvent(int command, int type, int ints)
  {
  }

  void keyTyped(char c)
  {
  }

  native void setLabel0(int handle, String aLabel);

  native void setLayout0(int handle, int layout);

  native int getPreferredWidth0(int handle);

  native int getPreferredHeight0(int handle);

  native int getMinimumWidth0(int handle);

  native int getMinimumHeight0(int handle);

  native void setPreferredSize0(int handle, int width, int height);

  native int getIdentifier0(int handle);

  native void setAppearanceMode0(int handle, int plainStyle);
}
