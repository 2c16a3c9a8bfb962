package com.sonyericsson.sdkme.common;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * Window of the GUI tool that shows its log file and appends what is added to it, once a second
 * while it is showing.
 */
public final class LogViewerWindow extends JDialog {
  private final File file;
  private final JTextArea text = new JTextArea();
  private long read = 0;
  private final Timer timer;

  public LogViewerWindow(String fileName, String title, Frame owner, Point location,
      Dimension size) throws FileNotFoundException {
    super(owner, title, false);
    file = new File(fileName);
    if (!file.isFile()) {
      throw new FileNotFoundException(fileName);
    }
    text.setEditable(false);
    getContentPane().add(new JScrollPane(text));
    // A size or location never saved reads as 0,0.
    if (size.width > 0 && size.height > 0) {
      setSize(size);
    } else {
      setSize(600, 400);
    }
    setLocation(location);
    timer = new Timer(1000, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (isVisible()) {
          readNew();
        }
      }
    });
    reopen();
    timer.start();
  }

  public void reopen() {
    readNew();
    setVisible(true);
  }

  private void readNew() {
    try {
      RandomAccessFile in = new RandomAccessFile(file, "r");
      try {
        // The logger starts a new file when it rotates: read the shorter file from its start.
        if (in.length() < read) {
          read = 0;
          text.setText("");
        }
        byte[] data = new byte[(int)(in.length() - read)];
        in.seek(read);
        in.readFully(data);
        read += data.length;
        text.append(new String(data));
      } finally {
        in.close();
      }
    } catch (IOException e) {
      // The file may be mid-rotation: keep polling and read again on the next tick.
      e.printStackTrace();
    }
  }
}
