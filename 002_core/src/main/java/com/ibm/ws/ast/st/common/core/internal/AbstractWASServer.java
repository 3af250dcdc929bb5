package com.ibm.ws.ast.st.common.core.internal;

import com.ibm.ws.ast.st.core.internal.util.J2EEUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;
import org.eclipse.wst.server.core.model.ModuleDelegate;
import org.eclipse.wst.server.core.model.ServerDelegate;

/**
 * A WebSphere server definition. Its settings are server attributes, each read with a default:
 * serverAdminHostName (the server's host), serverAdminPortNum (8880), serverConnectionType ("SOAP" or "RMI"),
 * profileName, baseServerName ("server1"), isNDServer, ndServerName, isSecurityEnabled, securityUserId,
 * securityPasswd, isAutoAcceptSignerEnabled (true), isUTCEnabled, isHotMethodReplace (true),
 * isOptimizedForDevelopmentEnv, updateServerStateInterval (3000 ms), isTerminateServerOnExit,
 * isRunServerWithWorkspaceResources, isZeroBinaryEnabled. The install path is the runtime's location.
 * Its modules are J2EE 1.2-1.4 enterprise applications.
 */
public abstract class AbstractWASServer extends ServerDelegate {
	/** The server (a working copy when this delegate belongs to one). */
	protected IServer serverState;

	/** Keeps the server. */
	protected void initialize() {
		// Set once here. The getters below call getServer() each time instead.
		serverState = getServer();
	}

	/** Returns the JVM debug port of the server. */
	public abstract int getDebugPortNum();

	/** Returns the location of the named profile. */
	public abstract String getProfileLocation(String profileName);

	/** Returns the decoded security password. */
	public abstract String getSecurityPasswd();

	/** Returns whether the module is a supported enterprise application. */
	public abstract boolean isEarSupported(IModule module);

	/** Returns the string attribute, or "" when it is not set. */
	protected String getServerPropertyString(String key) {
		return getAttribute(key, "");
	}

