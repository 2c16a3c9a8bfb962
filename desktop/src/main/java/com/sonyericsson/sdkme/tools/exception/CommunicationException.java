/*
 * Checked exception for communication failures, with or without a message, holding no other state.
 */
package com.sonyericsson.sdkme.tools.exception;

public class CommunicationException extends Exception {
    private static final long serialVersionUID = 8513150780872907980L;

    public CommunicationException() {
        super();
    }

    public CommunicationException(String s) {
        super(s);
    }
}
