/* Stand-in for WebSphere 6.1's com.ibm.websphere.management.exception.ConnectorException (admin client API). */
package com.ibm.websphere.management.exception;

/** Thrown when the connection to the server failed. */
public class ConnectorException extends AdminException {
	private static final long serialVersionUID = 1L;

	/** @param message what failed
	 *  @param cause the cause, or null */
	public ConnectorException(String message, Throwable cause) {
		super(message, cause);
	}
}
