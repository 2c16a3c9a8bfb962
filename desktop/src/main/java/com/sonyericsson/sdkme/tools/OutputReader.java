package com.sonyericsson.sdkme.tools;

import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the stream into the console until end of stream or stopReading. If the console still holds
 * the stream and socket it started with, it then closes them and clears running.
 */
final class OutputReader implements Runnable {
  InputStream input;
  volatile boolean reading;

  public OutputReader(OutputConsole o, InputStream input) {
    this.owner = o;
    this.startStream = o.outputStream;
    this.startSocket = o.socket;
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

    synchronized (owner) {
      if (owner.outputStream == startStream && owner.socket == startSocket) {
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
    }
  }

  public final void stopReading() {
    reading = false;
  }

  private final OutputConsole owner;
  private final Object startStream;
  private final Object startSocket;
}
