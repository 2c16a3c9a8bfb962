package com.sonyericsson.sdkme.tools.exception;

/**
 * A general exception for Commands
 * Superclass for all Command exceptions
 *
 */
public class CommandException extends Exception {
    private static final long serialVersionUID = -6663652490471305965L;

    /**
     * Catching this type also catches every command exception declared as its subclass.
     */
    public CommandException() {
        super();
    }

    public CommandException(String s) {
        super(s);
    }

}
