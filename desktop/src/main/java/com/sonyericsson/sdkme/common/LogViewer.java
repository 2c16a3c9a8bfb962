package com.sonyericsson.sdkme.common;

import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;

import javax.swing.Timer;

import org.eclipse.swt.SWT;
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
 * Attempts to tail the connection proxy's log.
 */
public final class LogViewer extends Dialog {
    Display display;
    Shell shell;
    private Shell parentShell;
    Text logText;
    private Font font;
    private Color foregroundColor;
    private Color backgroundColor;
    String textFromFile = "";
    String textOnDisplay = "";
    private Logger logger;
    RandomAccessFile logFile = null;
    private ResourceBundle resources;
    private Timer refreshTimer = null;

    /**
     * The style argument is ignored; the dialog always uses SWT.NONE.
     */
    private LogViewer(Shell parent, int style) {
        super(parent, SWT.NONE);
    }

    /**
     * Sole constructor for this Dialog object.
     * @param parent The Shell that instantiates this LogViewer.
     */
    public LogViewer(Shell parent) {
        this(parent, SWT.NONE);
    }

    /**
     * Opens and displays the LogViewer.
     * @param l the logger whose log file is shown
     * @throws FileNotFoundException if the logger has no log file or it
     * cannot be opened
     */
    public final void open(Logger l) throws FileNotFoundException {
        resources = Util.getInterfaceStrings();
        Util.getImageNames();
        parentShell = getParent();
        display = parentShell.getDisplay();
        // Created here and disposed in saveAndDispose.
        font = new Font(display, "Courier", 10, SWT.NORMAL);
        foregroundColor = display.getSystemColor(SWT.COLOR_BLACK);
        backgroundColor = display.getSystemColor(SWT.COLOR_WHITE);

        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        shell.setText(resources.getString("logviewer.name"));
        // The close listener hides the shell instead of disposing it, so show can reuse it.
        shell.addShellListener(new LogViewerShellListener(this));

        logText = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.H_SCROLL
                | SWT.V_SCROLL);
        logText.setForeground(foregroundColor);
        logText.setBackground(backgroundColor);
        logText.setEditable(false);
        logText.setFont(font);

        shell.setImage(new Image(display, Resources
                .openResource("log.icon")));

        logger = l;

        resources = Util.getInterfaceStrings();
        
        // Without a log file, open throws before the timer exists. setRefreshing must not be
        // called after that.
        if (logger.getLogFile() == null) {
            disposeWidgets();
            throw new FileNotFoundException("null log file in proxy instance");
        }
        try {
            logFile =
                    new RandomAccessFile(logger.getLogFile(), "r");
        } catch (FileNotFoundException e) {
            disposeWidgets();
            throw e;
        }
        // Fires every 1000 ms.
        refreshTimer = new Timer(1000, new ActionRelay(this));

        // Starts with at most the last 1024 bytes of the log.
        showLogTail(1024);
        // turn on auto-refresh
        setRefreshing(true);

        Point logLocation =
                Resources
                        .loadWindowPoint("setting.connectionproxy.log.location");
        Point logSize =
                Resources.loadWindowPoint("setting.connectionproxy.log.size");
        // no tiny windows.
        if (logSize.x < 10) {
            logSize.x = 400;
        }
        if (logSize.y < 10) {
            logSize.y = 400;
        }
        shell.setBounds(logLocation.x, logLocation.y, logSize.x, logSize.y);
        shell.open();
    }

    /**
     * showLogTail
     * 
     * @param lengthToRead long
     */
    private void showLogTail(long lengthToRead) {
        // Shows the last lengthToRead bytes. For a 5000-byte file and 1024, it seeks to 3976 and
        // the header reports 1024 shown and 3976 skipped. The first line may be partial.
        long initialLength = 0;
        try {
            initialLength = logFile.length();
        } catch (IOException e) {
            logger.log(e.toString(), 2);
        }

        long skipped = initialLength - lengthToRead;
        try {
            // For a file shorter than lengthToRead, the offset is negative. seek then throws, the
            // error is logged, and reading starts at the current position with no header.
            logFile.seek(skipped);
        } catch (IOException e) {
            logger.log(e.toString(), 2);
        }

        String prefix = "";
        if (skipped > 0) {
            prefix +=
                "[" + this.resources.getString("logviewer.truncated.1");
            prefix += " " + lengthToRead + " ";

            prefix +=
                this.resources.getString("logviewer.truncated.2");
            prefix += " " + skipped + " ";

            prefix +=
                this.resources.getString("logviewer.truncated.3") + "]\n";
        }

        String text = readContents();
        logText.setText(prefix + text);
    }

    /**
     * readContents
     * 
     * @return String
     */
    final String readContents() {
        // Reads from the current position to the end, so each call returns only lines appended
        // since the last read. readLine turns each byte into one char, and every line gets a "\n".
        String line = null;
        String out = "";
        try {
            while ((line = logFile.readLine()) != null) {
                out += line + "\n";
            }
        } catch (IOException e) {
            // return what was read so far
        }
        return out;
    }

    /**
     * Shows the already created log window again and re-reads the log.
     */
    public final void show() {
        // I'm not creating it each time, I just want to show the existing shell
        shell.setVisible(true);

        try {
            // The close listener closed the old handle, so a new one is opened.
            logFile =
                    new RandomAccessFile(logger.getLogFile(), "r");
        } catch (FileNotFoundException e) {
            logger.log("LogViewer couldn't reopen log file", 2);
            return;
        }
        showLogTail(1024);
        // turn on auto-refresh
        setRefreshing(true);

        shell.setActive();
    }

    /**
     * If there will be a refresh
     * @param refresh boolean
     */
    public final void setRefreshing(boolean refresh) {
        // The timer starts or stops only when the state changes, so repeated calls do nothing.
        if (refresh && !refreshTimer.isRunning()) {
            refreshTimer.start();
        } else {
            if (!refresh && refreshTimer.isRunning()) {
                refreshTimer.stop();
            }
        }
    }

    /**
     * saveAndDispose
     * 
     */
    public final void saveAndDispose() {
        // Window bounds are saved before the shell is disposed. A save failure is printed but does
        // not stop the cleanup.
        try {
            Resources
                    .saveWindowPoint("setting.connectionproxy.log.location",
                                     shell.getLocation());
            Resources.saveWindowPoint("setting.connectionproxy.log.size",
                                      shell.getSize());
        } catch (Exception e) {
            System.err.println("Error saving settings!");
            e.printStackTrace();
        }
        setRefreshing(false);
        try {
            logFile.close();
        } catch (IOException e) {
            // oh, well
        }
        disposeWidgets();
    }

    private void disposeWidgets() {
        if (shell.getImage() != null) {
            shell.getImage().dispose();
        }
        shell.dispose();
        font.dispose();
    }

    /**
     * Hands a log update for the given viewer over to the UI thread.
     * @param viewer the viewer to update
     * @param event the timer event
     */
    static void onRefreshTimer(LogViewer viewer, ActionEvent event) {
        // Swing Timer events arrive on the AWT event thread. SWT widgets may only be touched on
        // the display thread, so the update is queued there.
        viewer.display.asyncExec(new AppendTextTask(viewer));
    }
}
