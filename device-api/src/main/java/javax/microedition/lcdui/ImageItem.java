/*
 * Declares an image item for a form: a subclass of Item whose two constructors both reach
 * super(null), whose getters return null or 0, and whose setters and command hooks have empty
 * bodies, next to native methods that take an int handle.
 */
package javax.microedition.lcdui;

public class ImageItem extends Item
{

  public ImageItem(String label, Image img, int layout, String altText)
  {
    // Delegates with fixed null and zero values, so the four-argument form ends in the same
    // super(null) call as the five-argument one.
    this(null, null, 0, null, 0);
  }

  public ImageItem(String label, Image img, int layout, String altText, int appearanceMode)
  {
    super(null);
  }

  public Image getImage()
  {
    return null;
  }

  Image getImmutableImage()
  {
    return null;
  }

  public void setImage(Image img)
  {
  }

  public String getAltText()
  {
    return null;
  }

  public void setAltText(String text)
  {
  }

  public int getAppearanceMode()
  {
    return 0;
  }

  public void setLabel(String label)
  {
  }

  void addCommandImpl(Command cmd)
  {
  }

  void removeCommandImpl(Command cmd)
  {
  }

  void handleEvent(int event, int param1, int param2)
  {
  }

  private void setImageImpl(Image img)
  {
  }

  private native int createNativeObject0(String label, Image img, int layout, String altText, int appearanceMode);

  private native void setImage0(int handle, Image img);

  private native void setAltText0(int handle, String altText);

  private static native void initializeClass0();

  protected native void finalize();
}
