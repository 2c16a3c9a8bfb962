/*
 * Checked exception for install failures, optionally with a message, holding no other state.
 */
package com.sonyericsson.sdkme.tools.exception;

public class InstallException extends Exception {
    private static final long serialVersionUID = 641891111234676734L;

    public InstallException() {
        super();
    }

    public InstallException(String s) {
        super(s);
    }

}
