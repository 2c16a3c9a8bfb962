/*
 * Copies a handset output stream into a DeviceOutputConsole one byte at a time. When reading ends,
 * it closes the console's handset stream and socket and marks the console's system output as
 * closed.
 */
package com.sonyericsson.sdkme.plugin;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs in a thread, reads the handset output stream and forwards each character to the console.
 */
final class OutputReader implements Runnable {

  private final DeviceOutputConsole console;
  InputStream stream;
  boolean running;

  public OutputReader(DeviceOutputConsole console, InputStream stream) {
    this.console = console;
    this.stream = stream;
    this.running = true;
  }

  @Override
  public void run() {
    try {
      int ch = stream.read();
      // The running flag is checked only after a read returns, so stop takes effect when the next
      // byte arrives or the stream returns -1.
      while (running && (ch != -1)) {
        char[] chars = new char[1];
        // Each byte value from 0 to 255 becomes one char, so 0x41 prints as A and multi-byte
        // characters are not decoded.
        chars[0] = (char) ch;
        console.addText((new Character(chars[0])).toString());
        ch = stream.read();
      }
    } catch (Exception e) {
      SDKPlugin.getInstance().getAssistant().log("error reading from handset out stream", 0);
    }
    // Runs after both a normal end and a logged exception.
    SDKPlugin.getInstance().log("stopped reading from handset out stream", 3);
    closeStreams();
    console.systemOutputOpen = false;
  }

  private void closeStreams() {
    if (console.handsetSystemOutStream != null) {
      try {
        console.handsetSystemOutStream.close();
      } catch (IOException e) {
        SDKPlugin.getInstance().log("Got IOException: " + e, 3);
      }
    }

    if (console.handsetSystemOutSocket != null) {
      try {
        console.handsetSystemOutSocket.close();
      } catch (IOException e) {
        SDKPlugin.getInstance().log("Got IOException: " + e, 3);
      }
    }
  }

  public final void stop() {
    running = false;
  }
}
