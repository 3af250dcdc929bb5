// Stand-in for IBM's WebSphere Rapid Deployment class com.ibm.etools.wrd.websphere.WASPublisher (written from its callers).
package com.ibm.etools.wrd.websphere;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;

import com.ibm.etools.wrd.websphere.WebSphereJmxConnectionFactory.Connection;

/**
 * Installs, updates and removes EARs through AppManagement on the connection the factory keeps for a server.
 */
public class WASPublisher
{
	/**
	 * Installs the EAR that J2EEPublishUtil.buildEarOutput expanded to &lt;expanded EAR directory&gt;/&lt;ear&gt;.ear.
	 */
	public IStatus addApplication(String serverId, IVirtualComponent ear, boolean fullPublish, IProgressMonitor monitor)
	{
		Connection c = (Connection) WebSphereJmxConnectionFactory.getInstance().get(serverId);
		String dir = c == null ? null : c.info.getExpandedEarDirectory();
		return install(c, new File(dir, ear.getName() + ".ear").getPath(), ear.getName());
	}

	/**
	 * Installs an .ear file as the application of the file's name.
	 */
	public IStatus addArchive(String serverId, String earFilePath, boolean b, IProgressMonitor monitor)
	{
		String name = new File(earFilePath).getName();
		return install((Connection) WebSphereJmxConnectionFactory.getInstance().get(serverId), earFilePath,
		name.substring(0, name.length() - 4));
	}

	/**
	 * Copies the new and changed files of the delta into the installed application and deletes the removed ones.
	 */
	public IStatus publishDelta(String serverId, IVirtualComponent ear, ApplicationDelta delta, IProgressMonitor monitor)
	{
		Connection c = (Connection) WebSphereJmxConnectionFactory.getInstance().get(serverId);
		if (c == null) {
			return status(IStatus.ERROR, "No connection to the server " + serverId, null);
		}
		try {
			update(c, ear.getName(), delta.getNewFiles(), true);
			update(c, ear.getName(), delta.getModifiedFiles(), true);
			update(c, ear.getName(), delta.getDeletedFiles(), false);
			return status(IStatus.OK, "Updated " + ear.getName(), null);
		}
		catch (Exception e) {
			return status(IStatus.ERROR, "Cannot update " + ear.getName(), e);
		}
	}

	/**
	 * Uninstalls the application.
	 */
	public IStatus deleteApplication(String serverId, String appName, IProgressMonitor monitor)
	{
		Connection c = (Connection) WebSphereJmxConnectionFactory.getInstance().get(serverId);
		if (c == null) {
			return status(IStatus.ERROR, "No connection to the server " + serverId, null);
		}
		try {
			c.apps.uninstallApplication(appName, new Hashtable(), null);
			return status(IStatus.OK, "Uninstalled " + appName, null);
		}
		catch (Exception e) {
			return status(IStatus.ERROR, "Cannot uninstall " + appName, e);
		}
	}

	private IStatus install(Connection c, String earPath, String appName)
	{
		if (c == null) {
			return status(IStatus.ERROR, "No connection to the server", null);
		}
		try {
			c.apps.installApplication(earPath, appName, new Hashtable(), null);
			return status(IStatus.OK, "Installed " + appName, null);
		}
		catch (Exception e) {
			return status(IStatus.ERROR, "Cannot install " + appName + " from " + earPath, e);
		}
	}

	/** Writes (copy true) or deletes the files of one list of ApplicationDeltaInfo in the installed application. */
	private void update(Connection c, String appName, List files, boolean copy)
	throws Exception
	{
		for (Iterator i = files.iterator(); i.hasNext();) {
			ApplicationDeltaInfo info = (ApplicationDeltaInfo) i.next();
			byte[] content = copy ? Files.readAllBytes(info.getDeltaFile().getLocation().toFile().toPath()) : null;
			c.apps.updateApplicationFile(appName, info.getEarPath(), content);
		}
	}

	private static IStatus status(int severity, String message, Throwable e)
	{
		return new Status(severity, "com.ibm.etools.wrd.websphere", 0, e == null ? message : message + ": " + e, e);
	}
}
