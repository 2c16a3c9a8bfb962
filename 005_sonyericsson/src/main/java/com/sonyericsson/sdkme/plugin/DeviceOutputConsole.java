/*
 * Provides an Eclipse message console for device output, registered with the console manager as
 * soon as it is built, with three streams: default, blue info and red error. addText routes text
 * to one stream by style. startWatchingSystemOut gets the device output stream and socket from the
 * plugin's command interpreter and starts a StreamReaderTask thread that copies each byte into the
 * console. That task reads and resets the package-private fields here: systemOutputOpen, the
 * stream, the socket and outputStreamMutex. stopWatchingSystemOut asks the task to stop and blocks
 * until it reports it has finished. dispose frees the two colours.
 */
package com.sonyericsson.sdkme.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class DeviceOutputConsole extends MessageConsole {
    /**
     * Always this instance; set in the constructor and returned by getInstance.
     */
    private DeviceOutputConsole self;

    /**
     * True from just before the reader thread starts until the reader's finally block clears it;
     * while true, startWatchingSystemOut does nothing.
     */
    boolean systemOutputOpen = false;

    /**
     * Set by startWatchingSystemOut; the reader task closes it and sets it back to null.
     */
    InputStream handsetSystemOutStream = null;

    /**
     * Set and closed the same way as handsetSystemOutStream.
     */
    Socket handsetSystemOutSocket = null;

    private StreamReaderTask outputPrinter = null;

    private Thread outputThread;

    private MessageConsoleStream defaultStream;

    private MessageConsoleStream infoStream;

    private MessageConsoleStream errorStream;

    /**
     * Monitor used for the stop handshake: the reader notifies on it after closing the stream, and
     * stopReading waits on it.
     */
    Object outputStreamMutex = new Object();

    /**
     * Red (200, 0, 0) on the workbench display; this console owns it and frees it in dispose.
     */
    private Color errorColor = new Color(
            SDKPlugin.getInstance().getWorkbench().getDisplay(), 200, 0, 0);

    private Color infoColor = new Color(
            SDKPlugin.getInstance().getWorkbench().getDisplay(), 0, 0, 250);

    /**
     * Any style value other than STYLE_ERROR or STYLE_INFO goes to the default stream.
     */
    public static final int STYLE_DEFAULT = 1;

    public static final int STYLE_ERROR = 2;

    public static final int STYLE_INFO = 3;

    public DeviceOutputConsole(String name, ImageDescriptor imageDescriptor) {
        super(name, imageDescriptor);

        // Set before registration so the array passed to the console manager holds this instance.
        self = this;

        /* Register console */
        ConsolePlugin.getDefault().getConsoleManager().addConsoles(
                new IConsole[] {
                    self
                });

        /* Spawn message streams */
        defaultStream = newMessageStream();

        infoStream = newMessageStream();
        // Info text prints in blue (0, 0, 250); errorStream gets the red colour below.
        infoStream.setColor(infoColor);

        errorStream = newMessageStream();
        errorStream.setColor(errorColor);
    }

    /**
     * Returns this console, not a shared instance.
     */
    public DeviceOutputConsole getInstance() {
        return self;
    }

    @Override
    protected void dispose() {
        super.dispose();
        // The colours are SWT resources, so they are freed explicitly after the console itself is
        // disposed.
        errorColor.dispose();
        infoColor.dispose();
    }

    /**
     * Any exception from print is discarded, so a failed write does not reach the caller, such as
     * the reader thread that calls this once per byte.
     */
    public void addText(String textMessage) {
        try {
            defaultStream.print(textMessage);
        } catch (Exception e) {
        }
    }

    /**
     * Example: style 2 prints to the red stream, 3 to the blue one, and 1 or any other value to
     * the default stream. Unlike the one-argument overload, exceptions propagate.
     */
    public void addText(String textMessage, int style) {
        if (style == STYLE_ERROR) {
            errorStream.print(textMessage);
        } else if (style == STYLE_INFO) {
            infoStream.print(textMessage);
        } else {
            defaultStream.print(textMessage);
        }
    }

    public synchronized void startWatchingSystemOut() {

        // Returns at once while a reader is still marked open, so only one reader runs per open
        // stream.
        if (systemOutputOpen) {
            return;
        }

        if ((outputThread != null) && outputThread.isAlive()) {
            stopWatchingSystemOut();
        }

        // Stream and socket come from the command interpreter; the reader task closes both when it
        // ends.
        handsetSystemOutStream = SDKPlugin.getInstance()
                .getCommandInterpreter().getSystemOutStream();

        handsetSystemOutSocket = SDKPlugin.getInstance()
                .getCommandInterpreter().getSystemOutSocket();

        outputPrinter = new StreamReaderTask(this, handsetSystemOutStream);

        outputThread = new Thread(outputPrinter, "DeviceOutputConsole");

        // Set before start: if it were set afterwards, a reader that ended at once could clear the
        // flag first, and this line would then leave it true with no reader running.
        systemOutputOpen = true;
        outputThread.start();
    }

    /**
     * Blocks the calling thread until the reader's finally block has run.
     */
    public synchronized void stopWatchingSystemOut() {
        if (!systemOutputOpen) {
            return;
        }

        // stopReading closes the stream, which ends the reader's blocking read.
        outputPrinter.stopReading();
    }

    /**
     * Reads the device stream byte by byte into this console and uses the enclosing console's
     * fields and mutex for its stop handshake.
     */
    class OutputPrinter implements Runnable {

        InputStream is;

        boolean running;

        public OutputPrinter(InputStream in) {
            is = in;
            running = true;
        }

        @Override
        public void run() {
            try {
                int c = 0;

                SDKPlugin.getInstance()
                        .log("DeviceOutputConsole: starting reading from device out stream",
                                3);
                try {
                    c = is.read();

                    // Stops on end of stream (-1) or once stopReading has cleared running.
                    while (running && (c != -1)) {
                        // Each byte is cast to a char by itself, so a multi-byte character arrives
                        // as separate chars.
                        addText(new Character((char)c) + "");

                        c = is.read();
                    }
                } catch (Exception e) {
                    SDKPlugin.getInstance().getAssistant().log(
                            "plugin OutputPrinter: Error reading from device out stream. Exception="
                                    + e, 0);
                    SDKPlugin.getInstance().getAssistant().log(
                            "plugin OutputPrinter: is=" + is + " c=" + c, 0);
                }

                SDKPlugin.getInstance()
                        .log("DeviceOutputConsole: stopped reading from device out stream",
                                3);

            } finally {
                // Runs on both normal and failed exits: it closes resources, marks the console
                // closed and wakes a waiting stopReading.
                synchronized (outputStreamMutex) {
                    closeSocketAndStream();
                    systemOutputOpen = false;

                    outputStreamMutex.notify();
                }
            }
        }

        /**
         * Each close has its own try, so a failure closing the stream still lets the socket close;
         * after a failed close the field stays non-null.
         */
        private void closeSocketAndStream() {
            if (handsetSystemOutStream != null) {
                try {
                    handsetSystemOutStream.close();
                    handsetSystemOutStream = null;
                } catch (IOException e) {
                    SDKPlugin.getInstance().log("Got IOException: " + e, 3);
                }
            }

            if (handsetSystemOutSocket != null) {
                try {
                    handsetSystemOutSocket.close();
                    handsetSystemOutSocket = null;
                } catch (IOException e) {
                    SDKPlugin.getInstance().log("Got IOException: " + e, 3);
                }
            }
        }

        public void stopReading() {

            if (running) {
                // Cleared before closing so that the loop stops even if a read returns another
                // byte.
                running = false;

                synchronized (outputStreamMutex) {
                    closeSocketAndStream();

                    try {
                        // Waits for the notify from run's finally block.
                        outputStreamMutex.wait();
                    } catch (InterruptedException e) {
                        // Interrupted while waiting; stop waiting.
                    }
                }
            }
        }
    }
}
