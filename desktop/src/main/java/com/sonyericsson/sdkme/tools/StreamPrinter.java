/*
 * Runs on its own thread to get a stream from the owner's command interpreter and echo it to
 * standard output. It prints characters as they arrive, or adds symbol names to addresses when a
 * mapper is given. When the stream ends, fails or cannot be opened, a status text from the
 * assistant is reported through the owner.
 */
package com.sonyericsson.sdkme.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.sonyericsson.sdkme.tools.symbolmapper.MappedSymbol;
import com.sonyericsson.sdkme.tools.symbolmapper.MapperVisitor;

/** Displays output from proxy/stack on handset. */
final class StreamPrinter implements Runnable {

  private Ejava owner;
  private InputStream stream;
  private MapperVisitor symbolMapper;

  public StreamPrinter(Ejava tool, MapperVisitor mapper) {
    owner = tool;
    stream = null;
    symbolMapper = mapper;
  }

  public final void run() {
    stream = owner.commandInt.runOpenCommand();
    if (stream != null) {
      try {
        InputStreamReader reader = new InputStreamReader(stream);
        if (symbolMapper == null) {
          printPlain(reader);
        } else {
          printMapped(reader, symbolMapper);
        }
        owner.outputMessage(owner.assistant.getResponseString("common.stream.closed"), false);
      } catch (IOException e) {
        owner.outputMessage(owner.assistant.getResponseString("common.error.stream.read"), false);
      }
    } else {
      owner.outputMessage(owner.assistant.getResponseString("common.status.7"), false);
    }
  }

  private static void printPlain(InputStreamReader reader) throws IOException {
    int i;
    while ((i = reader.read()) != -1) {
      System.out.print((char) i);
    }
  }

  private static void printMapped(InputStreamReader reader, MapperVisitor symbolMapper)
      throws IOException {

    int i = 0;
    char ch;
    int chars = 0; // length of parsed string (0x12345678). Also index into hexstring[]
    char[] hexstring = new char[10]; // "0x" + 8 hex chars.
    String addressText;
    long addr;
    MappedSymbol symbolInfo = null;
    // Scans for tokens of exactly "0x" (or "0X") followed by eight hex digits, with chars counting
    // how many token characters are buffered in hexstring so far.
    while ((i = reader.read()) != -1) {
      ch = Character.toLowerCase((char) i);

      if (chars == 0 && ch == '0') {
        // check for 0, then 'x, then 8 hex digits
        hexstring[chars] = '0';
        ++chars;
      } else if (chars == 1 && ch == 'x') {
        hexstring[chars] = (char) i;
        ++chars;
      } else if (chars >= 2 && chars <= 9
            && (Character.isDigit(ch) || ((ch >= 'a') && (ch <= 'f')))) {
        hexstring[chars] = (char) i; // it's a hex digit
        ++chars;
        if (chars >= 10) {
          // we should have an address now
          addressText = new String(hexstring);
          // For "0x0040A1F0", the text after the prefix, "0040A1F0", is parsed base 16 to 0x40A1F0
          // and cast to int for the lookup.
          addr = Long.parseLong(addressText.substring(2), 16);
          symbolInfo = symbolMapper.mapAddress((int) addr);
          if (symbolInfo != null) {
            // Distance from the symbol's start: an address of 0x40A1F0 with a symbol at 0x40A100
            // gives 0xF0 and prints "+0xF0", while an offset of zero or less prints no suffix.
            int offset = (int) (addr - symbolInfo.getAddress());
            String offsetStr = (offset <= 0)
                ? "" : "+0x" + Integer.toHexString(offset).toUpperCase();
            System.out.print(addressText + " [=" + symbolInfo.getSymbol() + offsetStr + "]");
          } else {
            System.out.print(addressText);
          }
          chars = 0;
        }
      } else if (chars > 0) {
        // A broken token is flushed as buffered. The breaking character is then printed without
        // being rescanned, so a '0' here does not start a new token.
        System.out.print(new String(hexstring, 0, chars));
        chars = 0;
        System.out.print((char) i);
      } else {
        System.out.print((char) i);
      }
    }
  }
}
