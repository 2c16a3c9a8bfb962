/*
 * Declares the media entry point: a private constructor, so it is used only through static
 * methods; public factories and queries that return null here; private per-locator helpers; and a
 * native initMMedia.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.protocol.DataSource;

public final class Manager
{

  /**
   * Fixed locator strings for the tone and MIDI devices, both in the device scheme.
   */
  public static final String TONE_DEVICE_LOCATOR = "device://tone";

  public static final String MIDI_DEVICE_LOCATOR = "device://midi";

  private static native void initMMedia();

  private Manager()
  {
  }

  public static String[] getSupportedContentTypes(String protocol)
  {
    return null;
  }

  public static String[] getSupportedProtocols(String content_type)
  {
    return null;
  }

  /**
   * Private helpers named per locator kind; each returns null, as do the public createPlayer
   * overloads below.
   */
  private static Player createPlayerDevice(String locator) throws IOException, MediaException
  {
    return null;
  }

  private static Player createPlayerRtsp(String locator) throws IOException, MediaException
  {
    return null;
  }

  private static Player createPlayerCapture(String locator) throws IOException, MediaException
  {
    return null;
  }

  private static Player createPlayerFile(String locator) throws IOException, MediaException
  {
    return null;
  }

  private static Player createDataSourceAndPlayer(String locator) throws IOException, MediaException
  {
    return null;
  }

  public static Player createPlayer(String locator) throws IOException, MediaException
  {
    return null;
  }

  public static Player createPlayer(DataSource source) throws IOException, MediaException
  {
    return null;
  }

  public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
  {
    return null;
  }

  private static DataSource createDataSource(String locator) throws IOException, MediaException
  {
    return null;
  }

  /**
   * Declares MediaException but its body is empty, so it returns without throwing for any note,
   * duration or volume.
   */
  public static void playTone(int note, int duration, int volume) throws MediaException
  {
  }

  public static TimeBase getSystemTimeBase()
  {
    return null;
  }
}
