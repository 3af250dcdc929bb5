/* Stand-in for WebSphere 6.1's com.ibm.websphere.security.WSSecurityException (security API). */
package com.ibm.websphere.security;

/** Thrown by the security API. */
public class WSSecurityException extends Exception {
	private static final long serialVersionUID = 1L;
}
