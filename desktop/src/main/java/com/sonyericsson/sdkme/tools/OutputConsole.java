/*
 * Panel that shows a device's output as text in a courier font. start gets a stream from
 * ProxyLauncher's openStream("open") and the handset output socket. It then runs an OutputReader
 * over the stream on a thread named "OutputPrinter", which adds each character through appendText.
 * stop only flags the reader and interrupts its thread, and the reader closes the stream and
 * socket and clears running itself. start, stop and the reader's cleanup all lock this console.
 */
package com.sonyericsson.sdkme.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.io.InputStream;
import java.net.Socket;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public final class OutputConsole extends JPanel {
  /**
   * Package-private because OutputReader reads these fields: explorer for logging, and
   * outputStream, socket and running for its cleanup.
   */
  DeviceExplorer explorer = null;
  ProxyLauncher connector = null;

  JTextPane textPane = null;
  StyledDocument document;
  Style outputStyle;
  Thread printerThread;
  OutputReader printer = null;
  /**
   * Set by start and cleared only by the reader when it finishes; stop does nothing while it is
   * false.
   */
  boolean running = false;
  InputStream outputStream = null;
  Socket socket = null;

  public OutputConsole(DeviceExplorer explorer, ToolAssistant toolAssistant) {
    // constructor sets up needed GUI components and sets up the console to print

    this.explorer = explorer;
    this.connector = new ProxyLauncher(toolAssistant);

    setPreferredSize(new Dimension(640, 480));

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    StyleContext context = new StyleContext();
    // The single "stdout" style, courier in black, applied to all appended text.
    outputStyle = context.addStyle("stdout", null);
    StyleConstants.setFontFamily(outputStyle, "courier");
    StyleConstants.setForeground(outputStyle, Color.black);
    textPane = new JTextPane();
    textPane.setEditable(false);
    document = new DefaultStyledDocument(context);
    textPane.setStyledDocument(document);
    JScrollPane sp = new JScrollPane(textPane);
    add(sp);
  }

  /**
   * Does not check running. A second start replaces stream, socket and reader, and the first
   * reader then leaves the new ones open when it ends.
   */
  public final synchronized void start() {
    // make new printer, give it our own window

    outputStream = connector.openStream("open");
    socket = connector.getHandsetOutSocket();

    printer = new OutputReader(this, outputStream);

    // start a thread for it so we don't kill the main UI
    printerThread = new Thread(printer, "OutputPrinter");

    running = true;
    printerThread.start();

  }

  public final synchronized void stop() {

    if (!running) {
      return;
    }

    // The flag is checked only after a read returns, so the next character read is dropped and the
    // loop ends.
    printer.stopReading();

    printerThread.interrupt();

    try {
      Thread.sleep(0);
    } catch (InterruptedException ie) {
    }
  }


  /**
   * Called from the reader thread once per character, always appending at the current end.
   */
  protected final void appendText(String text) {
    int loc = document.getLength();
    try {
      document.insertString(loc, text, outputStyle);
    } catch (BadLocationException ble) {
      explorer.log("problem adding text to double doc", 3);
      explorer.log("" + ble, 3);
      explorer.log("location was: " + loc, 3);
      explorer.log("text was: " + text, 3);
    }
  }

  /**
   * Removes the whole document, from 0 to its current length.
   */
  public final void clearText() {
    int loc = document.getLength();
    try {
      document.remove(0, loc);
    } catch (BadLocationException ble) {
      explorer.log("problem clearing text", 3);
    }
  }

}
