/* Stand-in for WebSphere 6.1's com.ibm.websphere.security.auth.WSSubject (security API). */
package com.ibm.websphere.security.auth;

import javax.security.auth.Subject;

import com.ibm.websphere.security.WSSecurityException;

/** Keeps the run-as subject of each thread. */
public class WSSubject {
	private static final ThreadLocal runAs = new ThreadLocal();

	/** @return the run-as subject of the current thread, or null */
	public static Subject getRunAsSubject() {
		return (Subject) runAs.get();
	}

	/** @param subject the new run-as subject of the current thread */
	public static void setRunAsSubject(Subject subject) throws WSSecurityException {
		runAs.set(subject);
	}
}
