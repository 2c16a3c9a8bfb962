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

/**
 * Dialog for a log-viewer connection. Can be used to monitor a log file using
 * a GUI without loosing the data that has been read
 */
public class LogViewerSWT extends Dialog {

    Display display;
    Shell shell;
    Shell parent;
    Text text;
    Font font;
    Color foregroundColor, backgroundColor;
    /** Text most recently read from the log file */
    private String textFromFile = "";
    /**
     * Holds the chunk most recently appended to the widget. It is set on the SWT thread when the
     * chunk is appended.
     */
    private String textOnDisplay = "";
    /** Update interval in miliseconds for reading the log file */
    public static final int TIMER_DELAY = 1000;
    /** The window size */
    public static final int WINDOW_WIDTH = 640;
    public static final int WINDOW_HEIGHT = 480;
    /** Number of bytes to read at startup*/
    public static final long TAIL_BYTES = 1024;
    /** Logger used to print information to log-file */
    Logger logger;
    JFrame parentFrame = null;
    /**  File to read output from */
    RandomAccessFile logFile = null;
    ResourceBundle strings;
    ResourceBundle imageNames;
    Timer timer = null;

    /**
     * Constructor
     * @param parent parent shell
     * @param style swt style
     */
    public LogViewerSWT(Shell parent, int style) {
        super(parent, style);
    }
    
    /**
     * Constructor.
     * @param parent parent shell
     */
    public LogViewerSWT(Shell parent) {
        this(parent, SWT.NONE);
    }

