/* Stand-in for WebSphere 6.1's com.ibm.websphere.management.Session (config session). */
package com.ibm.websphere.management;

import java.io.Serializable;

/** A config session: the key of a working copy in the config service. Equal when the ids are equal. */
public class Session implements Serializable {
	private static final long serialVersionUID = 1L;
	private static long next = System.currentTimeMillis();
	private final String id;
	private final String userName;

	/** A session of no particular user (the config service's default repository). */
	public Session() {
		this(null, false);
	}

	/** @param userName the user of the session, a workspace user name
	 *  @param shared ignored */
	public Session(String userName, boolean shared) {
		synchronized (Session.class) {
			id = "" + next++;
		}
		this.userName = userName;
	}

	/** @return the user of the session, or null */
	public String getUserName() {
		return userName;
	}

	public boolean equals(Object o) {
		return o instanceof Session && ((Session) o).id.equals(id);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return "Session " + id + (userName == null ? "" : " of " + userName);
	}
}
