/* Stand-in for WebSphere 6.1's com.ibm.websphere.management.exception.ConfigServiceException (admin client API). */
package com.ibm.websphere.management.exception;

/** Thrown when a config service call failed. */
public class ConfigServiceException extends AdminException {
	private static final long serialVersionUID = 1L;

	/** @param message what failed
	 *  @param cause the cause, or null */
	public ConfigServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
