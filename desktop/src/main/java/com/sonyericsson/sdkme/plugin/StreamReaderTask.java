/*
 * Copies the device output stream into a DeviceOutputConsole one byte at a time on its own thread
 * until end of stream, a read failure or stopReading. It reads and resets the console's
 * package-private stream, socket and systemOutputOpen fields. The stop handshake uses the
 * console's outputStreamMutex and the finished flag, so stopReading returns only after run's
 * finally block has executed.
 */
package com.sonyericsson.sdkme.plugin;

import java.io.IOException;
import java.io.InputStream;

final class StreamReaderTask implements Runnable {

    private InputStream inputStream;

    private DeviceOutputConsole console;

    /**
     * Cleared by stopReading and checked before each byte is printed.
     */
    private boolean running;

    /**
     * Set under the mutex in run's finally block; stopReading waits until it is true, so a notify
     * sent before the wait is not missed.
     */
    private boolean finished;

    public StreamReaderTask(final DeviceOutputConsole targetConsole, final InputStream is) {
        console = targetConsole;
        inputStream = is;
        running = true;
    }

    @Override
    public final void run() {
        try {
            int c = 0;

            SDKPlugin.getInstance().log(
                    "DeviceOutputConsole: starting reading from device out stream", 3);
            try {
                // Blocks until a byte arrives, the stream ends, or stopReading closes the stream.
                c = inputStream.read();

                while (running && c != -1) {
                    // Each byte becomes one char on the console's default stream.
                    console.addText(Character.valueOf((char)c) + "");

                    c = inputStream.read();
                }
            } catch (Exception e) {
                SDKPlugin.getInstance().getAssistant()
                        .log("plugin OutputPrinter: Error reading from device out stream. Exception="
                                + e, 0);

                SDKPlugin.getInstance().getAssistant()
                        .log("plugin OutputPrinter: is=" + inputStream + " c=" + c, 0);
            }

            SDKPlugin.getInstance().log(
                    "DeviceOutputConsole: stopped reading from device out stream", 3);

        } finally {
            // Runs on both normal and failed exits, and always wakes a caller waiting in
            // stopReading.
            synchronized (console.outputStreamMutex) {
                closeSocketAndStream();
                console.systemOutputOpen = false;
                finished = true;

                console.outputStreamMutex.notify();
            }
        }
    }

    /**
     * Closes the console's device output stream and socket.
     */
    private void closeSocketAndStream() {
        // Each close has its own try, so a failure closing the stream does not stop the socket
        // close; a field whose close failed stays non-null.
        if (console.handsetSystemOutStream != null) {
            try {
                console.handsetSystemOutStream.close();
                console.handsetSystemOutStream = null;
            } catch (IOException e) {
                SDKPlugin.getInstance().log("Got IOException: " + e, 3);
            }
        }

        if (console.handsetSystemOutSocket != null) {
            try {
                console.handsetSystemOutSocket.close();
                console.handsetSystemOutSocket = null;
            } catch (IOException e) {
                SDKPlugin.getInstance().log("Got IOException: " + e, 3);
            }
        }
    }

    public final void stopReading() {
        if (running) {
            // Cleared first so that the loop exits even if a read still returns a byte.
            running = false;

            synchronized (console.outputStreamMutex) {
                // Closing the stream makes the reader's blocking read return or throw.
                closeSocketAndStream();

                try {
                    // The loop rechecks finished, so a wakeup before run's finally block has
                    // completed does not end the wait.
                    while (!finished) {
                        console.outputStreamMutex.wait();
                    }
                } catch (InterruptedException e) {
                    // Interrupted while waiting; stop waiting.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
