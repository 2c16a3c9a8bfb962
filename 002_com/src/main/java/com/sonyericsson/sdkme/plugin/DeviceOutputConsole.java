/*
 * A console that shows handset output in three colour-coded message streams, fed by a background
 * OutputReader thread. The constructor registers it with the console manager and builds the
 * streams. startWatchingSystemOut takes the input stream and socket from the plugin's command
 * interpreter and starts a reader thread, first stopping one that is still alive.
 * stopWatchingSystemOut tells the reader to stop and interrupts its thread.
 */
package com.sonyericsson.sdkme.plugin;

import java.io.InputStream;
import java.net.Socket;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class DeviceOutputConsole extends MessageConsole {

  DeviceOutputConsole instance;

  boolean watching = false;
  InputStream systemOut = null;
  Socket deviceSocket = null;
  OutputReader outputReader = null;
  Thread watcherThread;

  MessageConsoleStream defaultStream;
  MessageConsoleStream infoStream;
  MessageConsoleStream errorStream;
  private Color errorColor;
  private Color infoColor;

  public static final int STYLE_DEFAULT = 1;
  public static final int STYLE_ERROR = 2;
  public static final int STYLE_INFO = 3;

  public DeviceOutputConsole(String text, ImageDescriptor image) {
    super(text, image);

    new Color(SDKPlugin.getInstance().getWorkbench().getDisplay(), 0, 0, 0).dispose();
    errorColor = new Color(SDKPlugin.getInstance().getWorkbench().getDisplay(), 200, 0, 0);
    infoColor = new Color(SDKPlugin.getInstance().getWorkbench().getDisplay(), 0, 0, 250);

    instance = this;
    ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] {instance});

    defaultStream = newMessageStream();

    infoStream = newMessageStream();
    infoStream.setColor(infoColor);

    errorStream = newMessageStream();
    errorStream.setColor(errorColor);

  }

  /**
   * Returns this console, because the constructor sets instance to this.
   */
  public DeviceOutputConsole getInstance() {
    return instance;
  }

  /**
   * The error and info colours are created by the constructor and owned by this console, so they
   * are released here after the base console is disposed.
   */
  protected void dispose() {
    super.dispose();
    errorColor.dispose();
    infoColor.dispose();
  }

  /**
   * Any exception from printing is swallowed, so the reader thread that calls this keeps running.
   */
  public void addText(String output) {
    try {
      defaultStream.print(output);
    } catch (Exception e) {
      // ignored
    }
  }

  /**
   * Style values other than STYLE_ERROR and STYLE_INFO, such as STYLE_DEFAULT or 0, go to the
   * default stream. Unlike the one-argument form, this one lets printing exceptions propagate.
   */
  public void addText(String output, int style) {
    if (style == STYLE_ERROR)
      errorStream.print(output);
    else if (style == STYLE_INFO) {
      infoStream.print(output);
    } else
      defaultStream.print(output);
  }

  // Start watching the stream
  public synchronized void startWatchingSystemOut() {
    systemOut = SDKPlugin.getInstance().getCommandInterpreter().getInputStream();
    deviceSocket = SDKPlugin.getInstance().getCommandInterpreter().getSocket();
    // A reader left running by an earlier call is told to stop before its fields are replaced by
    // the new one.
    if (watcherThread != null) {
      if (watcherThread.isAlive()) {
        stopWatchingSystemOut();
      }
    }
    outputReader = new OutputReader(this, systemOut);
    watcherThread = new Thread(outputReader);
    watching = true;
    watcherThread.start();
  }

  // Stop watching the stream
  public synchronized void stopWatchingSystemOut() {
    // Returns at once if no watcher was ever started, which keeps a null outputReader from being
    // used.
    if (!watching) {
      return;
    }
    outputReader.stop();
    watcherThread.interrupt();

    try {
      Thread.sleep(0);
    } catch (InterruptedException e) {

    }
  }
}
