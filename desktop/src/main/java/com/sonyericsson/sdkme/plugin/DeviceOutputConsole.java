/*
 * Shows a handset's system output in an Eclipse console. startWatchingSystemOut gets an input
 * stream and socket from the plugin's command interpreter and starts a background thread running
 * OutputPrinter, which copies the stream into the default console stream. Shutdown is coordinated
 * through outputStreamMutex: stopReading closes the socket and stream to unblock the reader, then
 * waits until the reader's finally block clears systemOutputOpen and notifies. The styled addText
 * writes to one of three message streams: plain, blue info or red error.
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

	// this instance is a console
    DeviceOutputConsole instance;
    // status variable for watching out
    boolean systemOutputOpen = false;
    /**
     * Shared by the caller and reader threads, and nulled once closed.
     */
    InputStream handsetSystemOutStream = null;
    Socket handsetSystemOutSocket = null;

    OutputPrinter outputPrinter = null;
    Thread outputThread;
    
    MessageConsoleStream defaultStream;
    MessageConsoleStream infoStream;
    MessageConsoleStream errorStream;
    
    // used to lock access when closing socket
    Object outputStreamMutex = new Object();

    /**
     * Both colors belong to the workbench display and are released in dispose.
     */
    private Color colorRed = new Color(SDKPlugin.getInstance().getWorkbench().getDisplay(), 200, 0, 0);
    private Color colorBlue = new Color(SDKPlugin.getInstance().getWorkbench().getDisplay(), 0, 0, 250);
    
    /**
     * Style codes for addText; any other value prints to the default stream.
     */
    public static final int STYLE_DEFAULT = 1;
    public static final int STYLE_ERROR = 2;
    public static final int STYLE_INFO = 3;
    
    public DeviceOutputConsole(String name, ImageDescriptor imageDescriptor) {
        super(name, imageDescriptor);
        instance = this;
        
        // register the console with the console manager
        ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { instance });

        defaultStream = newMessageStream();

        infoStream = newMessageStream();
        infoStream.setColor(colorBlue);

        errorStream = newMessageStream();
        errorStream.setColor(colorRed);
    }

    public DeviceOutputConsole getInstance() { return instance; }

    protected void dispose() {
        super.dispose();
        colorRed.dispose();
        colorBlue.dispose();
    }

    class OutputPrinter implements Runnable {

        InputStream is;
        /**
         * Checked only between reads, so a blocked read ends only when the stream is closed or
         * fails.
         */
        boolean running;

        public OutputPrinter(InputStream is) {
            this.is = is;
            running = true;
        }
        
        public void run() {
            try {
                int c = 0;
                SDKPlugin.getInstance().log("DeviceOutputConsole: starting reading from device out stream", 3);
                try {
                    c = is.read();
                    while (running && c != -1) {
                        // Each byte read becomes one char with no charset decoding.
                        DeviceOutputConsole.this.addText((char)c+"");
                        c = is.read();
                    }
                } catch (Exception e) {
                    SDKPlugin.getInstance().getAssistant().log("plugin OutputPrinter: Error reading from device out stream. Exception=" + e, 0);
                    SDKPlugin.getInstance().getAssistant().log("plugin OutputPrinter: is=" + is + " c=" + c, 0);
                }
                SDKPlugin.getInstance().log("DeviceOutputConsole: stopped reading from device out stream", 3);
            } finally {
                // Runs on every exit: end of stream, running cleared, or an exception. It always
                // resets the flag and wakes a waiting stopReading.
                synchronized (outputStreamMutex) {
                    closeSocketAndStream();
                    systemOutputOpen = false;
                    outputStreamMutex.notify();
                }            
            }
        }

        /**
         * Called from both threads; a field is nulled only after a successful close, so a second
         * call skips what is already closed.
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
                running = false;
                // Closing first unblocks the reader so it can reach its finally block. wait
                // releases the mutex so that block can enter, and the loop re-checks the flag
                // after each wakeup.
                synchronized (outputStreamMutex) {
                    closeSocketAndStream();
                    try {
                        while (systemOutputOpen) {
                            outputStreamMutex.wait();
                        }
                    } catch (InterruptedException e) {
                        // continue
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    };
    
    /**
     * Any exception from printing is silently dropped.
     */
    public void addText(String text) {
        try {
            defaultStream.print(text);
        } catch (Exception e) {}
    }
    
    public void addText(String text, int style) {
        if (style == STYLE_ERROR) {

            errorStream.print(text);
            
        } else if (style == STYLE_INFO) {

            infoStream.print(text);
            
        } else {

            defaultStream.print(text);

        }
    }
    
    /**
     * Starts listening to the system.out from the handset.
     */
    public synchronized void startWatchingSystemOut() {
        // A second call while output is open leaves the running reader in place.
        if (systemOutputOpen) {
            // maybe suspend/resume logging instead?
            return;
        }
        if ((outputThread != null) && outputThread.isAlive()) {
            stopWatchingSystemOut();
        }
        // The stream is handed to the reader, and both the stream and the socket are kept so
        // closeSocketAndStream can close them.
        handsetSystemOutStream = SDKPlugin.getInstance().getCommandInterpreter().runOpenCommand();
        handsetSystemOutSocket = SDKPlugin.getInstance().getCommandInterpreter().getHandsetOutSocket();
        outputPrinter = new OutputPrinter(handsetSystemOutStream);
        outputThread = new Thread(outputPrinter, "DeviceOutputConsole");
        // Set before start so a reader that ends at once cannot have its cleared flag overwritten
        // afterwards.
        systemOutputOpen = true;
        outputThread.start();
    }

    /**
     * Stops listening to handset's system.out.
     */
    public synchronized void stopWatchingSystemOut() {
        if (!systemOutputOpen) {
            return;
        }
        // Blocks until the reader thread has closed everything and cleared systemOutputOpen.
        outputPrinter.stopReading();
    }
    
}
