/*
 * Remote marshalling exception whose two constructors throw away both the message and the cause
 * they are given.
 */
package java.rmi;

public class MarshalException extends RemoteException {

    public MarshalException(String s) {
	super(null);
    }

    public MarshalException(String s, Exception ex) {
	super(null, null);
    }
}
