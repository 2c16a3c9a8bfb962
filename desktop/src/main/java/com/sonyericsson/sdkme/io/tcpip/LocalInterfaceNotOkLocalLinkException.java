/*
 * Checked exception that can carry a local interface name and an InterfaceAddress besides its
 * message.
 */
package com.sonyericsson.sdkme.io.tcpip;

import java.net.InterfaceAddress;

public class LocalInterfaceNotOkLocalLinkException extends Exception {
	private static final long serialVersionUID = -7137583363399519685L;
	private String interfaceName;
     private InterfaceAddress interfaceAddress;
	
	public LocalInterfaceNotOkLocalLinkException() {
         super();
     }

     public LocalInterfaceNotOkLocalLinkException(String message) {
         super(message);
     }
     
     /**
      * The stored message appends both values after the given text, as " interfaceName=...
      * interfaceAddress=...". With the shorter constructors, both getters return null.
      */
     public LocalInterfaceNotOkLocalLinkException(String interfaceName, InterfaceAddress interfaceAddress, String message) {
     	super(message +" interfaceName=" + interfaceName + " interfaceAddress=" + interfaceAddress);
     	this.interfaceName = interfaceName;
     	this.interfaceAddress = interfaceAddress;
     }

	public String getInterfaceName() {
		return interfaceName;
	}

	public InterfaceAddress getInterfaceAddress() {
		return interfaceAddress;
	}
}
