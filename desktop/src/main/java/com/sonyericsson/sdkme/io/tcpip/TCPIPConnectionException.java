/*
 * Checked exception carrying only an optional message; it adds no fields of its own.
 */
package com.sonyericsson.sdkme.io.tcpip;

public class TCPIPConnectionException extends Exception {

	private static final long serialVersionUID = -7137583363399519685L;

	public TCPIPConnectionException() {
         super();
     }

     public TCPIPConnectionException(String message) {
         super(message);
     }

}
