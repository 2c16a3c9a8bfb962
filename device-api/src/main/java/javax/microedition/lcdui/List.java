/*
 * Declares a list screen that implements Choice: its element, selection, font and fit-policy
 * methods return 0, false or null or have empty bodies, while private impl helpers and native
 * methods taking an int handle sit beside them.
 */
package javax.microedition.lcdui;

public class List extends Screen implements Choice
{

  /**
   * Public, static and not final, so any code may reassign it; it holds null until something does.
   */
  public static Command SELECT_COMMAND;

  public List(String label, int type)
  {
    // Passes null, 0, null, null onward, so both constructors reach super(null) whatever arguments
    // are given.
    this(null, 0, null, null);
  }

  public List(String label, int type, String[] labels, Image[] icons)
  {
    super(null);
  }

  public int size()
  {
    return 0;
  }

  public String getString(int indexNum)
  {
    return null;
  }

  public Image getImage(int index)
  {
    return null;
  }

  public int append(String stringPart, Image imagePart)
  {
    return 0;
  }

  public void insert(int elementNum, String stringPart, Image imagePart)
  {
  }

  public void delete(int indexNum)
  {
  }

  public void deleteAll()
  {
  }

  public void set(int indexNum, String stringPart, Image imagePart)
  {
  }

  public boolean isSelected(int index)
  {
    return false;
  }

  public int getSelectedIndex()
  {
    return 0;
  }

  /**
   * Returns 0 here without writing into the given array.
   */
  public int getSelectedFlags(boolean[] selectedArray_return)
  {
    return 0;
  }

  public void setSelectedIndex(int index, boolean selected)
  {
  }

  public void setSelectedFlags(boolean[] selectedArray)
  {
  }

  public void removeCommand(Command cmd)
  {
  }

  public void setSelectCommand(Command command)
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
   * Final, so subclasses cannot override this event entry point.
   */
  final void handleDisplayableEvent(int command, int type, int ints)
  {
  }

  private void setImpl(int index, String stringPart, Image imagePart)
  {
  }

  private void setSelectedIndexImpl(int index, boolean selected)
  {
  }

  private int insertImpl(int index, String stringPart, Image imagePart)
  {
    return 0;
  }

  /**
   * Its body is empty, so it throws nothing for any index, negative or past size().
   */
  private void checkIndex(int index)
  {
  }

  private static native void initializeClass0();

  private native void createNativeObject0(int type);

  private native void createNativeListenerObject0(int type);

  private native void setHighlight0(int handle, int index);

  private native void selectItem0(int handle, int index, boolean selected);

  private native void delete0(int handle, int index);

  private native void deleteAll0(int handle);

  /**
   * set0 and insert0 share one shape: handle, index, an int, then the string and image parts.
   */
  private native void set0(int handle, int index, int dummy, String stringPart, Image imagePart);

  private native void insert0(int handle, int index, int dummy, String stringPart, Image imagePart);

  protected native void finalize();
}
