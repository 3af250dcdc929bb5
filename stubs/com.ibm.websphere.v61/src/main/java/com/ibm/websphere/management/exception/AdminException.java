/* Stand-in for WebSphere 6.1's com.ibm.websphere.management.exception.AdminException (admin client API). */
package com.ibm.websphere.management.exception;

/** Base of the admin client's checked exceptions. */
public class AdminException extends Exception {
	private static final long serialVersionUID = 1L;

	/** @param message what failed
	 *  @param cause the cause, or null */
	public AdminException(String message, Throwable cause) {
		super(message, cause);
	}
}
