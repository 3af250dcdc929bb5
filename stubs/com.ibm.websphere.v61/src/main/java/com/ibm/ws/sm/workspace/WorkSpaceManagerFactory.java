/* Stand-in for WebSphere 6.1's com.ibm.ws.sm.workspace.WorkSpaceManagerFactory. */
package com.ibm.ws.sm.workspace;

/** Gives the one workspace manager. */
public class WorkSpaceManagerFactory {
	private static final WorkSpaceManager manager = new WorkSpaceManager();

	/** @return the workspace manager */
	public static WorkSpaceManager getManager() {
		return manager;
	}
}