    /**
     * Builds the viewer window, opens the log read-only, shows its last TAIL_BYTES and starts the
     * timer. It throws FileNotFoundException when the logger has no file or the file cannot be
     * opened. Before throwing, the shell, font and icon it created are disposed.
     */
    public void open(Logger logger) throws FileNotFoundException {
        strings = Util.getInterfaceStrings();
        imageNames = Util.getImageNames();
        parent = this.getParent();
        display = parent.getDisplay();
        font = new Font(display, "Courier", 10, SWT.NORMAL);
        foregroundColor = display.getSystemColor(SWT.COLOR_BLACK);
        backgroundColor = display.getSystemColor(SWT.COLOR_WHITE);
        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        shell.setText(strings.getString("logviewer.name"));
        // SListener turns a close into a hide, so restart can show the same window again.
        shell.addShellListener(new SListener());

        text = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
        text.setForeground(foregroundColor);
        text.setBackground(backgroundColor);
        text.setEditable(false);
        text.setFont(font);

        InputStream iconStream = SerialProxyUtils.imageInputStream("log.icon");
        try {
            shell.setImage(new Image(display, iconStream));
        } finally {
            if (iconStream != null) {
                try {
                    iconStream.close();
                } catch (IOException ioe) {
                }
            }
        }

        this.logger = logger;
        strings = Util.getInterfaceStrings();
        if (logger.getLogFile() == null) {
            disposeWidgets();
            throw new FileNotFoundException("null log file in proxy instance");
        }
        try {
            logFile = new RandomAccessFile(logger.getLogFile(), "r");
        } catch (FileNotFoundException fnfe) {
            disposeWidgets();
            throw fnfe;
        }

        // Add timer that handles periodic update with events from the log
        timer = new Timer(TIMER_DELAY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                textFromFile = readFile();
                // readFile returns only lines added since the last read, because the file pointer
                // stays after them. An empty read is skipped.
                if (textFromFile != null && textFromFile.length() > 0) {
                    updateFromFile(e);
                }
            }
        });

        // This runs after logFile is opened and before the timer starts. The tail is shown first,
        // and the timer then continues from where this read stopped.
        setTextAreaToFile(TAIL_BYTES);
        setReading(true);
        Point loc = SerialProxyUtils.getLocationSettingSWT("setting.connectionproxy.log.location");
        Point size = SerialProxyUtils.getLocationSettingSWT("setting.connectionproxy.log.size");
        // A stored width or height below 10, such as 0, falls back to 400.
        if (size.x < 10) {
            size.x = 400;
        }
        if (size.y < 10) {
            size.y = 400;
        }
        shell.setBounds(loc.x, loc.y, size.x, size.y);
        shell.open();
    }

    public void LogViewerSWTOld(Logger logger,
            String title,
            JFrame parent,
            Point location,
            Dimension dimension) throws FileNotFoundException {

        if (dimension == null
                || (dimension.getHeight() <= 50
                || dimension.getWidth() <= 100)) {
        }
        shell.setVisible(true);
    }

    /**
     * Gets the last bytes of the log-file
     *
     * @param count Characters to read
     */
    private void setTextAreaToFile(long count) {
        long totalBytes = 0, skippedBytes = 0;
        try {
            totalBytes = logFile.length();
        } catch (IOException ioe) {
            logger.log(ioe.toString(), 2);
        }
        // Reading starts at the file length minus count, clamped at 0. For a 5000-byte file and
        // count 1024, reading starts at 3976, and the header reports 3976 skipped bytes.
        skippedBytes = totalBytes - count;
        try {
            logFile.seek(Math.max(skippedBytes, 0L));
        } catch (IOException ioe) {
            logger.log(ioe.toString(), 2);
        }
        String truncMsg = "";
        if (skippedBytes > 0) {
            truncMsg = "[" + strings.getString("logviewer.truncated.1");
            truncMsg += " " + count + " ";
            truncMsg += strings.getString("logviewer.truncated.2");
            truncMsg += " " + skippedBytes + " ";
            truncMsg += strings.getString("logviewer.truncated.3") + "]\n";
        }
        String currentLogContents = readFile();
        text.setText(truncMsg + currentLogContents);
    }

    /**
     * Reads the file to a String
     *
     * @return String with file contents
     */
    private String readFile() {
        String line = null;
        String lines = "";
        try {
            // Reads from the current file pointer to the end and leaves the pointer there for the
            // next call. RandomAccessFile.readLine maps each byte to one char and strips the line
            // end, so a newline is added back.
            while ((line = logFile.readLine()) != null) {
                lines += line + "\n";
            }
        } catch (IOException e) {
        }
        // An IOException ends the loop, and the lines read before it are returned.
        return lines;
    }

    /**
     * Updates the textfield and buffer with string
     *
     * @param e event
     */
    private void updateFromFile(ActionEvent e) {
            // Passes the widget update to the SWT thread. The disposed check covers a window
            // closed while the runnable waited in the queue.
            final String chunk = textFromFile;
            display.asyncExec(new Runnable() {
                public void run() {
                    if (!text.isDisposed()) {
                        textOnDisplay = chunk;
                        text.append(textOnDisplay);
                    }
                }
            });
    }

    /**
     * Restarts the log viewer, if previously closed in the same session
     */
    public void restart() {
        // Reopens the file closed by suspendAction and reloads the last 1024 bytes. setText
        // replaces the widget's text instead of appending to it.
        shell.setVisible(true);
        try {
            logFile = new RandomAccessFile(logger.getLogFile(), "r");
        } catch (FileNotFoundException e) {
            logger.log("LogViewer couldn't reopen log file", 2);
            return;
        }
        setTextAreaToFile((long) 1024);
        setReading(true);
        shell.setActive();
    }

    /**
     * Start / stop the reading from log
     * @param b Do we read
     */
    public void setReading(boolean b) {
        // The timer is changed only when its state differs, so repeated calls do nothing.
        if (b && !timer.isRunning()) {
            timer.start();
        } else if (!b && timer.isRunning()) {
            timer.stop();
        }
    }

    /**
     * Hides the window and closes the file but keeps the widgets, so restart can show them again.
     */
    public void suspendAction() {
        setReading(false);
        try {
            logFile.close();
        } catch (IOException ioe) {
        }
        shell.setVisible(false);
    }

    public void exitAction() {
        try {
            // Location and size are read from the shell, so they are saved before it is disposed.
            // A failure to save is printed, and shutdown continues.
            SerialProxyUtils.setPointSetting("setting.connectionproxy.log.location", shell.getLocation());
            SerialProxyUtils.setPointSetting("setting.connectionproxy.log.size", shell.getSize());
        } catch (Exception eee) {
            System.err.println("Error saving settings!");
            eee.printStackTrace();
        }
        setReading(false);
        try {
            logFile.close();
        } catch (IOException ioe) {
        }
        // System colors belong to the display and are only released here.
        if (foregroundColor != null) {
            foregroundColor = null;
        }
        if (backgroundColor != null) {
            backgroundColor = null;
        }
        disposeWidgets();
    }

    private void disposeWidgets() {
        Image icon = shell.getImage();
        shell.dispose();
        if (icon != null) {
            icon.dispose();
        }
        font.dispose();
    }

    private class SListener implements ShellListener {

        public void shellIconified(ShellEvent arg0) {
        }

        public void shellDeiconified(ShellEvent arg0) {
        }

        public void shellDeactivated(ShellEvent arg0) {
        }

        public void shellActivated(ShellEvent arg0) {
        }

        public void shellClosed(ShellEvent arg0) {
            // Setting doit to false cancels the close, so the shell survives and is only hidden.
            arg0.doit = false;
            suspendAction();
        }
    }
}
