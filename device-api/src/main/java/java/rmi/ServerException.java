/*
 * Server-side remote exception whose two constructors discard their message and exception
 * arguments.
 */
package java.rmi;

public class ServerException extends RemoteException {

    public ServerException(String s) {
	super(null);
    }

    public ServerException(String s, Exception e) {
	super(null,null);
    }
}
