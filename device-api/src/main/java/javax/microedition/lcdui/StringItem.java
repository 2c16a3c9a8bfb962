/*
 * Declares a text item for a form whose constructors end in super(null), whose text, font and
 * appearance getters return null or 0, and whose setters and command hooks have empty bodies,
 * beside handle-based natives.
 */
package javax.microedition.lcdui;

public class StringItem extends Item
{

  public StringItem(String label, String text)
  {
    // Supplies null, null and 0 to the three-argument constructor.
    this(null, null, 0);
  }

  public StringItem(String label, String text, int appearanceMode)
  {
    super(null);
  }

  public String getText()
  {
    return null;
  }

  public void setText(String text)
  {
  }

  public int getAppearanceMode()
  {
    return 0;
  }

  public void setFont(Font font)
  {
  }

  public Font getFont()
  {
    return null;
  }

  void addCommandImpl(Command cmd)
  {
  }

  void removeCommandImpl(Command cmd)
  {
  }

  void handleEvent(int handle, int param1, int param2)
  {
  }

  private static native void initializeClass0();

  protected native void finalize();

  private native int createNativeObject0(String label, String text, int appearanceMode);

  private native void setString0(int handle, String text);

  private native void setFont0(int handle, int font);
}
