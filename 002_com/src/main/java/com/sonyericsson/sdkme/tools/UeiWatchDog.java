/*
 * Ties the emulator's life to the process that launched the watchdog, through one loopback socket.
 * launchWatchDog listens on a free port, starts the watchdog executable with "UEI" and that port,
 * and keeps the accepted connection in watchSocket. In the child, main connects back and waits for
 * one byte. Byte 7 from stopWatchDog lets it exit quietly, while any other byte, a closed
 * connection or a read error makes it run the emulator stop command. So if the launcher exits
 * without calling stopWatchDog, the socket closes and the emulator is stopped, which the "test"
 * mode exercises.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.AppUtils;
import com.sonyericsson.sdkme.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class UeiWatchDog {

  /**
   * Connection accepted from the child; null before a launch and after a successful stopWatchDog.
   * It is static, so one watchdog is tracked per JVM.
   */
  private static Socket watchSocket;

  public static void main(String[] args) {
    if (args.length == 0) {
      System.out.println("usage: watchdog [parameters]");
      return;
    }

    // "UEI" without a port, or any other first word than "test", falls through and does nothing.
    if (args[0].equals("UEI") && (args.length >= 2)) {
      String port = args[1];
      connectAndWatch(port);
    } else if (args[0].equals("test")) {
      System.out.println("Test mode, launching Watch Dog ...");
      Process p = launchWatchDog();

      System.out.println("Returned from call to launchWatchDogUEI()");

      System.out.println("Sleeping for 5 seconds ...");
      try {
        Thread.sleep(5000);
      } catch (InterruptedException e) {
      }

      System.out.println("Watch Dog should be triggered when this program exits.");

    }
  }

  private static final void connectAndWatch(String port) {
    int endchar = 7;

    try {
      // A bad port number or a refused connection lands in the outer catch, so the stop command is
      // not run.
      int iport = Integer.parseInt(port);
      Socket socket = new Socket("127.0.0.1", iport);

      int c;

      InputStream in = socket.getInputStream();

      // anything but the end char (or a broken connection) stops the emulator
      try {
        if ((c = in.read()) == endchar) {
          return;
        }
      } catch (IOException e) {
      }
      stopEjava();
    } catch (Exception e) {
    }
  }

  private static final void stopEjava() {

    String sdkRoot = AppUtils.getInstallDir();
    String fs = System.getProperty("file.separator");
    String[] stopCommand = {
        sdkRoot + fs + "bin" + fs + "ejava.exe",
        "stop"
    };
    try {
      Runtime.getRuntime().exec(stopCommand);
    } catch (IOException e) {
    }
  }

  public static final Process launchWatchDog() {
    ServerSocket ss = null;
    try {
      // Port 0 lets the system pick a free port, which is handed to the child on its command line.
      ss = new ServerSocket(0);
      int port = ss.getLocalPort();

      String sdkRoot = AppUtils.getInstallDir();
      String fs = System.getProperty("file.separator");
      String[] watchdogcmd = {
          sdkRoot + fs + "bin" + fs + "watchdog.exe",
          "UEI",
          "" + port
      };
      Process p = Runtime.getRuntime().exec(watchdogcmd);
      // Blocks until the child connects back, since no timeout is set.
      watchSocket = ss.accept();
      return p;
    } catch (Exception e) {
      Logger.getInstance().log("UeiWatchDog exception: " + e, 3);
      System.out.println("UeiWatchDog exception: " + e);
      e.printStackTrace();
      return null;
    } finally {
      if (ss != null) {
        try {
          ss.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Writing 7 is the one byte that makes the child exit without stopping the emulator; after an
   * IOException the socket stays stored.
   */
  public static final void stopWatchDog() {
    if ((watchSocket == null)) {
      return;
    }
    try {
      OutputStream out = watchSocket.getOutputStream();
      out.write(7); // ctrl-g
      out.close();
      watchSocket.close();
      watchSocket = null;
    } catch (IOException e) {
      Logger.getInstance().log("UeiWatchDog exception during stop: " + e, 3);
      System.out.println("UeiWatchDog exception during stop: " + e);
    }
  }
}