	/** Tells the working copy's listeners that a property changed. */
	protected void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
		// Only a working copy has listeners to tell. On a saved server the event is dropped.
		if (serverState instanceof ServerWorkingCopy)
			((ServerWorkingCopy) serverState).firePropertyChangeEvent(name, oldValue, newValue);
	}

	/** Returns the host name of the admin connection. */
	public String getServerAdminHostName() {
		// The default follows the server's host, so an unset attribute changes along with it.
		return getAttribute("serverAdminHostName", getServer().getHost());
	}

	/** Returns the port of the admin connection. */
	public int getServerAdminPortNum() {
		return getAttribute("serverAdminPortNum", 8880);
	}

	/** Returns the admin connection type, "SOAP" or "RMI". */
	public String getServerConnectionType() {
		return getAttribute("serverConnectionType", "SOAP");
	}

	/** Returns the WebSphere install path: the runtime's location. */
	public String getWebSphereInstallPath() {
		// Null when no runtime is set or the runtime has no location. JmxAgentInfo takes that null
		// as a value.
		IPath location = getServer().getRuntime() == null ? null : getServer().getRuntime().getLocation();
		return location == null ? null : location.toString();
	}

	/** Returns the profile name, or null for the default profile. */
	public String getProfileName() {
		// The cast selects the String overload of getAttribute, so a null default can be passed.
		return getAttribute("profileName", (String) null);
	}

	/** Returns the name of the WebSphere server in the profile. */
	public String getBaseServerName() {
		return getAttribute("baseServerName", "server1");
	}

	/** Sets the name of the WebSphere server in the profile. */
	public void setBaseServerName(String name) {
		set("baseServerName", name);
	}

	/** Returns whether the server is managed by a deployment manager. */
	public boolean isNDServer() {
		return getAttribute("isNDServer", false);
	}

	/** Sets whether the server is managed by a deployment manager. */
	public void setIsNDServer(boolean isNDServer) {
		set("isNDServer", String.valueOf(isNDServer));
	}

	/** Sets the attribute: on the working copy, or on the saved server (the behaviour's) through a copy saved at once. */
	private void set(String key, String value) {
		IServerWorkingCopy wc = getServerWorkingCopy();
		// Without a working copy, a fresh one is made from the saved server, changed and saved at
		// once. With one, the change waits for its owner to save.
		ServerWorkingCopy copy = (ServerWorkingCopy) (wc == null ? getServer().createWorkingCopy() : wc);
		copy.setAttribute(key, value);
		try {
			// Save is called with force true, so it goes ahead even if the server changed after
			// the copy was made.
			if (wc == null)
				copy.save(true, null);
		} catch (CoreException e) {
			// The CoreException is turned into an unchecked one so the setters stay void with no
			// checked exception. Only the message is kept, not the cause.
			throw new IllegalStateException(e.getMessage());
		}
	}

	/** Returns the server name in a deployment manager cell. */
	public String getNDServerName() {
		return getAttribute("ndServerName", (String) null);
	}

	/** Returns whether hot method replace is used when debugging. */
	public boolean isHotMethodReplace() {
		return getAttribute("isHotMethodReplace", true);
	}

	/** Returns whether the server is started optimized for development. */
	public boolean isOptimizedForDevelopmentEnv() {
		return getAttribute("isOptimizedForDevelopmentEnv", false);
	}

	/** Returns the security user id. */
	public String getSecurityUserId() {
		return getAttribute("securityUserId", (String) null);
	}

	/** Returns whether administrative security is on. */
	public boolean isSecurityEnabled() {
		return getAttribute("isSecurityEnabled", false);
	}

	/** Returns whether the server's signer certificate is accepted automatically. */
	public boolean isAutoAcceptSignerEnabled() {
		return getAttribute("isAutoAcceptSignerEnabled", true);
	}

	/** Returns whether applications are published with zero binary copy. */
	public boolean isZeroBinaryEnabled() {
		return getAttribute("isZeroBinaryEnabled", false);
	}

	/** Returns whether the server runs the applications from the workspace. */
	public boolean isRunServerWithWorkspaceResources() {
		return getAttribute("isRunServerWithWorkspaceResources", false);
	}

	/** Returns whether the Universal Test Client is to be installed. */
	public boolean isUTCEnabled() {
		return getAttribute("isUTCEnabled", false);
	}

	/** Returns the interval (ms) of the server state monitor; 0 turns it off. */
	public int getUpdateServerStateInterval() {
		return getAttribute("updateServerStateInterval", 3000);
	}

	/** Returns whether the server is stopped when the workbench exits. */
	public boolean isTerminateServerOnExit() {
		return getAttribute("isTerminateServerOnExit", false);
	}

	/** Returns whether the server has a module of that name. */
	public boolean isContainApp(String name) {
		// Names are compared exactly and case-sensitively. A server with no modules gives false.
		IModule[] modules = getServer().getModules();
		for (int i = 0; i < modules.length; i++)
			if (modules[i].getName().equals(name))
				return true;
		return false;
	}

	/** Returns the original server of a working copy, or the server itself. */
	public IServer getOriginalServer() {
		IServerWorkingCopy wc = getServerWorkingCopy();
		return wc == null ? getServer() : wc.getOriginal();
	}

	/** Only supported enterprise applications can be added. */
	public IStatus canModifyModules(IModule[] add, IModule[] remove) {
		// A null add array passes, and remove is never checked. The first unsupported module ends
		// the check.
		for (int i = 0; add != null && i < add.length; i++)
			if (!isEarSupported(add[i]))
				return new Status(IStatus.ERROR, "com.ibm.ws.ast.st.v61.core", 0, "Only J2EE 1.2, 1.3 and 1.4 enterprise applications can be added: " + add[i].getName(), null);
		return Status.OK_STATUS;
	}

	/** Returns the child modules of the last module of the path. */
	public IModule[] getChildModules(IModule[] module) {
		// Only the last module of the path counts, so an empty path throws
		// ArrayIndexOutOfBoundsException. A module without a ModuleDelegate has no children
		// instead of failing.
		ModuleDelegate delegate = (ModuleDelegate) module[module.length - 1].loadAdapter(ModuleDelegate.class, null);
		return delegate == null ? new IModule[0] : delegate.getChildModules();
	}

	/** Returns the module itself for an enterprise application, else the enterprise applications that contain it. */
	public IModule[] getRootModules(IModule module) {
		// An enterprise application is its own root. Any other module may belong to several, or to
		// none, which gives an empty array.
		if (J2EEUtil.isEnterpriseApplication(module))
			return new IModule[] { module };
		List roots = new ArrayList();
		// Scans every jst.ear module, not just this server's, and checks only their direct
		// children.
		IModule[] ears = ServerUtil.getModules("jst.ear");
		for (int i = 0; i < ears.length; i++)
			if (Arrays.asList(getChildModules(new IModule[] { ears[i] })).contains(module))
				roots.add(ears[i]);
		return (IModule[]) roots.toArray(new IModule[roots.size()]);
	}

	/** Nothing to do: the server's module list is kept by WTP. */
	public void modifyModules(IModule[] add, IModule[] remove, IProgressMonitor monitor) {
	}
}
