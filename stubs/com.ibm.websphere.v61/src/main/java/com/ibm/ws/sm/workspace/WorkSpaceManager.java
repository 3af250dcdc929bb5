/* Stand-in for WebSphere 6.1's workspace manager, the type WorkSpaceManagerFactory.getManager() returns. */
package com.ibm.ws.sm.workspace;

import java.util.Hashtable;
import java.util.Properties;

/** Keeps the workspaces by user name, so that a config service can find the config root of a session's user. */
public class WorkSpaceManager {
	private final Hashtable spaces = new Hashtable();

	/** @param props workspace.user.id and workspace.root (a config folder)
	 *  @return the workspace of that user, over that root */
	public WorkSpace getWorkSpace(Properties props) {
		WorkSpace ws = new WorkSpace(props.getProperty("workspace.user.id"), props.getProperty("workspace.root"));
		spaces.put(ws.getUserName(), ws);
		return ws;
	}

	/** @param userName a workspace user, or null
	 *  @return that user's workspace, or null */
	public WorkSpace find(String userName) {
		return userName == null ? null : (WorkSpace) spaces.get(userName);
	}
}
