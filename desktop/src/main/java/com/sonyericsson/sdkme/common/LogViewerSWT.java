/*
 * Shows the tail of a Logger's file in an SWT shell and keeps appending lines as they are written.
 * open builds the widgets, opens the file with RandomAccessFile, loads the last TAIL_BYTES bytes,
 * then starts a Swing Timer whose callback reads whatever follows the file pointer and hands it to
 * the SWT thread through asyncExec. Closing the window only hides it and stops the timer; restart
 * reopens the file and resumes, and exitAction saves the bounds and disposes everything. The file
 * pointer is the shared state: each read continues where the previous one stopped.
 */
package com.sonyericsson.sdkme.common;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.Timer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LogViewerSWT extends Dialog {
  
  Display display;
  Shell shell, parent;
  Text text;
  Font font;
  Color foregroundColor, backgroundColor;
  /**
   * textFromFile holds the chunk read by the latest timer tick, textOnDisplay the chunk most
   * recently appended to the widget.
   */
  private String textFromFile = "", textOnDisplay = "";
  public static final int TIMER_DELAY = 1000;
  public static final int WINDOW_WIDTH = 640;
  public static final int WINDOW_HEIGHT = 480;
  public static final long TAIL_BYTES = 1024L;
  
  
  Logger logger;
  JFrame parentFrame = null;
  RandomAccessFile logFile = null;
  ResourceBundle strings;
  ResourceBundle imageNames;
    //Timer to generate an action to read the file.
  Timer timer = null;

  public LogViewerSWT(Shell parent, int style){
    super (parent, style);
  }
  
  public LogViewerSWT(Shell parent) {
    this(parent, SWT.NONE);
  }

  /**
   * The logger must have a log file; on either failure below the widgets, font and colors are
   * disposed before the exception propagates, so a failed open leaves no native resources behind.
   */
  public void open(Logger logger) throws FileNotFoundException {
    strings = Util.getInterfaceStrings();
    imageNames = Util.getImageNames();
    parent = this.getParent();
    display = parent.getDisplay();
    font = new Font(display, "Courier", 10, SWT.NONE);
    foregroundColor = new Color(display, 0, 0, 0);
    backgroundColor = new Color(display, 255, 255, 255);
    shell = new Shell(display);
    shell.setLayout(new FillLayout());
    shell.setText(strings.getString("logviewer.name"));
    shell.addShellListener(new SListener());
    text = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
    text.setForeground(foregroundColor);
    text.setBackground(backgroundColor);
    text.setEditable(false);
    text.setFont(font);
    // The stream is closed once the Image is built; the Image itself is freed in disposeWidgets.
    InputStream iconStream = SerialProxyUtils.imageInputStream("log.icon");
    shell.setImage(new Image(display, iconStream));
    Util.closeQuietly(iconStream);
    
    this.logger = logger;
    strings = Util.getInterfaceStrings();
    if (logger.getLogFile() == null) {
      disposeWidgets();
      throw new FileNotFoundException("null log file in proxy instance");
    }
    try {
      logFile = new RandomAccessFile(logger.getLogFile(), "r");
    } catch (FileNotFoundException ex) {
      disposeWidgets();
      throw ex;
    }
    // A Swing Timer fires on the AWT event thread, not the SWT one, which is why updateFromFile
    // goes through display.asyncExec; readFile returns "" when nothing new was written, so quiet
    // ticks do nothing.
    timer = new Timer (TIMER_DELAY, new ActionListener ()
        {
          public void actionPerformed (ActionEvent e) {
            textFromFile = readFile();
            if (textFromFile != null) {
              if (textFromFile.length() > 0) {
                updateFromFile(e);
              }
            }
          }
        }
    );
    
    // The tail is loaded before the timer starts, so the first tick only picks up text written
    // after it.
    setTextAreaToFile(TAIL_BYTES);
    setReading(true);
    Point loc = SerialProxyUtils.getLocationSettingSWT("setting.connectionproxy.log.location");
    Point size = SerialProxyUtils.getLocationSettingSWT("setting.connectionproxy.log.size");
    // A stored size below 10 pixels on an axis falls back to 400, so a saved 0x0 opens a 400x400
    // window.
    if (size.x < 10) {
      size.x = 400;
    }
    if (size.y < 10) {
      size.y = 400;
    }
    
    shell.setBounds(loc.x, loc.y, size.x, size.y);
    shell.open();
    
    
  }
  
  
  
  private class SListener implements ShellListener {
    public void shellIconified(ShellEvent event) { 
    }
    
    public void shellDeiconified(ShellEvent event) { 
    }
    
    public void shellDeactivated(ShellEvent event) {
    }
    
    public void shellActivated(ShellEvent event) { 
    }
    
    public void shellClosed(ShellEvent event) {
      // Vetoing the close keeps the shell alive, hidden, so restart can show it again.
      event.doit = false;
      suspendAction();
    }
  };
  
  public void LogViewerSWTOld (Logger logger, String title, JFrame parentFrame, Point location, Dimension size) 
      throws FileNotFoundException {

    if (size != null && size.getHeight() > 50 && size.getWidth() > 100) {
    }

    shell.setVisible(true);
  }

  /**
   * Positions the pointer bytesToRead before the end, so a 5000-byte file with 1024 skips 3976
   * bytes and shows a header naming both numbers; for a file shorter than bytesToRead the offset
   * is negative, the seek throws and is logged, and the whole file is read from the start.
   */
  private void setTextAreaToFile (long bytesToRead) {
    long totalBytes = 0;
    try {
      totalBytes = logFile.length();
    } catch (IOException e) {
      logger.log(e.toString(), Logger.LOG_MEDIUM);
    }
    long skippedBytes = totalBytes - bytesToRead;
    try {
      logFile.seek (skippedBytes);
    } catch (IOException e) {
      logger.log(e.toString(), Logger.LOG_MEDIUM);
    }
    
    String truncMsg = "";
    if (skippedBytes > 0) {
      truncMsg = "[" + strings.getString("logviewer.truncated.1");
      truncMsg += (" " + bytesToRead + " ");
      truncMsg += strings.getString("logviewer.truncated.2");
      truncMsg += (" " + skippedBytes + " ");
      truncMsg += strings.getString("logviewer.truncated.3") + "]\n";
    }
    
    String currentLogContents = readFile();
    
    text.setText (truncMsg + currentLogContents);    
  }

  /**
   * Reads from the current pointer to end of file; RandomAccessFile.readLine maps each byte to one
   * char, and a read error ends the loop and returns what was gathered so far.
   */
  private String readFile () {
    
    String line = null;
    String lines = "";
    try {
      while ((line = logFile.readLine()) != null) {
        lines += (line + "\n");
      }
    } catch (IOException e) {
    }

    return lines;
  }

  private void updateFromFile (ActionEvent e) {
    // Copied into a final local because the next tick can overwrite textFromFile before the queued
    // Runnable runs.
    final String newText = textFromFile;
    display.asyncExec(new Runnable () {
      public void run () {
    	  // The Runnable can run after exitAction has disposed the widgets.
    	  if (!text.isDisposed()) {
    		  textOnDisplay = newText;
    		  text.append(newText);
    	  }
      }
    });
    
  }

  /**
   * suspendAction closed the file, so it is reopened here; if that fails the shell stays visible
   * but reading does not resume.
   */
  public void restart () {
    shell.setVisible(true);
    try {
      logFile = new RandomAccessFile(logger.getLogFile(), "r");
    } catch (FileNotFoundException e) {
      logger.log("LogViewer couldn't reopen log file", Logger.LOG_MEDIUM);
      return;
    }
    
    setTextAreaToFile(TAIL_BYTES);
    setReading(true);
    shell.setActive();
  }

  /**
   * Starts or stops the timer only when its state differs, so repeated calls are harmless; the
   * timer only exists once open has run.
   */
  public void setReading(boolean b) {
    if (b && !timer.isRunning()) {
      timer.start();
    } else if (!b && timer.isRunning()) {
      timer.stop();
    }
  }

  public void suspendAction() {
    setReading(false);
    
    try {
      logFile.close();
    } catch (IOException ex) {
    }
    shell.setVisible(false);
  }
  
  public void exitAction () {
    try {
      // Bounds are saved first because they cannot be read once the shell is disposed.
      SerialProxyUtils.setPointSetting("setting.connectionproxy.log.location", shell.getLocation());            
      SerialProxyUtils.setPointSetting("setting.connectionproxy.log.size", shell.getSize());
    } catch (Exception ex) {
      System.err.println ("Error saving settings!");
      ex.printStackTrace();
    }
    
    setReading(false);
    
    try {
      logFile.close();
    } catch (IOException ex) {
    }
    disposeWidgets();
  }

  private void disposeWidgets() {
    // The icon is fetched before the shell is disposed; the Image, Font and Colors are not freed
    // along with the shell, so each is disposed explicitly.
    Image icon = shell.getImage();
    shell.dispose();
    if (icon != null) {
      icon.dispose();
    }
    font.dispose();
    foregroundColor.dispose();
    backgroundColor.dispose();
  }
}
