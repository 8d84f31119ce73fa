// Stand-in for org.xmlrpc.android (android-xmlrpc), a library not served on Maven Central;
// only the members this app calls.
package org.xmlrpc.android;

/**
 * Any failure of an XML-RPC call. A reply with an HTTP status other than 200 carries the message
 * "HTTP status code: N != 200"; an I/O failure keeps the original exception as the cause.
 */
public class XMLRPCException extends Exception {

	private static final long serialVersionUID = 7499675036625522379L;

	public XMLRPCException(String message) {
		super(message);
	}

	public XMLRPCException(Throwable cause) {
		super(cause);
	}

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
