/* Stand-in for WebSphere 6.1's com.ibm.ws.sm.workspace.WorkSpace (config workspace). */
package com.ibm.ws.sm.workspace;

/** A user's config workspace over one config root (a profile's config folder). */
public class WorkSpace {
	private final String userName;
	private final String root;

	WorkSpace(String userName, String root) {
		this.userName = userName;
		this.root = root;
	}

	/** @return the workspace user */
	public String getUserName() {
		return userName;
	}

	/** @return the config root folder */
	public String getRoot() {
		return root;
	}
}
