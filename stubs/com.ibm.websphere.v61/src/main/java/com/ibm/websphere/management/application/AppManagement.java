/* Stand-in for WebSphere 6.1's com.ibm.websphere.management.application.AppManagement (application management API). */
package com.ibm.websphere.management.application;

import java.util.Hashtable;
import java.util.Vector;

import com.ibm.websphere.management.exception.AdminException;
import com.ibm.ws.management.application.client.ListModules;

/** The applications installed in a server's profile, under &lt;profile&gt;/installedApps/&lt;cell&gt;/&lt;app&gt;.ear/
 *  (expanded). The prefs and workspace arguments are ignored. An installed application starts running. */
public interface AppManagement {
	/** @return the names of the installed applications */
	Vector listApplications(Hashtable prefs, String workspaceId) throws AdminException;

	/** @return a header row, then one row {module uri, module uri + "+" + descriptor path, module type} per module of
	 *  the application's META-INF/application.xml */
	ListModules listModules(String appName, Hashtable prefs, String workspaceId) throws AdminException;

	/** Installs an expanded EAR folder or an .ear file (a path on the server's machine) as the application, replacing it. */
	void installApplication(String earPath, String appName, Hashtable prefs, String workspaceId) throws AdminException;

	/** Stops the application and removes it. */
	void uninstallApplication(String appName, Hashtable prefs, String workspaceId) throws AdminException;

	/** Not in WebSphere's API: what the stand-in WRD publisher calls to update one file of an installed application.
	 *  @param earPath the file's path inside the expanded EAR, e.g. /Web.war/index.jsp
	 *  @param content the file's new bytes; null deletes the file */
	void updateApplicationFile(String appName, String earPath, byte[] content) throws AdminException;
}
