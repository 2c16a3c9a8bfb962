package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A very simple java "wrapper" for watchdog.exe
 */
public class UeiWatchDog {

    /**
     * Holds the connection accepted from the launched watchdog; stopWatchDog writes its stop byte
     * here.
     */
    private static Socket socket;

    /** 
     * Can be run stand-alone with "UEI portno" parameters
     * Or with "test" to simply leave the watchdog active.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("usage: watchdog [parameters]");
            return;
        }

        // UEI mode: connect to the given local port and wait for one byte.
        if (args[0].equals("UEI") && (args.length >= 2)) {
            String sportno = args[1];
            try {
                int portno = Integer.parseInt(sportno);
                int data;
                // A local variable, separate from the static field used by stopWatchDog.
                Socket socket = new Socket("127.0.0.1", portno);
                InputStream input = socket.getInputStream();
                try {
                    data = input.read();
                    // 0x07 is the byte stopWatchDog sends and means a clean shutdown. Any other
                    // byte, end of stream or a read error falls through to the stop command.
                    if (data == 0x07) {
                        return;
                    }
                } catch (IOException ioe) {
                    // --- expected
                }
                // --- otherwise run our stop command ("ejava stop")
                runStopCommand();
            } catch (Exception ex) {
                // --- in case we get confused by some weird parameters, just gracefully exit
            }
        } else if (args[0].equals("test")) {
            // This code demos the Watch Dog functionality
            System.out.println("Test mode, launching Watch Dog ...");
            launchWatchDog();
            System.out.println("Returned from call to launchWatchDogUEI()");
            System.out.println("Sleeping for 5 seconds ...");
            try { Thread.sleep(5000); } catch (InterruptedException e) { }
            System.out.println("Watch Dog should be triggered when this program exits.");
            return;
        }
    }

    private static void runStopCommand() {
        String ejava = Util.getSdkHome();
        String sep = System.getProperty("file.separator");
        String[] cmd = new String[2];
        // Runs <sdk home>/bin/ejava.cmd stop. exec does not wait for it to finish.
        cmd[0] = ejava + sep + "bin" + sep + "ejava.cmd" ;
        cmd[1] = "stop";
        try {
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ioe) {
            // --- hard to notify anyone from this process
        } 
    }

    public static Process launchWatchDog() {
        ServerSocket serverSocket = null;
        try {
            // --- create a ServerSocket at a free port
            serverSocket = new ServerSocket(0);
            int portNo = serverSocket.getLocalPort();

            // --- Get location of watchdog.exe
            String ejava = Util.getSdkHome();
            String sep = java.lang.System.getProperty("file.separator");
            String[] cmd = new String[3];
            cmd[0] = ejava + sep + "bin" + sep + "watchdog.exe" ;
            cmd[1] = "UEI";
            cmd[2] = "" + portNo;

            // --- launch the watchdog.exe now!
            Process process = Runtime.getRuntime().exec(cmd);

            // --- connect to our new WDT
            socket = serverSocket.accept(); 
            return process;
       } catch (Exception e) {
           // Any failure returns null and leaves the socket field unchanged.
           Logger.getLogger().log("UeiWatchDog exception: " + e, 3); 
           java.lang.System.out.println("UeiWatchDog exception: " + e);
           e.printStackTrace();
           return null;
       } finally {
           if (serverSocket != null) {
               try { serverSocket.close(); } catch (IOException ioe) { }
           }
       }
    }

    public static void stopWatchDog() {
        // --- if watchdog is running, send ASCII 0x7 to cause clean shutdown of watchdog.
        if (socket != null) {
            try {
                OutputStream os = socket.getOutputStream();
                // The same 0x07 byte that main treats as a clean stop.
                os.write(0x07);
                os.close();
                socket.close();
                // Cleared so that a second call does nothing. After an IOException the field stays
                // set.
                socket = null;
            } catch (IOException ioe) {
                Logger.getLogger().log("UeiWatchDog exception during stop: " + ioe, 3); 
                java.lang.System.out.println("UeiWatchDog exception during stop: " + ioe);
            }
        }
    }

}
