/*
 * Ends the JVM with status 0 about 750 ms after it starts; an interrupted sleep only makes it exit
 * sooner.
 */
package com.sonyericsson.sdkme.proxy;

 /*
     Terminates the JVM after a short delay.
*/
class TerminateTask implements Runnable {
  final SerialProxy proxy;
  TerminateTask(SerialProxy proxy) {
    this.proxy = proxy;
  }

  public void run() {
    Thread.yield();
    try {Thread.sleep(750L);} catch (InterruptedException e) { }
    proxy.log("Rude termination of proxy", 2);
    System.exit(0);
  }
}
