/*
 * Offers one static entry point, send, whose body does nothing as written.
 */
package com.ixvoza.io;

public class RemoteControl {

    public static void send(int mode, RemoteControlData[] data) {

    }
}
