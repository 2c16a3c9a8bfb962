/*
 * Periodically pings the device through the controller and stops SSTCP mode after three
 * consecutive failed pings. Each loop rereads the controller's pingInterval, sleeping a full
 * interval after a success and a quarter interval after a failure. The running flag is shared with
 * the controller, whose stopPing clears it and interrupts the sleep.
 */
package com.sonyericsson.sdkme.io.sstcp;

/**
 * PING class implementation</b>
 * 
 * <p>
 * Used to send PING's periodically to the device
 * 
 */
final class PingThread extends Thread {

    boolean running; // set to false to stop running immediately.

    private int failures; // the number of failed PING's

    private SerialSocketController2 controller;

    /**
     * Create the ping thread.
     */
    PingThread(
            final SerialSocketController2 controller,
            final SerialSocketController2 serialSocketController) {
        this.running = true;
        this.failures = 0;
        this.controller = controller;
        // Daemon, so the thread does not keep the JVM alive.
        this.setDaemon(true);
    }

    public final void run() {

        while (running) {

            if (controller.pingInterval == 0) {
                return;
            }

            try {
                if (failures == 0) {
                    Thread.sleep(controller.pingInterval);
                } else {
                    Thread.sleep(controller.pingInterval / 4);
                }
            } catch (InterruptedException ie) {
            }

            // stopPing interrupts the sleep and the interrupt is swallowed, so the flag must be
            // rechecked here before pinging.
            if (!running) {
                return;
            }

            if (!controller.ping()) {
                failures++;
                if (controller.logger != null) {
                    controller.logger.log("PING Failed, count = " + failures, 2);
                }
            } else {
                failures = 0;
            }

            // With a 2000 ms interval, a first failure leads to retries about 500 ms apart, so
            // shutdown follows soon after.
            if (failures >= 3) {
                if (controller.logger != null) {
                    controller.logger.log("PING Failed, shutting down ...", 0);
                }
                if (!running) {
                    return;
                }
                controller.stopSstcpMode();
                return;
            }
        }

        return;
    }
}
