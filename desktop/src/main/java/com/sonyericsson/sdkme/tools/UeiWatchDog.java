package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Utility class for starting/stopping the watchdog process.
 * See launchWatchDogUEI, stopWatchDogUEI.
 */
public class UeiWatchDog {

    /** Socket connected to the launched watchdog process. */
    private static Socket watchDogSocket;
    
    /** 7 = single byte sent to WatchDog instructing it to stop monitoring. */
    private static final int UEI_STOP_COMMAND = 7;

    /**
     * With no arguments, only the usage is printed. "UEI <port>" runs the monitor, while "test"
     * launches the watchdog and exits without stopping it. "UEI" without a port, or any other
     * first argument, does nothing.
     */
    public static void main(String[] args) {
        // Without parameters only the usage is printed.
        if (args.length == 0) {
            System.out.println("usage: watchdog [parameters]");
            return;
        }

        // Arguments passed: first - flag to run the watchDog, second - port to connect to
        if (args[0].equals("UEI") && args.length >= 2) {
            doUeiWatchDog(args[1]);
            return;
        }

        // Test mode: launch the watchdog and exit without stopping it.
        if (args[0].equals("test")) {
            System.out.println("Test mode, launching Watch Dog ...");
            launchWatchDogUEI();
            System.out.println("Returned from call to launchWatchDogUEI()");
            System.out.println("Sleeping for 5 seconds ...");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) { }
            System.out.println("Watch Dog should be triggered when this program exits.");
            return;
        }
    }

    /**
     * Connects back to the port passed by launchWatchDogUEI and waits for one byte. The stop
     * command ends quietly; end of stream, any other byte, or a read error runs the emulator stop.
     */
    private static void doUeiWatchDog(String portString) {
        try {
            // Connect to the port passed as the argument and wait until the
            // parent process either sends the stop command or goes away.
            int port = Integer.parseInt(portString);
    
            // Loopback only. A non-numeric port or a refused connection lands in the outer catch,
            // which returns without stopping anything.
            Socket s = new Socket("127.0.0.1", port);
            InputStream in = s.getInputStream();
            
            try {
                // Blocks until a byte arrives. read() returns -1 when the other side closes, which
                // is not the stop command.
                int rc = in.read();
                
                if (rc == UEI_STOP_COMMAND) {
                    // Stop command received: the emulator is not stopped
                    return;
                }
            } catch (IOException e) {
                // Pass through in case of exception: Just stop emulator
            }

            // The parent went away without the stop command, so stop the emulator now.
            sendStopCommand();
        } catch (Exception e) {
            // Errors are ignored; the emulator is left alone
            return;
        }
    }

    /**
     * Runs "ejava.cmd stop" from the SDK bin directory to stop the emulator.
     */
    private static void sendStopCommand() {
        String sdkHome = Util.getSdkHome();
        String separator = System.getProperty("file.separator");
        
        String[] command = new String[2];
        // Builds <sdk home>/bin/ejava.cmd with the platform separator. The started process is
        // neither waited for nor read.
        command[0] = sdkHome + separator + "bin" + separator + "ejava.cmd";
        command[1] = "stop";
        try {
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            // If not able to stop then just fail
        }
    }
    
    /**
     * Launches the watchdog.exe monitoring process and waits until it
     * connects back to a local socket.
     * 
     * @return The launched watchdog process, or null on failure.
     */
    public static Process launchWatchDogUEI() {
        ServerSocket srv = null;
        try {
            srv = new ServerSocket(0); // 0 -> pick free port

            // Find localPort we will be listening on...
            int localPort = srv.getLocalPort();
            
            String sdkHome = Util.getSdkHome();
            String separator = System.getProperty("file.separator");
            
            String[] command = new String[3];
            command[0] = sdkHome + separator +"bin" + separator + "watchdog.exe";
            command[1] = "UEI";
            command[2] = "" + localPort; // port the watchdog connects to

            // The server socket is already listening, so a connection made before accept() is
            // queued. accept() has no timeout and returns only when the watchdog connects.
            Process p = Runtime.getRuntime().exec(command);
            
            // Block until the watchdog process connects to our port.
            watchDogSocket = srv.accept();
            
            return p;

        } catch (Exception e) {
            Logger.getLogger().log("UeiWatchDog exception: " + e, 3);
            System.out.println("UeiWatchDog exception: " + e);
            e.printStackTrace();
            return null;
        } finally {
            if (srv != null) {
                try { srv.close(); } catch (IOException ioe) { }
            }
        }
    }

    /**
     * Stops the UEI watch dog process by sending it the stop command.
     */
    public static void stopWatchDogUEI() {
        // Does nothing if the launch failed or a stop already succeeded. On IOException the socket
        // stays set.
        if (watchDogSocket != null) {
            try {
                OutputStream os = watchDogSocket.getOutputStream();
                // Sending 7 makes the monitor return without stopping the emulator.
                os.write(UEI_STOP_COMMAND);
                os.close(); // Close socket output stream
                watchDogSocket.close(); // Close the connection to the watchdog
                watchDogSocket = null;  // Clear variable
            } catch (IOException e) {
                Logger.getLogger().log("UeiWatchDog exception during stop: " + e, 3);
                System.out.println("UeiWatchDog exception during stop: " + e);
            }

        }
    }
}
