package com.ibm.ws.ast.st.core.internal.servers;

/**
 * Thrown when the server cannot be queried over its admin connection.
 */
public class ConnectionException extends Exception {
	/** Creates the exception with a message. */
	public ConnectionException(String msg) {
		// The message is the only detail kept; no cause is chained.
		super(msg);
	}
}
