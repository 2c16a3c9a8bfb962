/*
 * Copies a handset input stream to standard output in chunks of up to 128 characters until end of
 * stream. It then closes both the reader and the stream. A read error is printed to the console
 * and ends the copy.
 */
package com.sonyericsson.sdkme.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;

/**
 * Handset output printer
 *
 * Thread printing handset log output to console
 */
final class HandsetOutputPrinter implements Runnable {
  private InputStream stream;

  public HandsetOutputPrinter(UEITool tool, InputStream streamIn) {
    stream = streamIn;
  }

  public final void run() {
    CharBuffer charBuf = CharBuffer.allocate(128);
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
    try {
      while ((reader.read(charBuf)) != -1) {
        // Flip sets the limit to the count of characters just read, so only those are printed;
        // clear then readies the buffer for the next read.
        charBuf.flip();
        System.out.print(charBuf.subSequence(0, charBuf.limit()));
        charBuf.clear();
      }
    } catch (IOException e) {
      System.out.println("UEI OutPrinter: Error reading from handset out stream. IOException=" + e);
    } finally { // close streams
      try {
        reader.close();
      } catch (IOException e) {
        //ignored
      }
      try {
        stream.close();
      } catch (IOException e) {
        //ignored
      }
    }
  }
}
