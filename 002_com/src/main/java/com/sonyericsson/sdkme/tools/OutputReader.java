package com.sonyericsson.sdkme.tools;

import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the stream into the console until end of stream or stopReading. It then closes the stream
 * and socket and clears running.
 */
final class OutputReader implements Runnable {
  InputStream input;
  boolean reading;

  public OutputReader(OutputConsole o, InputStream input) {
    this.owner = o;
    this.input = input;
    reading = true;
  }

  public final void run() {
    try {
      // Each byte becomes one char, so multi-byte text is not decoded.
      for (int c = input.read(); reading && c != -1; c = input.read()) {
        owner.appendText((char)c + "");
      }
    } catch (Exception e) {
      owner.explorer.log("error reading from handset out stream", 3);
    }

    owner.explorer.log("stopped reading from handset out stream", 3);

    try {
      owner.outputStream.close();
    } catch (IOException ioe) {
    }

    try {
      owner.socket.close();
    } catch (IOException ioe) {
    }

    owner.running = false;
  }

  public final void stopReading() {
    reading = false;
  }

  private final OutputConsole owner;
}
