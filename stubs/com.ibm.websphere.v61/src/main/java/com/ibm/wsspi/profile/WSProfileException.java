/* Stand-in for WebSphere 6.1's com.ibm.wsspi.profile.WSProfileException (profile SPI). */
package com.ibm.wsspi.profile;

/** Thrown when the profile registry cannot be read or written. */
public class WSProfileException extends Exception {
	private static final long serialVersionUID = 1L;

	/** @param cause the cause */
	public WSProfileException(Throwable cause) {
		super(cause);
	}
}
