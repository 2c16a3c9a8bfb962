package com.sun.kvem.ktools;

/** Stand-in for the emulator toolkit's build step failure. */
public class ExecutionException extends Exception {
    public ExecutionException() {
        super();
    }

    public ExecutionException(String message) {
        super(message);
    }
}
