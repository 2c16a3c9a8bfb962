package com.sun.kvem.environment;

/** Stand-in for the emulator toolkit's debugging options. */
public class DebuggingOptions {
    private boolean debugMode;
    private int debuggingPort;

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setDebuggingPort(int debuggingPort) {
        this.debuggingPort = debuggingPort;
    }

    String[] arguments() {
        return debugMode ? new String[] {"-Xdebug", "-Xrunjdwp:transport=dt_socket,server=y,address=" + debuggingPort}
                : new String[0];
    }
}
