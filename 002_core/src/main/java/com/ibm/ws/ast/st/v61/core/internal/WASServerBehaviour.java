/*
 * Drives one WebSphere application server for the Eclipse server tools. It owns a lazily created
 * JMX agent, starts, stops and restarts the server and its enterprise applications, and publishes
 * EARs through a WASPublisher keyed by the WRD server id. Publishing goes from publishModules into
 * publishModule, which builds the EAR output in the temp directory and then adds, deletes or sends
 * a file delta; file deltas are flattened by getPublishedResourceDelta and wrapped in
 * WrdApplicationDelta. Module state is read over JMX by getModuleState and adjusted through the
 * shared applicationStates map, appRestartLst and earPublishLst. A daemon ServerStateMonitor
 * thread polls the agent and moves the workbench server state and mode to match the live server.
 */
package com.ibm.ws.ast.st.v61.core.internal;

import com.ibm.etools.wrd.websphere.ApplicationDelta;
import com.ibm.etools.wrd.websphere.ApplicationDeltaInfo;
import com.ibm.etools.wrd.websphere.WASPublisher;
import com.ibm.etools.wrd.websphere.WASPublisherFactory;
import com.ibm.etools.wrd.websphere.WebSphereJmxConnectionFactory;
import com.ibm.etools.wrd.websphere.internal.AutoSignerServerInfo;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.ws.ast.st.common.core.internal.AbstractWASServer;
import com.ibm.ws.ast.st.common.core.internal.AbstractWASServerBehaviour;
import com.ibm.ws.ast.st.common.core.internal.IDebugTargetUtil;
import com.ibm.ws.ast.st.common.core.internal.WebSphereServerCommonCorePlugin;
import com.ibm.ws.ast.st.core.WASRuntimeLocator;
import com.ibm.ws.ast.st.core.internal.WebSphereCorePlugin;
import com.ibm.ws.ast.st.core.internal.provisional.J2EEPublishUtil;
import com.ibm.ws.ast.st.core.internal.servers.ConnectionException;
import com.ibm.ws.ast.st.core.internal.util.J2EEProjectsUtil;
import com.ibm.ws.ast.st.core.internal.util.J2EEUtil;
import com.ibm.ws.ast.st.core.internal.util.ProgressUtil;
import com.ibm.ws.ast.st.v61.core.internal.jmx.ApplicationMonitor;
import com.ibm.ws.ast.st.v61.core.internal.jmx.NotificationHelper;
import com.ibm.ws.ast.st.v61.core.internal.jmx.ServerJmxObject;
import com.ibm.ws.ast.st.v61.core.internal.jmx.WASConfigModel;
import com.ibm.ws.ast.st.v61.core.internal.jmx.WebSphereJMXAgent;
import com.ibm.ws.ast.st.v61.core.internal.util.Logger;
import com.ibm.ws.ast.st.v61.core.internal.util.ServerProcessLauncher;
import com.ibm.ws.ast.st.v61.core.model.IWebSphereV61ServerBehaviour;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.management.NotificationListener;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;
import org.eclipse.wst.server.core.util.SocketUtil;

/**
 * Server behaviour delegate that keeps the JMX agent, the restart list and the state monitor
 * thread for one server. Working copies forward agent requests to the original server's behaviour,
 * so both share a single connection.
 */
public class WASServerBehaviour extends AbstractWASServerBehaviour implements IWebSphereV61ServerBehaviour {

	// The WebSphere JMX agent that handles all communication with the server or node agent. JMX connection and state
	// are all established here.
	private WebSphereJMXAgent jmxAgent;

	// The list of module name which are restarted by the user.
	protected transient List appRestartLst = new ArrayList();

	/**
	 * Background poller created by startServerStateMonitor and cleared by stopServerStateMonitor;
	 * null while no monitor has been created or after it was stopped.
	 */
	private transient ServerStateMonitor serverStateMonitor = null;
	
	/**
	 * When deleteApps is true, deletes from the server each module of this server that the JMX
	 * agent reports as installed; with false it does nothing. Each delete result is only logged,
	 * so a failed delete neither stops the loop nor reaches the caller.
	 */
	public void cleanupWrdServerPublish(boolean deleteApps, IProgressMonitor monitor)
	{
		// A server with no name is left untouched.
		if (getServer().getName() == null) {
			return;
		}
	
		if (deleteApps) {
			// Type 0 yields the server's modules whose names appear in the agent's
			// installed-application list, so applications installed on the server by other means
			// are not deleted.
			String[] earNamesLst = getApplicationLst(0);
			if (earNamesLst.length > 0) {
				WASPublisher publisher = WASPublisherFactory.getPublisher();
				if (monitor == null) {
					monitor = new NullProgressMonitor();
				}
			
				// Walks the names from last to first; each delete is independent of the others. A
				// null status counts as a failure and its message is logged as null.
				for (int i = earNamesLst.length;--i >= 0;) {
					String curEarName = earNamesLst[i];
					IStatus deleteStatus = publisher.deleteApplication(getWrdServerId(), curEarName, monitor);
					if ((deleteStatus != null) && (deleteStatus.getSeverity() == IStatus.OK)) {
						Logger.println(2, this, "cleanupWrdServerPublish()",
						"Delete application success: curEarName=" + curEarName);
					}
					else {
						Logger.println(1, this, "cleanupWrdServerPublish()",
						"Delete application failed: curEarName=" + curEarName
						+ ", message=" + (deleteStatus == null ? null : deleteStatus.getMessage()));
					}
				}
			}
		}
	}
	
	/**
	 * Disconnects from WebSphere JMX agent.
	 */
	public synchronized void disconnectWebSphereJmxAgent()
	{
		// Only the cached agent is dropped; the next getWebSphereJmxAgent call builds and connects
		// a fresh one.
		if (jmxAgent != null) {
			jmxAgent.disconnect();
			jmxAgent = null;
		}
		// Clearing the recorded states makes getModuleState treat every module as unseen, so a
		// later unknown or stopped reading is reported as STATE_STARTING until a real state is
		// recorded again.
		applicationStates.clear();
	}

	/**
	 * Makes sure the JMX agent is connected to a started server, first by reconnecting and then,
	 * for a local admin host and a non-null start mode, by launching the server process. Returns
	 * true only when the launcher reports a start under way, in which case the server state
	 * becomes STATE_STARTING. skipUTCUpdate is not read here.
	 */
	protected boolean ensureJmxConnection(String startMode, boolean skipUTCUpdate, boolean discoverServersOnline)
	throws CoreException
	{
		// Both flags are reset on every call so that start() reads only the outcome of this
		// attempt.
		isStartingServer = false;
		isStartUserCancelled = false;
	
		// Ensure that the JMX connection is found and connected no matter what.
		WebSphereJMXAgent curJmxAgent = getWebSphereJmxAgent();
		String oldStartMode = startMode;
		// A connected agent is not enough: the server JMX object must also report the server as
		// started, otherwise a reconnect is tried.
		if (!curJmxAgent.isConnected() || !curJmxAgent.getServerJmxObject().isServerStarted()) {
			// Reconnect to the server in case the connection has been unexpectedly lost.
			reconnectJmxAgent();
			curJmxAgent = getWebSphereJmxAgent();
			// Checked again after the reconnect, since reconnectJmxAgent replaces the cached agent
			// object.
			if (!curJmxAgent.isConnected() || !curJmxAgent.getServerJmxObject().isServerStarted()) {
				// The server can only be started automatically if the server admin host name is localhost.
				String wasAdminHostName = getWASServer().getServerAdminHostName();
				// A remote admin host, or a null start mode, falls through and returns false
				// without any launch attempt.
				if (SocketUtil.isLocalhost(wasAdminHostName) && startMode != null) {
					String curWasServerName = getWASServer().getBaseServerName();
					if (curWasServerName != null) {
						Logger.println(2, this, "ensureJmxConnection()",
						"Starting the server without prompting the user: curWasServerName="
						+ curWasServerName);
					
						try {
							// The launcher gets the install path, profile, server name, requested
							// mode, and the hot method replace, discovery and development-mode
							// flags; its boolean result becomes the return value.
							isStartingServer = ServerProcessLauncher.launch(getWASServer().getWebSphereInstallPath(),
							getWASServer().getProfileName(),
							curWasServerName, oldStartMode, getWASServer().isHotMethodReplace(), discoverServersOnline, getWASServer().isOptimizedForDevelopmentEnv());
						}
						catch (CoreException coreEx) {
							// Something is wrong with server startup. Clean up.
							setServerState(IServer.STATE_STOPPED);
							// The state is set to STATE_STOPPED before rethrowing so the workbench
							// does not keep showing a start in progress.
							throw coreEx;
						}	
				
						// When the launcher reports false the server state is left as it was and
						// the method returns false.
						if (isStartingServer) {
							setServerState(IServer.STATE_STARTING);
						}
					}
					else {
						Logger.println(2, this, "ensureJmxConnection()",
						"Cannot start the server since the server name cannot be found.");
					}
				}
			}
		}
		// False also covers the case where the agent was already connected to a started server, so
		// callers must check the agent themselves.
		return isStartingServer;
	}

	/**
	 * Make sure that a JMX connection to the Websphere server is established.
	 */
	protected void ensureWrdJmxConnection()
	{
		// The factory keeps one connection per WRD server id; a connection already registered for
		// this id is reused and none of the settings below are read again.
		if (WebSphereJmxConnectionFactory.getInstance().get(getWrdServerId()) == null) {
			Logger.println(2, this, "ensureWrdJmxConnection()",
			"Creating a new JMX connection.");
		
			// Each getter of this anonymous object reads the server definition when it is called,
			// not when the connection is created, so later edits to host, port or security
			// settings are seen by the publisher.
			WebSphereJmxConnectionFactory.getInstance().create(getWrdServerId(),
			new AutoSignerServerInfo() {
				public int getWASVersion() {
					return getWrdWASVersion();
				}
			
				// Example: a connection type of "RMI" gives 0; "SOAP" or any other value,
				// including null, gives 1.
				public int getConnectionType()
				{
					// 0 is an RMI connection, 1 is a SOAP connection.
					return "RMI".equals(getWASServer().getServerConnectionType()) ? 0 : 1;
				}
			
				public int getJmxPort() {
					return getWASServer().getServerAdminPortNum();
				}
			
				public int getWatchInterval() {
					return 60000;
				}
			
				public String getName() {
					return getWrdServerName();
				}
			
				public String getHost() {
					return getServer().getHost();
				}
			
				public String getUserName() {
					return getWASServer().getSecurityUserId();
				}
			
				public String getPassword() {
					return getWASServer().getSecurityPasswd();
				}
			
				public int getPublishTimeOut() {
					return 0;
				}
			
				// Resolves the profile name to its location; a missing server definition yields
				// null rather than an exception.
				public String getServerProfileDirectory()
				{
					AbstractWASServer curServerDef = getWASServer();
					return (curServerDef == null) ? null : curServerDef.
					getProfileLocation(curServerDef.getProfileName());
				}
			
				public String getWebSphereInstallDirectory()
				{
					AbstractWASServer curServerDef = getWASServer();
					return (curServerDef == null) ? null : curServerDef.getWebSphereInstallPath();
				}
			
				public boolean isSecurityEnabled() {
					return getWASServer().isSecurityEnabled();
				}
			
				public boolean isAutoAcceptSignerEnabled()
				{
					return getWASServer().isAutoAcceptSignerEnabled();
				}
			
				public boolean isZeroBinaryCopyEnabled() {
					return getWASServer().isZeroBinaryEnabled();
				}
			
				// Points the publisher at the same temp directory into which publishModule builds
				// the EAR output.
				public String getExpandedEarDirectory() {
					return getTempDirectory().toString();
				}
			
				// The publisher runs remotely unless the server is set to run with workspace
				// resources.
				public boolean runRemote() {
					return !getWASServer().isRunServerWithWorkspaceResources();
				}
			
				public String getStubLocation()
				{
					IPath path = WASRuntimeLocator.getRuntimeStubLocation((byte) 33);
					return path.toOSString();
				}
			});
		
		}
	
		// Logs the connection registered for the id, whether it was just created or already
		// present.
		Logger.println(2, this, "ensureWrdJmxConnection()", "The JMX connection="
		+ WebSphereJmxConnectionFactory.getInstance().get(getWrdServerId()));
	}

	/**
	 * Returns the first HTTP port of the admin_host virtual host as found by the JMX agent, or
	 * null when the agent gives none. The server's security flag is passed to the agent with the
	 * host name.
	 */
	public Integer getAdminConsolePortNum()
	{
		// Use the first HTTP port of the admin host.
		Integer port = null;
		WebSphereJMXAgent curJmxAgent = getWebSphereJmxAgent();
		if (curJmxAgent != null) {
			port = curJmxAgent.getFirstHttpPort("admin_host", getWASServer().isSecurityEnabled());
		}
	
		return port;
	}

	/**
	 * Get the names of the server modules that are (type 0) or are not (type 1) installed on the server.
	 */
	public String[] getApplicationLst(int type)
	{
		// Both types compare each server module's name with the installed application names from
		// the JMX agent; any other type returns an empty array. Example: modules A and B with
		// installed names A and X give [A] for type 0 and [B] for type 1.
		List curApplicationLst = new ArrayList();
	
		if (type == 0) {
			IModule[] modules = getServer().getModules();
			Vector applicationNames = getWebSphereJmxAgent().getInstalledAppNames();
		
			int length = modules.length;
			for (int i = 0;i < length;i++)
			{		
				// Matching uses exact name equality, so an installed name with an added .ear
				// suffix does not match a module without it.
				if (applicationNames.contains(modules[i].getName())) {
					curApplicationLst.add(modules[i].getName());
				}
			}
		}
		else if (type == 1) {
			IModule[] modules = getServer().getModules();
			Vector applicationNames = getWebSphereJmxAgent().getInstalledAppNames();

			int length = modules.length;
			for (int i = 0;i < length;i++)
			{		

				if (!applicationNames.contains(modules[i].getName())) {
					curApplicationLst.add(modules[i].getName());
				}
			}
		}
		
		// Copied into a String array in the order of getServer().getModules().
		String[] applicationLst = new String[curApplicationLst.size()];
		curApplicationLst.toArray(applicationLst); 

		return applicationLst;
	}

	public String getBaseURL()
	{
		String protocol = getWASServer().isSecurityEnabled() ? "https://" : "http://";
		String baseURL = protocol + getServer().getHost();
	
		Integer port = getWebSphereJmxAgent().getFirstHttpPort(
		"default_host", getWASServer().isSecurityEnabled());
		if (port != null) {
			baseURL += ":" + port.intValue();
		}
	
		return baseURL;
	}

	/**
	 * @return Returns whether the JMX agent is connected to the server.
	 */
	public boolean getCanJmxAgentConnectToServer()
	{
		// Calling getWebSphereJmxAgent here may create and try to connect a new agent, so the
		// answer reflects a fresh attempt when no agent existed.
		return getWebSphereJmxAgent().isConnected();
	}

	/**
	 * Returns the agent's configuration service after renewing the security login, or null if no
	 * agent is available.
	 */
	public ConfigService getJmxConfigService()
	{
		ConfigService configService = null;
		WebSphereJMXAgent curJmxAgent = getWebSphereJmxAgent();
		if (curJmxAgent != null) {
			// Ensure that the login is still valid.
			curJmxAgent.ensureSecurityLoginAgain();
		
			configService = curJmxAgent.getConfigService();
		}
	
		return configService;
	}

	/**
	 * Returns the agent's configuration session, or null when no agent is available;
	 * WASConfigModel pairs it with the config service.
	 */
	public Session getJmxSession()
	{
		Session session = null;
		WebSphereJMXAgent curJmxAgent = getWebSphereJmxAgent();
		if (curJmxAgent != null) {
			session = curJmxAgent.getSession();
		}
	
		return session;
	}

	/**
	 * Returns the agent's admin client, or null when no agent is available.
	 */
	public AdminClient getJmxAdminClient()
	{
		AdminClient adminClient = null;
		WebSphereJMXAgent curJmxAgent = getWebSphereJmxAgent();
		if (curJmxAgent != null) {
			adminClient = curJmxAgent.getAdminClient();
		}
	
		return adminClient;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ws.ast.st.common.core.internal.AbstractWASServerBehaviour#getModuleState(org.eclipse.wst.server.core.IModule)
	 */
	public int getModuleState(IModule module)
	{
		// Modules that are neither enterprise applications nor J2EE modules keep this value and
		// end up in the unknown-or-stopped branch below.
		int curModuleState = IServer.STATE_UNKNOWN;
	
		// Always use the root module to get the state of the module.
		try {
			// If the root lookup throws, the error is logged and the module passed in is used as
			// is.
			module = getWASServer().getRootModules(module)[0];
		}
		catch (Exception e) {
			Logger.println(1, this, "getModuleState()",
			"Cannot get the module state: "
			+ module, e);
		}
	
		// The restart and publish lists take precedence over JMX: a module in appRestartLst reads
		// as STATE_STOPPING and one in earPublishLst as STATE_STARTING, without querying the
		// server or touching applicationStates.
		String curModuleName = module.getName();
	
		// If the module name is matched on the application restart list, then return state stopping
		// since it's being restarted.
		if (appRestartLst.contains(curModuleName)) {
			Logger.println(3, this, "getModuleState()",
			"Restart app list match module: curModuleName"
			+ curModuleName);
			return IServer.STATE_STOPPING;
		}

		// If the module is locked for publish, then treat
		// the application as starting.
		if (earPublishLst.contains(curModuleName))
		{
			Logger.println(3, this, "getModuleState()",
			"Ear publish list match module: curModuleName"
			+ curModuleName);
			return IServer.STATE_STARTING;
		}
	
		if (J2EEUtil.isEnterpriseApplication(module)) {		
			// If the WebSphereServer class has record of the EAR application then get the state. 
			if (getWASServer().isContainApp(curModuleName)) {
				// The EAR is first looked up by its full module name.
				Integer moduleState = ApplicationMonitor.getApplicationState(
				getWebSphereJmxAgent(),
				curModuleName);
				// Fallback for an EAR known to the server by its base name: for module "Shop.ear"
				// with no state found, the lookup is repeated as "Shop", the name minus its last
				// four characters. The suffix check ignores case, so "Shop.EAR" is retried too.
				if (moduleState == null && curModuleName != null && curModuleName.toLowerCase().endsWith(".ear")) {
					moduleState = ApplicationMonitor.getApplicationState(
					getWebSphereJmxAgent(),
					curModuleName.substring(0, curModuleName.length() - 4));
				}
			
				// A null state from both lookups is still handed to the converter, which decides
				// the resulting module state.
				curModuleState = ApplicationMonitor.convertAppStateToRestartModuleState(moduleState);
			}
			else {
				// An EAR the server definition does not contain returns STATE_UNKNOWN at once,
				// before the recording step, so applicationStates is left unchanged.
				return IServer.STATE_UNKNOWN;
			}
		}
		else if (J2EEUtil.isJ2EEModule(module)) {
			// This is a WebSphere module.
			Integer moduleState = ApplicationMonitor.getJ2EEModuleState(getWebSphereJmxAgent(), curModuleName);
			// J2EE child modules are queried by their own module name rather than through the EAR.
			curModuleState = ApplicationMonitor.convertAppStateToRestartModuleState(moduleState);
		}
	
		// Record the module state if it is neither unknown nor stopped.
		if (curModuleState != IServer.STATE_UNKNOWN && curModuleState != IServer.STATE_STOPPED) {
			// Any running or transitional state is remembered for later calls.
			applicationStates.put(curModuleName, new Integer(curModuleState));
		}
		else
		// Otherwise see if there is a recorded state. If there is none, mark
		// the state as starting, and not record it.
		{
			if (applicationStates.get(curModuleName) == null) {
				// A module never recorded before is reported as starting instead of unknown or
				// stopped, so a module that has not yet produced a real state reads as starting;
				// this value is not stored.
				curModuleState = IServer.STATE_STARTING;
			}
			else {
				// Once a module has a recorded state, a later unknown or stopped reading replaces
				// it and is returned as is.
				applicationStates.put(curModuleName, new Integer(curModuleState));
			}
		}
	
		Logger.println(2, this, "getModuleState()", "The module state of "
		+ curModuleName + " is " + curModuleState);
		return curModuleState;
	}

	/**
	 * Returns the BOOTSTRAP_ADDRESS end point port from the server index, or null if the lookup
	 * throws for any reason.
	 */
	public Integer getOrbBootstrapPort()
	{
		Integer orbPort = null;
		try {
			orbPort = getWebSphereJmxAgent().getServerIndexObject().
			getEndPointPort("BOOTSTRAP_ADDRESS");
		}
		catch (Exception e) {
		}
	
		return orbPort;
	}

	public String getProcessId()
	{
		// Get the process ID and return it.
		String processId = null;
	
		WebSphereJMXAgent curJmxAgent = getWebSphereJmxAgent();
		ServerJmxObject curServerJmxObject = curJmxAgent.getServerJmxObject();
		// The process id is looked up by the WRD server name, so for an ND server it uses the
		// configured ND server name.
		processId = (curServerJmxObject == null) ? null : curServerJmxObject.getProcessId(getWrdServerName());
	
		return processId;
	}

	/**
	 * Joins cell, node and server names as reported by the server JMX object, for example
	 * "cell1/node1/server1"; if any of the three is null the result is null.
	 */
	public String getServerScopeId()
	{
		WebSphereJMXAgent curJmxAgent = getWebSphereJmxAgent();
		String serverCellName = curJmxAgent.getServerJmxObject().getCellName();
		String serverNodeName = curJmxAgent.getServerJmxObject().getNodeName();
		String serverName = curJmxAgent.getServerJmxObject().getServerName();
	
		String serverScopeId = (serverCellName == null || serverNodeName == null || serverName == null) ? null :
		serverCellName + "/" + serverNodeName + "/" + serverName;
		return serverScopeId;
	}

	/**
	 * @return The WebSphere JMX agent of the server, created and connected if there is none yet.
	 */
	protected synchronized WebSphereJMXAgent getWebSphereJmxAgent()
	{
		IServer curServer = getServer();
	
		// A working copy does not keep its own agent: it asks the original server's behaviour, so
		// edits in a server editor share the live connection.
		if (curServer.isWorkingCopy()) {
			IServer trueCopyServer = ((IServerWorkingCopy) curServer).getOriginal();
			if (trueCopyServer != null) {
				WASServerBehaviour trueCopyServerDelegate = (WASServerBehaviour) trueCopyServer.loadAdapter(WASServerBehaviour.class, null);
				if (trueCopyServerDelegate != null) {
					// The original server's behaviour runs this same method and returns its own
					// agent.
					return trueCopyServerDelegate.getWebSphereJmxAgent();
				}
				else {
					Logger.println(2, this, "getWebSphereJmxAgent()",
					"Cannot get the WebSphere JMX agent from the true copy. The working copy one is used.);");
				}
			}
			else {
				Logger.println(2, this, "getWebSphereJmxAgent()",
				"Cannot get the WebSphere JMX agent from the true copy. The working copy one is used. "
				+ "curServer=" + trueCopyServer);
			}
		}
	
		// An existing agent is reused after renewing its security login; it is returned even if it
		// has lost its connection, so callers check isConnected.
		if (jmxAgent != null) {
			// Ensure that the login is still valid.
			jmxAgent.ensureSecurityLoginAgain();
			return jmxAgent;
		}
	
		// A new agent is built from the install path, profile location, admin host, connection
		// type, admin port and ND flag of the server definition.
		AbstractWASServer wasServer = (AbstractWASServer) curServer.loadAdapter(AbstractWASServer.class, null);
	
		// Create a new agent and connect to the server if possible.
		String wsInstallPath = wasServer.getWebSphereInstallPath();
		String profileName = wasServer.getProfileName();
		String profilePath = null;
		if (profileName != null) {
			profilePath = wasServer.getProfileLocation(profileName);
		}
	
		jmxAgent = new WebSphereJMXAgent(wasServer.getServerAdminHostName(),
		wasServer.getServerConnectionType(),
		wasServer.getServerAdminPortNum(),
		wsInstallPath,
		profilePath,
		wasServer.isNDServer());
		// Security settings and the connection are attempted only when an admin host is set and
		// the admin port is not negative; otherwise the unconnected agent is cached and returned.
		if (wasServer.getServerAdminHostName() != null
				&& wasServer.getServerAdminPortNum() >= 0) {
			jmxAgent.setSecuritySettings(wasServer.isSecurityEnabled(),
			wasServer.getSecurityUserId(), wasServer.getSecurityPasswd(),
			"WebAS",
			"WebAS",
			wasServer.isAutoAcceptSignerEnabled());
			// After a successful connect the login, config service and application management are
			// requested in this order.
			if (jmxAgent.connect(7500L)) {
				// Ensure that the security login is valid.
				jmxAgent.ensureSecurityLoginAgain();
			
				// Get the configuration service.
				jmxAgent.getConfigService();
			
				// Create the application management.
				jmxAgent.createAppManagement();
			}
		}

		// The agent is cached even when connect failed, so the next call reuses it instead of
		// creating another; reconnectJmxAgent forces a new one.
		return jmxAgent;
	}

	/**
	 * Name used for WRD calls and process lookups: the configured ND server name for an ND server,
	 * otherwise the server name reported over JMX, or null if no server JMX object is available.
	 */
	protected final String getWrdServerName()
	{
		String wrdServerName = null;
	
		if (getWASServer().isNDServer()) {
			wrdServerName = getWASServer().getNDServerName();
		}
		else {
			WebSphereJMXAgent curJmxAgent = getWebSphereJmxAgent();
			if (curJmxAgent != null) {
				ServerJmxObject curSeverJmxObject = curJmxAgent.getServerJmxObject();
				if (curSeverJmxObject != null) {
					wrdServerName = curSeverJmxObject.getServerName();
				}
			}
		}
	
		return wrdServerName;
	}

	/**
	 * Value handed to the WRD connection through getWASVersion in ensureWrdJmxConnection.
	 */
	protected int getWrdWASVersion()
	{
		return 1;
	}

	/**
	 * Handler for when application state change notification event is received through the EAR
	 * listener.
	 *
	 * @param earFileName The name of the EAR whose state changed.
	 * @param notificationMsg The new application state.
	 * @param listener The EAR state change listener.
	 */
	public void handleEarStateChangeEvent(String earFileName, String notificationMsg,
	NotificationListener listener)
	{
		Logger.println(2, this, "handleEarStateEvent()",
		"EAR state change event received: earName=" + earFileName + ", appState="
		+ notificationMsg);
	
		// Notifications that do not convert to a known state are ignored and the listener stays
		// registered.
		int curModuleState = ApplicationMonitor.convertAppStateToRestartModuleState(notificationMsg);
		if (curModuleState != IServer.STATE_UNKNOWN) {
			IModule earModule = J2EEProjectsUtil.getEnterpriseApplication(earFileName);
			if (earModule != null) {
				// Stop listening to the EAR and update the module state.
				getWebSphereJmxAgent().removeEarListener(earFileName, listener);
				updateModuleState(earModule);
			}
		}
	}

	/**
	 * Publishes one top-level EAR through the WRD publisher. Full and clean publishes add, delete,
	 * or delete and re-add the whole application; incremental and auto publishes send a file
	 * delta, an add or a delete. On an OK or INFO status the module and its children are marked
	 * published; a WARNING or ERROR status is thrown as a CoreException at the end.
	 */
	protected void publishModule(int kind, int deltaKind, IModule[] module,
	IProgressMonitor monitor) throws CoreException
	{
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
	
		Logger.println(2, this, "publishModule()", "Entering publishModule(): kind="
		+ kind + ", deltaKind=" + deltaKind
		+ ", module=" + module);
	
		IStatus status = null;

		// For full or clean publishes the EAR output is rebuilt first, whatever the delta kind.
		if (kind == IServer.PUBLISH_CLEAN || kind == IServer.PUBLISH_FULL) {
			// Module paths with more than one element, which name child modules, are not published
			// on their own; status stays null and nothing is thrown.
			if (module.length == 1) {
				// The EAR output goes into the temp directory that the WRD connection also reports
				// as its expanded EAR directory.
				J2EEPublishUtil.buildEarOutput(module[0], getTempDirectory(), monitor);
				IModule curModule = module[0];
				String curEarName = curModule.getName();
			
				WASPublisher publisher = WASPublisherFactory.getPublisher();
				if (deltaKind == ServerBehaviourDelegate.ADDED) {
					Logger.println(2, this, "publishModule()",
					"Before adding app: earName=" + curEarName);
				
					status = publisher.addApplication(getWrdServerId(),
					getVirtualComponent(curModule), true, monitor);
					Logger.println(2, this, "publishModule()",
					"Full publish new app status: earName=" + curEarName
					+ ", severity=" + status.getSeverity()
					+ ", message=" + status.getMessage());
				}
				else if(deltaKind == ServerBehaviourDelegate.REMOVED)
				{
					Logger.println(2, this, "publishModule()",
					"Before removing app: earName=" + curEarName);
				
					// The delete result is logged but not assigned to status, so a failed removal
					// is not thrown to the caller.
					IStatus deleteStatus = publisher.deleteApplication(getWrdServerId(), curEarName, monitor);
					if (deleteStatus == null) {
						Logger.println(2, this, "publishModule()",
						"Delete app status unknown: earName=" + curEarName);
					}
					else {
						Logger.println(2, this, "publishModule()",
						"Delete app status: earName=" + curEarName
						+ ", severity=" + deleteStatus.getSeverity()
						+ ", message=" + deleteStatus.getMessage());
					}
				}
				else if (deltaKind == ServerBehaviourDelegate.CHANGED
						|| deltaKind == ServerBehaviourDelegate.NO_CHANGE) {
					// Remove the application, then add it again.
					Logger.println(2, this, "publishModule()",
					"Before removing app: earName=" + curEarName);
				
					// Changed or unchanged applications are deleted and reinstalled as a whole.
					IStatus deleteStatus = publisher.deleteApplication(getWrdServerId(), curEarName, monitor);
					if (deleteStatus == null) {
						Logger.println(2, this, "publishModule()",
						"Delete app status unknown: earName=" + curEarName);
					}
					else {
						Logger.println(2, this, "publishModule()",
						"Delete app status: earName=" + curEarName
						+ ", severity=" + deleteStatus.getSeverity()
						+ ", message=" + deleteStatus.getMessage());
					}
					// The re-add happens only after an OK delete; if the delete fails or returns
					// null, status stays null.
					if (deleteStatus != null && deleteStatus.getSeverity() == IStatus.OK) {
						Logger.println(2, this, "publishModule()",
						"Before adding app: earName=" + curEarName);
					
						status = publisher.addApplication(getWrdServerId(),
						getVirtualComponent(curModule), true, monitor);
						Logger.println(2, this, "publishModule()",
						"Add app status: earName=" + curEarName
						+ ", severity=" + status.getSeverity()
						+ ", message=" + status.getMessage());
					}
					else if (deleteStatus != null) {
						Logger.println(2, this, "publishModule()",
						"Cannot remove the application: earName=" + curEarName
						+ ", severity=" + deleteStatus.getSeverity()
						+ ", message=" + deleteStatus.getMessage());
					}
				}
			
				// A null status here covers a REMOVED delta, a failed delete in the re-add path
				// and any other delta kind.
				if (status == null) {
					Logger.println(2, this, "publishModule()",
					"Full publish app status unknown: earName=" + curEarName);
				}
				else if (status.getSeverity() == IStatus.OK
						|| status.getSeverity() == IStatus.INFO) {
					Logger.println(2, this, "publishModule()",
					"Incremental publish app success: earName=" + curEarName
					+ ", severity=" + status.getSeverity()
					+ ", message=" + status.getMessage());
				
					// Update the publish states of the module.
					setJ2EEModulePublishState(module, IServer.PUBLISH_STATE_NONE);
				
					// Update the publish states of the modules.
					IModule[] childModules = wasServer.getChildModules(module);
					// Each child is marked through the two-element path {ear, child}.
					if (childModules != null) {
						for (int i = childModules.length;--i >= 0;) {
							setJ2EEModulePublishState(
							new IModule[] { module[0], childModules[i] },
							IServer.PUBLISH_STATE_NONE);
						}
					}
				}
				else {
					Logger.println(2, this, "publishModule()",
					"Full publish app status: earName=" + curEarName
					+ ", severity=" + status.getSeverity()
					+ ", message=" + status.getMessage());
				}
			}
		}
		else if (kind == IServer.PUBLISH_INCREMENTAL || kind == IServer.PUBLISH_AUTO) {
			// Incremental publishing also rebuilds the EAR output before calling the publisher.
			if (module.length == 1) {
				J2EEPublishUtil.buildEarOutput(module[0], getTempDirectory(), monitor);
				IModule curModule = module[0];
				String curEarName = curModule.getName();
			
				WASPublisher publisher = WASPublisherFactory.getPublisher();
				if (deltaKind == ServerBehaviourDelegate.CHANGED) {
					// The delta holds the leaf changes of the EAR and its direct child modules,
					// flattened by getPublishedResourceDelta.
					WrdApplicationDelta appDelta =
						new WrdApplicationDelta(curModule,
									getPublishedResourceDelta(
									curModule));
					Logger.println(2, this, "publishModule()",
					"Before publishing change delta: earName=" + curEarName);
					status = publisher.publishDelta(
						getWrdServerId(), getVirtualComponent(curModule), appDelta, monitor);
				}
				else if (deltaKind == ServerBehaviourDelegate.ADDED) {
					Logger.println(2, this, "publishModule()",
					"Before publishing add delta: earName=" + curEarName);
					// The third argument is false here, whereas full publishes pass true.
					status = publisher.addApplication(
							getWrdServerId(),
							getVirtualComponent(curModule),
							false,
							monitor);
				}
				else if (deltaKind == ServerBehaviourDelegate.REMOVED) {
					Logger.println(2, this, "publishModule()",
					"Before publishing remove delta: earName=" + curEarName);
				
					IStatus deleteStatus = publisher.deleteApplication(
						getWrdServerId(), curEarName, monitor);
					if (deleteStatus == null) {
						Logger.println(2, this, "publishModule()",
						"Delete app status unknown: earName=" + curEarName);
					}
					else {
						Logger.println(2, this, "publishModule()",
						"Delete app status: earName=" + curEarName
						+ ", severity=" + deleteStatus.getSeverity()
						+ ", message=" + deleteStatus.getMessage());
					}
				}
			
				if (status == null) {
					Logger.println(2, this, "publishModule()",
					"Publish app status unknown: earName=" + curEarName);
				}
				else if (status.getSeverity() == IStatus.OK
						|| status.getSeverity() == IStatus.INFO) {
					Logger.println(2, this, "publishModule()",
					"Incremental publish app success: earName=" + curEarName
					+ ", severity=" + status.getSeverity()
					+ ", message=" + status.getMessage());
				
					// Update the publish states of the module.
					setJ2EEModulePublishState(module, IServer.PUBLISH_STATE_NONE);
				
					// Update the publish states of the modules.
					IModule[] childModules = wasServer.getChildModules(module);
					if (childModules != null) {
						for (int i = childModules.length;--i >= 0;) {
							setJ2EEModulePublishState(
							new IModule[] { module[0], childModules[i] },
							IServer.PUBLISH_STATE_NONE);
						}
					}
				}
				else {
					Logger.println(2, this, "publishModule()",
						"Cannot incremental publish the application: "
						+ "earName=" + curEarName
						+ ", severity=" + status.getSeverity()
						+ ", message=" + status.getMessage());
				}
			}
		}
	
		// OK, INFO and CANCEL statuses return normally; only WARNING and ERROR become exceptions.
		if (status != null) {
			if (status.getSeverity() == IStatus.WARNING
					|| status.getSeverity() == IStatus.ERROR) {
				throw new CoreException(status);
			}
		}
	}
	
	/**
	 * Collects the publish delta of the EAR and of each direct child module into one flat array of
	 * leaf deltas; each child delta is read with the path {module, child}.
	 */
	protected IModuleResourceDelta[] getPublishedResourceDelta(final IModule module)
	{
		List deltaLst = new ArrayList();
	
		// TODO This only handles one level of child, so it works for j2ee, but needs to handle nested
		// children.
		// Get the delta for the enterprise application.
		IModuleResourceDelta[] appDelta =
			getPublishedResourceDelta(new IModule[] { module });
		// computeDelta appends rather than replaces, so EAR leaves come first and child leaves
		// follow in child order.
		computeDelta(appDelta, deltaLst);

		// Get the deltas for the child modules.
		List childModules = J2EEProjectsUtil.getChildModuleLst(module);
		for (Iterator i = childModules.iterator();i.hasNext();)
		{
			IModule curChildModule = (IModule) i.next();
			IModule[] childModuleArray = new IModule[] {
				module, curChildModule
			};
			IModuleResourceDelta[] childModuleDelta =
				getPublishedResourceDelta(childModuleArray);
			computeDelta(childModuleDelta, deltaLst);
		}
	
		IModuleResourceDelta[] resultDeltaArray =
			new IModuleResourceDelta[deltaLst.size()];
		deltaLst.toArray(resultDeltaArray);
		return resultDeltaArray;
	}

	/**
	 * Flattens a delta tree into retDeltaLst depth first, adding only deltas whose
	 * getAffectedChildren() is null. Example: a folder delta with two changed file children adds
	 * the two file deltas, not the folder; a delta with an empty children array adds nothing.
	 */
	protected void computeDelta(IModuleResourceDelta[] moduleDelta,
	List retDeltaLst)
	{
		for (int i = 0;i < moduleDelta.length;i++)
		{
			IModuleResourceDelta curDelta = moduleDelta[i];
			if (curDelta.getAffectedChildren() == null) {
				retDeltaLst.add(curDelta);
			}
			else {
				// Recursively compute for the children..
				computeDelta(curDelta.getAffectedChildren(), retDeltaLst);
			}
		}
	}

	/**
	 * Server-level publishing only logs; the work happens per module in publishModules.
	 */
	protected void publishServer(int kind, IProgressMonitor monitor) throws CoreException
	{
		Logger.println(2, this, "publishServer()");
	
	}


	/**
	 * Publishes in three passes: every application already installed is republished as CHANGED,
	 * REMOVED entries from the framework's lists are deleted, then server modules not yet
	 * installed are added. Each result goes into multi. Cancelling the monitor returns at once,
	 * skipping the remaining passes and the publish-state update.
	 */
	protected void publishModules(int kind, List modules, List deltaKind,
	MultiStatus multi, IProgressMonitor monitor)
	{
		Logger.println(2, this, "publishModules()", "Publishing modules: kind="
		+ kind + ", modules=" + modules);
	
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
	
		// Publish the changes of the applications that are already installed on the server.
		String[] installedLst = getApplicationLst(0);
		// The installed list is read once before the pass, from getApplicationLst(0).
		for (int i = 0, length = installedLst.length;i < length;i++)
		{
			IStatus curStatus = Status.OK_STATUS;
			IModule module =
				J2EEProjectsUtil.getEnterpriseApplication(installedLst[i]);
			if (module != null) {
				try {
					// Installed applications are republished as CHANGED regardless of the delta
					// kind the framework reported for them.
					publishModule(kind, ServerBehaviourDelegate.CHANGED, new IModule[] { module }, monitor);
				}
				catch (CoreException e) {
					curStatus = e.getStatus();
				}
				catch (Exception e) {
					curStatus =
						new Status(Status.ERROR,
						"com.ibm.ws.ast.st.v61.core", 0,
						WebSphereCorePlugin.getResourceStr("E-PublishServerError"), e);
				}
			
				// Exceptions other than CoreException become an ERROR status with the
				// E-PublishServerError text, so one failing application does not stop the others.
				multi.add(curStatus);
				if (monitor.isCanceled()) {
					Logger.println(2, this, "publishModules()",
					"User has canncelled the publish.");
					return;
				}
			}
		}
	
		// Unpublish the modules that have been removed.
		for (Iterator i = modules.iterator(), j = deltaKind.iterator();
				 i.hasNext() && j.hasNext();)
		{
			IStatus curStatus = Status.OK_STATUS;
			
			// modules and deltaKind are parallel lists read in step; iteration stops when the
			// shorter one runs out.
			int curDeltaKind = ((Integer) j.next()).intValue();
			IModule[] curModule = (IModule[]) i.next();
			// Only REMOVED single-element paths are handled here; added and changed applications
			// are covered by the other two passes.
			if (curDeltaKind == ServerBehaviourDelegate.REMOVED && curModule.length == 1) {
				try {
					publishModule(kind, ServerBehaviourDelegate.REMOVED, curModule, monitor);
				}
				catch (CoreException e) {
					curStatus = e.getStatus();
				}
				catch (Exception e) {
					curStatus =
						new Status(Status.ERROR,
						"com.ibm.ws.ast.st.v61.core", 0,
						WebSphereCorePlugin.getResourceStr("E-PublishServerError"), e);
				}
				multi.add(curStatus);
				if (monitor.isCanceled()) {
					Logger.println(2, this, "publishModules()",
					"User has canncelled the publish.");
					return;
				}
			}
		}
	
		// Add the server modules that are not yet installed on the server.
		String[] publishLst = getApplicationLst(1);
		for (int i = 0;i < publishLst.length;i++)
		{
			// Names with no matching enterprise application are skipped.
			IModule[] curModule = new IModule[] { J2EEProjectsUtil.getEnterpriseApplication(publishLst[i]) };
			if (curModule[0] != null) {
				IStatus curStatus = Status.OK_STATUS;
				try {
					publishModule(kind, ServerBehaviourDelegate.ADDED, curModule, monitor);
				}
				catch (CoreException e) {
					curStatus = e.getStatus();
				}
				catch (Exception e) {
					curStatus =
						new Status(Status.ERROR,
						"com.ibm.ws.ast.st.v61.core", 0,
						WebSphereCorePlugin.getResourceStr("E-PublishServerError"), e);
				}
				multi.add(curStatus);
				if (monitor.isCanceled()) {
					Logger.println(2, this, "publishModules()",
					"User has canncelled the publish.");
					return;
				}
			}
		}
	
		// The server publish state is cleared only when the combined severity of all collected
		// statuses is OK.
		if (multi.getSeverity() == Status.OK) {
			setServerPublishState(IServer.PUBLISH_STATE_NONE);
		}
	}

	/**
	 * Initialize ND related settings for the server.
	 */
	public void initNDServerSettings() throws ConnectionException
	{
		// Queries whether the running server is ND and stores the answer in the server definition;
		// for a base server it also stores the server name reported over JMX, or "server1" when
		// that name is null or empty. A ConnectionException from the query is logged and rethrown
		// with no setting changed.
		boolean isNDServer = false;
		try {
			isNDServer = queueIsNDServer();
		}
		catch (ConnectionException ce) {
			Logger.println(2, this, "initNDServerSettings()",
			"Init ND server settings failed.", ce);
			throw ce;
		}
	
		AbstractWASServer curServer = getWASServer();
		if (!isNDServer) {
			curServer.setIsNDServer(false);
		
			// Obtain the server name from the server index from which the JMX
			// connector connects to.
			String serverName = getWebSphereJmxAgent().getServerJmxObject().getServerName();
			if (serverName != null && serverName.length() > 0) {
				curServer.setBaseServerName(serverName);
			}
			else {
				curServer.setBaseServerName("server1");
			}
		}
		else {
			curServer.setIsNDServer(true);
		}
	}

	/**
	 * @return Returns a flag telling the caller whether the is ND flag and the base server name on the
	 * running server match the server settings. Always false for an ND server.
	 */
	public boolean isNDServerSettingsMatches() throws ConnectionException
	{
		// True only when the stored ND flag equals the live one, the server is not ND, and the JMX
		// server name is null or equal to the stored base server name.
		boolean doesIsNDServerMatch = false;
	
		boolean isNDServer = false;
		try {
			isNDServer = queueIsNDServer();
		}
		catch (ConnectionException ce) {
			Logger.println(2, this, "isNDServerSettingsMatches()",
			"Cannot query the is ND server flag.", ce);
			throw ce;
		}
	
		if (isNDServer == getWASServer().isNDServer()) {
			if (!isNDServer) {
				String serverName = getWebSphereJmxAgent().getServerJmxObject().getServerName();
			
				// A null name from JMX counts as a match.
				if (serverName == null) {
					doesIsNDServerMatch = true;
				}
				else if (serverName.equals(getWASServer().getBaseServerName())) {
					doesIsNDServerMatch = true;
				}
				else {
					doesIsNDServerMatch = false;
				}
			}
		}
		else {
			doesIsNDServerMatch = false;
		}
	
		return doesIsNDServerMatch;
	}

	/**
	 * Returns a flag indicating if the UTC is currently published to the server.
	 */
	public boolean isUTCPublished()
	{
		// Scans the installed application names for exactly "IBMUTC" and stops at the first match.
		String utcAppName = "IBMUTC";
		boolean isUTCAppInstalled = false;
		Vector installedAppNames = getWebSphereJmxAgent().getInstalledAppNames();
	
		for (Iterator iInstalledApps = installedAppNames.iterator();
				!isUTCAppInstalled && iInstalledApps.hasNext();)
		{
			String curInstalledAppName = (String) iInstalledApps.next();
		
			if (utcAppName.equals(curInstalledAppName)) {
				isUTCAppInstalled = true;
			}
		}
	
		return isUTCAppInstalled;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ws.ast.st.v61.core.model.IWebSphereV61ServerBehaviour#listenToEarStartEvent(java.lang.String)
	 */
	public void listenToEarStartEvent(String earName)
	{
		// Registers a listener for the running state of the named EAR; a null name is ignored.
		if (earName == null) {
			return;
		}
	
		NotificationHelper notifHlpr = NotificationHelper.getInstance();
		List earStateLst = new ArrayList();
		earStateLst.add("j2ee.state.running");
		// Unlike startModule, no behaviour is passed to createNotificationListener here.
		NotificationListener earListener =
			notifHlpr.createNotificationListener(earStateLst);
	
		getWebSphereJmxAgent().addEarListener(earName, earListener);
	}

	/**
	 * Decides whether the connected server is ND, reconnecting first if needed. A standalone
	 * server gives false; otherwise the product id decides: "ND" gives true, any other non-null id
	 * gives false, and a null id or a missing server JMX object throws ConnectionException.
	 */
	public boolean queueIsNDServer() throws ConnectionException
	{
		boolean isNDServer = false;
	
		if (!getWebSphereJmxAgent().isConnected()) {
			reconnectJmxAgent();
		}
	
		ServerJmxObject server = getWebSphereJmxAgent().getServerJmxObject();
		if (server != null) {
			if (server.isStandaloneServer()) {
				isNDServer = false;
			}
			else {
				String productId = server.getProductId(server.getServerName());
				if ("ND".equals(productId)) {
					isNDServer = true;
				}
				else if (productId == null) {
					throw new ConnectionException(
					"Query ND server failed since the product ID cannot be found.");
				}
			}
		}
		else {
			throw new ConnectionException(
			"Query ND server failed since the server JMX object cannot be found.");
		}
	
		return isNDServer;
	}

	/**
	 * Reconnects to the server or nodeagent.
	 *
	 */
	public void reconnectJmxAgent()
	{
		// Disconnecting first drops the cached agent, so getWebSphereJmxAgent then builds and
		// connects a new one.
		disconnectWebSphereJmxAgent();
		getWebSphereJmxAgent();
	}

	public void restart(String startMode) throws CoreException
	{
		// Restarts the server in startMode: rewrites the debug and profile settings of the server
		// configuration to fit the mode and saves them if any changed, then asks the agent to
		// restart and calls start on the server. An unrecognised mode changes no settings.
		WASConfigModel configModel =
			new WASConfigModel(getJmxConfigService(), getJmxSession());
	
		// Manage all the config variables that is available to the user as debug-able or
		// profile-able.
		boolean needToSaveConfig = false;
		// Each setter reports whether it changed the configuration; the results are OR-ed so a
		// single save covers all changes.
		if (ILaunchManager.RUN_MODE.equals(startMode)) {
			// Mark the server as not debug-able and not profile-able.
			needToSaveConfig |= configModel.setIsDebugServiceDebugModeOn(false, false);
			needToSaveConfig |= configModel.setIsJvmDebugModeOn(false, getWASServer().isHotMethodReplace());
			needToSaveConfig |= configModel.setIsJvmProfileModeOn(false);
		}
		else if (ILaunchManager.DEBUG_MODE.equals(startMode)) {
			// Mark the server as debug-able.
			if (SocketUtil.isLocalhost(getWASServer().getServerAdminHostName())
					&& !configModel.isJvmDebugModeOn()
					&& SocketUtil.isPortInUse(getWASServer().getDebugPortNum())) {
				// Debug mode on a local server whose JVM debug mode is still off fails here,
				// before any setting changes, if the configured debug port is already in use.
				IStatus startStatus = new Status(Status.ERROR,
				"com.ibm.ws.ast.st.common.core",
				0,
				WebSphereCorePlugin.getResourceStr("E-PortNumInUse",
				"JVM debug port",
				String.valueOf(getWASServer().getDebugPortNum())),
				null);
				throw new CoreException(startStatus);
			}
			needToSaveConfig |= configModel.setIsDebugServiceDebugModeOn(false, false);
			needToSaveConfig |= configModel.setIsJvmDebugModeOn(true, getWASServer().isHotMethodReplace());
			needToSaveConfig |= configModel.setIsJvmProfileModeOn(false);
		}
		else if (ILaunchManager.PROFILE_MODE.equals(startMode)) {
			// Mark the server as profile-able.
			needToSaveConfig |= configModel.setIsDebugServiceDebugModeOn(false, false);
			needToSaveConfig |= configModel.setIsJvmDebugModeOn(false, getWASServer().isHotMethodReplace());
			needToSaveConfig |= configModel.setIsJvmProfileModeOn(true);
		}
	
		// The configuration is saved only when at least one setter reported a change.
		if (needToSaveConfig) {
			Logger.println(2, ServerProcessLauncher.class,
			"launch()", "Config needs has been modified to match the start server "
			+ "mode.  Saving the server config.");
			configModel.save();
		}
	
		// isRestarting and restartingMode are set before the restart call so the state monitor
		// sees a restart rather than a plain stop and uses its shorter waits.
		isRestarting = true;
		restartingMode = startMode;
		setServerState(IServer.STATE_STOPPING);
		getWebSphereJmxAgent().restartServer();
	
		try {
			// Failures of this start are logged and swallowed, so restart returns normally once
			// the JMX restart request was made.
			getServer().start(restartingMode, new NullProgressMonitor());
		}
		catch (Throwable t) {
			Logger.println(1, this, "stopImpl()",
			"Failed to do a start for generating the console output.", t);
		}
	}

	public void restartApplication(String appName)
	{
		// The recorded state is dropped first, so an unknown or stopped reading during the restart
		// shows as STATE_STARTING in getModuleState.
		applicationStates.remove(appName);
		getWebSphereJmxAgent().restartApplication(appName);
	}

	void setInternalMode(String mode)
	{
		// Lets ServerStateMonitor, which holds this behaviour as its owner, set the mode.
		setMode(mode);
	}

	void setInternalServerState(int state)
	{
		// Lets ServerStateMonitor set the server state.
		setServerState(state);
	}

	/**
	 * ApplicationDelta handed to the WRD publisher: it keeps the EAR module and a flat array of
	 * leaf resource deltas and splits them by kind into deleted, new and modified files. Each file
	 * entry carries the workspace IFile and its path inside the EAR.
	 */
	protected class WrdApplicationDelta implements ApplicationDelta
	{
		private IModule module;
	
		private IModuleResourceDelta[] resourceDelta;
	
		public WrdApplicationDelta(IModule module, IModuleResourceDelta[] resourceDelta)
		{
			this.module = module;
			this.resourceDelta = resourceDelta;
		}
	
		/**
		 * Returns entries for the REMOVED leaves of the delta, each built by constructAppDeltInfo.
		 */
		public List getDeletedFiles()
		{
			List deletedFileLst = new ArrayList();
		
			// A missing delta, module or module project yields an empty list rather than null.
			if (resourceDelta == null || module == null) {
				return deletedFileLst;
			}
		
			if (module.getProject() == null) {
				return deletedFileLst;
			}
		
			// Get the list of deleted files from the resource delta tree.
			for (int i = 0;i < resourceDelta.length;i++)
			{
				IModuleResourceDelta curResourceDelta = resourceDelta[i];
				if (curResourceDelta.getKind() == IModuleResourceDelta.REMOVED) {
					IModuleResource curModuleResource = curResourceDelta.getModuleResource();
				
					// Resources that do not adapt to IFile are skipped.
					IFile curResource = (IFile) curModuleResource.getAdapter(IFile.class);
					if (curResource != null) {
						WrdApplicationDeltaInfo deltaInfo =
							constructAppDeltInfo(curResource,
							curModuleResource.getModuleRelativePath().toString());
					
						deletedFileLst.add(deltaInfo);
					}
				}
			}
		
			return deletedFileLst;
		}
	
		/**
		 * Same as getDeletedFiles but keeps ADDED deltas.
		 */
		public List getNewFiles()
		{
			List newFileLst = new ArrayList();
		
			if (resourceDelta == null || module == null) {
				return newFileLst;
			}
		
			if (module.getProject() == null) {
				return newFileLst;
			}
		
			// Get the list of new files from the resource delta tree.
			for (int i = 0;i < resourceDelta.length;i++)
			{
				IModuleResourceDelta curResourceDelta = resourceDelta[i];
				if (curResourceDelta.getKind() == IModuleResourceDelta.ADDED) {
					IModuleResource curModuleResource = curResourceDelta.getModuleResource();
				
					IFile curResource = (IFile) curModuleResource.getAdapter(IFile.class);
					if (curResource != null) {
						WrdApplicationDeltaInfo deltaInfo =
							constructAppDeltInfo(curResource,
							curModuleResource.getModuleRelativePath().toString());
					
						newFileLst.add(deltaInfo);
					}
				}
			}
		
			return newFileLst;
		}
	
		/**
		 * Builds the EAR-relative path from the module that owns the file's project, the given
		 * module-relative path and the file name. Example: file A.class of web module "shop" with
		 * path "WEB-INF/classes" gives "/shop.war/WEB-INF/classes/A.class"; an empty path gives
		 * "/shop.war/A.class".
		 */
		protected WrdApplicationDeltaInfo constructAppDeltInfo(IFile resource,
		String modResPathFromModRoot)
		{
			WrdApplicationDeltaInfo deltaInfo = new WrdApplicationDeltaInfo();
			deltaInfo.setDeltaFile(resource);
		
			// The owning module is found from the file's project, not from this delta's EAR, so
			// files of child modules get the child's folder name.
			IModule deltaModule = ServerUtil.getModule(resource.getProject());
			String earPath = null;
			if (modResPathFromModRoot.length() > 0) {
				earPath = getModuleOutputFolderName(deltaModule)
					+ "/" + modResPathFromModRoot + "/" + resource.getName();
			}
			else {
				earPath = getModuleOutputFolderName(deltaModule)
					+ "/"	+ resource.getName();
			}
			deltaInfo.setEarPath(earPath);
		
			return deltaInfo;
		}
	
		/**
		 * Returns "/" plus the module's archive name, adding .war, .jar or .rar by module type
		 * when the name lacks that suffix, compared ignoring case. Example: web module "shop"
		 * gives "/shop.war" and "Shop.WAR" stays "/Shop.WAR"; a module of none of these types
		 * keeps its plain name.
		 */
		protected String getModuleOutputFolderName(IModule module)
		{
			if (module != null && !J2EEUtil.isEnterpriseApplication(module)) {
				String moduleName = module.getName();
				if (moduleName != null) {
					if (J2EEUtil.isWebModule(module)) {
						if (!moduleName.toLowerCase().endsWith(".war")) {
							moduleName = moduleName + ".war";
						}
					}
					else if (J2EEUtil.isEJBModule(module)) {
						if (!moduleName.toLowerCase().endsWith(".jar")) {
							moduleName = moduleName + ".jar";
						}
					}
					else if (J2EEUtil.isApplicationClientModule(module)) {
						if (!moduleName.toLowerCase().endsWith(".jar")) {
							moduleName = moduleName + ".jar";
						}
					}
					else if (J2EEUtil.isConnectorModule(module)) {
						if (!moduleName.toLowerCase().endsWith(".rar")) {
							moduleName = moduleName + ".rar";
						}
					}
					else if (J2EEUtil.isUtilityModule(module)) {
						if (!moduleName.toLowerCase().endsWith(".jar")) {
							moduleName = moduleName + ".jar";
						}
					}
				}
				// A module with a null name gives an empty prefix.
				return moduleName == null ? "" : "/" + moduleName;
			}
			else {
				// An enterprise application or a null module gives an empty prefix, so its files
				// sit at the archive root.
				return "";
			}
		}
	
		/**
		 * Same as getDeletedFiles but keeps CHANGED deltas.
		 */
		public List getModifiedFiles()
		{
			List modifiedFileLst = new ArrayList();
		
			if (resourceDelta == null || module == null) {
				return modifiedFileLst;
			}
		
			if (module.getProject() == null) {
				return modifiedFileLst;
			}
		
			// Get the list of modified files from the resource delta tree.
			for (int i = 0;i < resourceDelta.length;i++)
			{
				IModuleResourceDelta curResourceDelta = resourceDelta[i];
				if (curResourceDelta.getKind() == IModuleResourceDelta.CHANGED) {
					IModuleResource curModuleResource = curResourceDelta.getModuleResource();
					IFile curResource = (IFile) curModuleResource.getAdapter(IFile.class);
					if (curResource != null) {
						WrdApplicationDeltaInfo deltaInfo =
							constructAppDeltInfo(curResource,
							curModuleResource.getModuleRelativePath().toString());
					
						modifiedFileLst.add(deltaInfo);
					}
				}
			}
		
			return modifiedFileLst;
		}
	
		/**
		 * Value holder for one changed file: the workspace file and its path inside the EAR, both
		 * set by constructAppDeltInfo.
		 */
		protected class WrdApplicationDeltaInfo
		implements ApplicationDeltaInfo
		{
			protected IFile file = null;
		
			protected String earPath = null;
		
			public void setDeltaFile(IFile resource)
			{
				file = resource;
			}
		
			public IFile getDeltaFile()
			{
				return file;
			}
		
			public void setEarPath(String earPath)
			{
				this.earPath = earPath;
			}
		
			public String getEarPath()
			{
				return earPath;
			}
		}
	}

	/**
	 * Starts or attaches to the server. It acts only when the server is stopped or unknown, is
	 * starting and debug mode is asked for, or a debug process is being reconnected to a server
	 * already started in debug. A remote host is only attached to in debug mode; a local one is
	 * connected to or launched through ensureJmxConnection. For debug with a launch, a debug
	 * target is created on the agent's debug port and the server is marked started in debug mode.
	 */
	public void start(ILaunch launch, String mode, IProgressMonitor monitor,
	boolean forceReCalculatePublish, boolean discoverServersOnline) throws CoreException
	{
		IServer curServer = getServer();
		int serverState = curServer.getServerState();
		if (serverState == IServer.STATE_STOPPED
				|| serverState == IServer.STATE_UNKNOWN
				|| (serverState == IServer.STATE_STARTING && ILaunchManager.DEBUG_MODE.equals(mode))
				|| (isReconnectDebugProcess
						&& ILaunchManager.DEBUG_MODE.equals(mode)
						&& serverState == IServer.STATE_STARTED
						&& ILaunchManager.DEBUG_MODE.equals(curServer.getMode()))) {
			// The reconnect flag is consumed here so it applies to a single start call.
			isReconnectDebugProcess = false;
		
			boolean isRemoteServer = false;
			try {
				// A host that is not local is not launched: either the debug condition below holds
				// or a CoreException is thrown.
				if (!SocketUtil.isLocalhost(curServer.getHost())) {
					// A remote server can only be attached to in debug mode when it is already debug-able.
					WASConfigModel configModel =
						new WASConfigModel(getWebSphereJmxAgent().getConfigService(),
						getWebSphereJmxAgent().getSession());
					// isRemoteServer marks the attach-only path; it also requires that no debugger
					// is already attached.
					if (ILaunchManager.DEBUG_MODE.equals(mode)
							&& (configModel.isDebugServiceDebugModeOn()
									|| configModel.isJvmDebugModeOn())
							&& !isDebugAttached()) {
						isRemoteServer = true;
					}
					else {
						Logger.println(2, this, "start()",
						"Cannot start a remote server: hostname="
						+ curServer.getHost());
					
						throw new CoreException(
						new Status(
						IStatus.ERROR,
						"com.ibm.ws.ast.st.v61.core",
						0,
						WebSphereV61CorePlugin.getResourceStr("E-PromptCannotStartRemoteServer"),
						null));
					}
				}
			}
			catch (Exception e) {
				// Any exception in the remote check, including the CoreException thrown just
				// above, is reported with the same E-PromptCannotStartRemoteServer error.
				Logger.println(2, this, "start()",
				"Cannot start a remote server: hostname="
				+ curServer.getHost());
			
				throw new CoreException(new Status(IStatus.ERROR,
				"com.ibm.ws.ast.st.v61.core", 0,
				WebSphereV61CorePlugin.getResourceStr("E-PromptCannotStartRemoteServer"), null));
			}
		
			String wasAdminHostName = getWASServer().getServerAdminHostName();
		
			// Remote servers skip the connect and launch steps and go straight to the debug
			// attach.
			if (!isRemoteServer) {
				// Set the state to starting in case there is a delay starting the server.
				setServerState(IServer.STATE_STARTING);
			
				boolean profileExists = false;
				String wsInstallPath = getWASServer().getWebSphereInstallPath();
			
				// A missing admin host, a negative admin port or no install path stops the server
				// and fails before any connection attempt.
				if (wasAdminHostName == null
						|| getWASServer().getServerAdminPortNum() < 0
						|| wsInstallPath == null) {
					stopServerImpl();
					Logger.println(1, this, "start()",
					"Cannot start the server since there are invalid server information: "
					+ "serverAdminHostName=" + wasAdminHostName
					+ ", serverAdminPortNum=" + getWASServer().getServerAdminPortNum()
					+ ", webSphereInstallPath=" + wsInstallPath);
				
					throw new CoreException(
					new Status(
					IStatus.ERROR,
					"com.ibm.ws.ast.st.v61.core",
					0,
					WebSphereCorePlugin.getResourceStr("E-CannotConnectToServer"),
					null));
				}
			
				// forceReCalculatePublish is passed as the skipUTCUpdate argument.
				boolean isAgentStarting =
					ensureJmxConnection(mode, forceReCalculatePublish,
					discoverServersOnline);
			
				WebSphereJMXAgent curJmxAgent =
					getWebSphereJmxAgent();
				// A launch in progress ends start here; the state stays STATE_STARTING and the
				// debug attach below is not reached in this call.
				if (isAgentStarting) {
					return;
				}
				else if (isStartUserCancelled) {
					// A start the user cancelled stops the server but does not throw.
					stopServerImpl();
				}
				else if (!curJmxAgent.isConnected()) {
					// In this case, because startup has timed out we declare the
					// server to be stopped.
					disconnectWebSphereJmxAgent();
				
					profileExists = false;
				
					stopServerImpl();
					Logger.println(1, this, "start()",
					"Cannot start the server since the JMX agent is not connected: "
					+ "serverAdminHostName=" + wasAdminHostName
					+ ", serverAdminPortNum=" + getWASServer().getServerAdminPortNum()
					+ ", webSphereInstallPath=" + wsInstallPath);
				
					throw new CoreException(
					new Status(
					IStatus.ERROR,
					"com.ibm.ws.ast.st.v61.core",
					0,
					WebSphereCorePlugin.getResourceStr("E-CannotConnectToServer"),
					null));
				}
				else if (!discoverServersOnline) {
					// Update the server state from the running server.
					ServerJmxObject serverJmxObject =
						curJmxAgent.getServerJmxObject();
					// Unless servers are being discovered, the live server state is read; only
					// "STARTED" changes the workbench state, and the mode is set to debug only
					// when the server's debug settings are on, and to profile for profile mode.
					String state =
						serverJmxObject.getServerState(serverJmxObject.getServerName());
					if ("STARTED".equals(state)) {
						if (ILaunchManager.RUN_MODE.equals(mode)) {
							setServerState(IServer.STATE_STARTED);
						}
						else if (ILaunchManager.DEBUG_MODE.equals(mode)) {
							WASConfigModel configModel =
								new WASConfigModel(curJmxAgent.getConfigService(),
								curJmxAgent.getSession());
							if (configModel.isDebugServiceDebugModeOn()
									|| configModel.isJvmDebugModeOn()) {
								setServerState(IServer.STATE_STARTED);
								setMode(ILaunchManager.DEBUG_MODE);
							}
							else {
								setServerState(IServer.STATE_STARTED);
							}
						}
						else if (ILaunchManager.PROFILE_MODE.equals(mode)) {
							setServerState(IServer.STATE_STARTED);
							setMode(ILaunchManager.PROFILE_MODE);
						}
					}
				}
			}
		
			// The debug attach runs for both local and remote servers when a launch is given.
			if (ILaunchManager.DEBUG_MODE.equals(mode) && launch != null) {
				// Ensure that the JMX agent is connected, then check to make sure that we can debug
				// against
				// the runtime.
				if (getWebSphereJmxAgent() == null
						|| !getWebSphereJmxAgent().isDebugModeOn()) {
					Logger.println(1, this, "start()",
					"Cannot connect to server process since the server is not started in debug mode.");
				
					disconnectWebSphereJmxAgent();
				
					stopServerImpl();
				
					throw new CoreException(
					new Status(
					IStatus.ERROR,
					"com.ibm.ws.ast.st.v61.core",
					0,
					WebSphereCorePlugin.getResourceStr("E-CannotDebugAttachToServer"),
					null));
				}
			
				IProgressMonitor progressMonitor = ProgressUtil.getMonitorFor(monitor);
				// The task has 8 units, of which 1 + 3 + 3 are reported below before done().
				progressMonitor.beginTask(WebSphereV61CorePlugin.getResourceStr(
				"L-AttachDebugServer", getServer().getName()), 8);
				progressMonitor.worked(1);
			
				// Get the JVM debug port number
				String hostName = wasAdminHostName;
				if (hostName == null || hostName.length() == 0) {
					stopServerImpl();
				
					throw new CoreException(
					new Status(
					IStatus.ERROR,
					"com.ibm.ws.ast.st.v61.core",
					0,
					WebSphereCorePlugin.getResourceStr("E-CannotDebugAttachToServer")
					+ ": hostName=" + wasAdminHostName,
					null));
				}
		
				// The debug port comes from the agent; null or a value of zero or less stops the
				// server and fails.
				Integer debugPortNum = getWebSphereJmxAgent().getDebugPortNum();
				if (debugPortNum == null || debugPortNum.intValue() <= 0) {
					stopServerImpl();
				
					throw new CoreException(
					new Status(
					IStatus.ERROR,
					"com.ibm.ws.ast.st.v61.core",
					0,
					WebSphereCorePlugin.getResourceStr("E-CannotDebugAttachToServer")
					+ ": curDebugPortNum=" + debugPortNum,
					null));
				}
	
				try {
					// Get the Java JVM process
					if (launch != null) {
					
						progressMonitor.worked(3);
				
						String targetName = getServer().getName() + "  "
							+ hostName + ":" + debugPortNum;
						// try attach
						Logger.println(2, this, "start()", "Creating debug target");
						// An already attached debugger is kept and no second target is created.
						if(!isDebugAttached())
						{
							IDebugTargetUtil dtUtil = getDebugTargetUtil();
							if (dtUtil != null) {
								debugTarget =
									dtUtil.createWSADebugTarget(launch, hostName, debugPortNum.toString(),
									targetName, getServer().getRuntime());
								Logger.println(2, this, "start()","Successfully created debug target");
							}
							else {
								Logger.println(2, this, "start()",
								"No debug target is created since no debug target util can be found.");
							}
						
							launch.addDebugTarget(debugTarget);
						}
						else
						{
							Logger.println(2, this, "start()", "Skipping the debug attach since the debug process is already attached.");
						}
					
						progressMonitor.worked(3);
					}
				}
				catch (Exception e) {
					disconnectWebSphereJmxAgent();
					stopServerImpl();
				
					// An exception with a non-empty message is rethrown with that message;
					// otherwise the E-CannotDebugAttachToServer text is used. In both cases the
					// agent is disconnected and the server stopped first.
					if (e.getMessage() != null && !e.getMessage().equals("")) {
						Logger.println(1, this, "start()",
						"Cannot connect to the debug server process", e);
					
						throw new CoreException(
						new Status(IStatus.ERROR,
						"com.ibm.ws.ast.st.v61.core", 0,
						e.getMessage(), e));
					}
					else {
						Logger.println(1, this, "start()",
						"Cannot connect to the debug server process", e);
					
						throw new CoreException(
						new Status(
						IStatus.ERROR,
						"com.ibm.ws.ast.st.v61.core",
						0,
						WebSphereCorePlugin.getResourceStr("E-CannotDebugAttachToServer"),
						e));
					}
				}
				// Registers this behaviour as a debug event listener, then marks the server
				// started in debug mode with no restart pending.
				DebugPlugin.getDefault().addDebugEventListener(this);
			
				// Do post-processing here
				setServerRestartState(false);
				setServerState(IServer.STATE_STARTED);
				setMode(ILaunchManager.DEBUG_MODE);
			
				progressMonitor.done();
			}
		}
	}

	/**
	 * Starts one EAR on the server through the JMX agent. It registers a running-state listener
	 * created with this behaviour and puts the EAR on appRestartLst, so getModuleState reads
	 * STATE_STOPPING during the call; the name is removed again afterwards. Progress units add up
	 * to 10 + 10 + 70 + 10 = 100.
	 */
	public void startModule(IModule[] module, IProgressMonitor monitor)
	throws CoreException
	{
		// Only a single top-level module path is handled; a null or child path is logged and
		// ignored without error.
		if (module == null || module.length != 1) {
			Logger.println(2, this, "startModule()",
			"Cannot start the module since it is not an EAR module=" + module);
			return;
		}
	
		if (null == monitor) {
			monitor = new NullProgressMonitor();
		}
	
		IModule curModule = module[0];
	
		monitor.beginTask(
		WebSphereServerCommonCorePlugin.getResourceStr("L-StartingApplication",
		curModule.getName()), 100);
	
		IVirtualComponent curModuleComp = getVirtualComponent(curModule);
		monitor.worked(10);
		if (monitor.isCanceled()) {
			Logger.println(2, this, "startModule()", "Start module cancelled by user.");
			return;
		}
	
		AbstractWASServer wasServer = getWASServer();
	
		// A module that has no virtual component, is not an enterprise application or is not in
		// the server definition fails with a CoreException.
		if (curModuleComp == null
				|| !J2EEUtil.isEnterpriseApplication(curModule)
				|| !wasServer.isContainApp(curModule.getName())) {
			Logger.println(2, this, "startModule()",
			"Cannot restart module because no EAR application with the given name is found on the server.");
			throw new CoreException(new Status(Status.ERROR, "com.ibm.ws.ast.st.v61.core", 0,
			"Cannot restart module because no EAR application with the given name is found on the server.", null));
		}
	
		if (monitor.isCanceled()) {
			Logger.println(2, this, "startModule()", "Start server cancelled by user.");
			return;
		}
	
		// Add the EAR restart detection listener.
		NotificationHelper notifHlpr = NotificationHelper.getInstance();
		List earStateLst = new ArrayList();
		earStateLst.add("j2ee.state.running");
		NotificationListener earListener =
			notifHlpr.createNotificationListener(earStateLst, this);
		getWebSphereJmxAgent().addEarListener(curModule.getName(), earListener);
	
		// Add the EAR to the restart list so that the module is in the restarting state.
		String moduleName = curModule.getName();
		// The name is added once even if start is requested repeatedly.
		if (!appRestartLst.contains(moduleName)) {
			appRestartLst.add(moduleName);
		}
		monitor.worked(10);
		if (monitor.isCanceled()) {
			Logger.println(2, this, "startModule()", "Start module cancelled by user.");
			return;
		}
	
		Logger.println(2, this, "startModule()", "Restarting the application: "
		+ module[0].getName());
		Integer lastState = null;
		try {
			// The previous recorded state is taken out before the JMX call and restored only if
			// the call fails.
			lastState = (Integer) applicationStates.remove(moduleName);
			getWebSphereJmxAgent().startApplication(moduleName);
			appRestartLst.remove(moduleName);
			monitor.worked(70);
		}
		catch (Exception e) {
			// On failure the restart mark, the previous state and the listener are all rolled back
			// before the CoreException is thrown.
			appRestartLst.remove(moduleName);
			if (lastState != null) {
				applicationStates.put(moduleName, lastState);
			}
			getWebSphereJmxAgent().removeEarListener(moduleName, earListener);
			throw new CoreException(
			new Status(IStatus.ERROR,
			"com.ibm.ws.ast.st.v61.core", 0,
			"Failed to start the application: " + moduleName, e));
		}
	
		if (monitor.isCanceled()) {
			Logger.println(2, this, "startModule()", "User cancelled start module.");
		}
		else {
			// The state read afterwards is only logged; a module not yet started does not make
			// startModule fail.
			int latestModuleState = getModuleState(curModule);
			if (latestModuleState == IServer.STATE_STARTED) {
				Logger.println(2, this, "startModule()", "Module started successfully.");
			}
			else {
				Logger.println(2, this, "startModule()", "Module started failed.");
			}
		}
		monitor.worked(10);
		monitor.done();
		Logger.println(2, this, "startModule()", "Exiting startModule()");
	}

	/**
	 * Start the server state monitor thread if it is not started.
	 */
	protected void startServerStateMonitor()
	{
		// Start the server state monitor if there is no existing one. Here it assumes that once the
		// serverStateMonitor is
		// created on server startup, it will automatically stop on server shutdown. Hence here it
		// assumes that if
		// serverStateMonitor is not null, then it is valid to use.
		if (serverStateMonitor != null && serverStateMonitor.isAlive()) {
			// If the preference has changed (interval), then update the monitor with the new setting.
			if (serverStateMonitor.getServerStateMonitorInterval() != getWASServer().getUpdateServerStateInterval()) {
				serverStateMonitor.setServerStateMonitorInterval(getWASServer().getUpdateServerStateInterval());
			}
		}
		else {
			// A dead or missing monitor is replaced by a new thread, so calling this after the
			// thread ended starts polling anew.
			serverStateMonitor =
				new ServerStateMonitor(this, getWASServer().getUpdateServerStateInterval());
			serverStateMonitor.start();
		}
	}
	
	/**
	 * Asks the agent to stop the server unless it is already stopped or stopping; force is not
	 * read. Errors are logged, and the state stays STATE_STOPPING here; the state monitor finishes
	 * the stop once the connection is lost.
	 */
	public void stop(boolean force)
	{
		int curState = getServer().getServerState();

		if (curState != IServer.STATE_STOPPED && curState != IServer.STATE_STOPPING)
		{
			setServerState(IServer.STATE_STOPPING);
			try
			{
				// Clearing isRestarting makes the monitor treat the coming disconnect as a plain
				// stop, with its longer wait.
				isRestarting = false;
				getWebSphereJmxAgent().stopServer();
			}
			catch (Exception e)
			{
				Logger.println(2, this, "stop()", "Error occurred when detaching from the server.", e);
			}
	
		}
	}


	/**
	 * Stops one EAR after first pushing any pending file changes to the server as a WRD delta.
	 * Publish problems are only logged; then the EAR is stopped over JMX, its recorded state set
	 * to STATE_STOPPED, and appRestartLst is used the same way as in startModule.
	 */
	public void stopModule(IModule[] module, IProgressMonitor monitor)
	throws CoreException
	{
		if (module == null || module.length != 1) {
			Logger.println(2, this, "stopModule()",
			"Cannot stop the module since it is not an EAR module=" + module);
			return;
		}
	
		if (null == monitor) {
			monitor = new NullProgressMonitor();
		}
	
		IModule curModule = module[0];
	
		monitor.beginTask(
		WebSphereServerCommonCorePlugin.getResourceStr("L-StoppingApplication",
		curModule.getName()), 100);
	
		IVirtualComponent curModuleComp = getVirtualComponent(curModule);
		monitor.worked(10);
		if (monitor.isCanceled()) {
			Logger.println(2, this, "stopModule()", "Stop module cancelled by user.");
			return;
		}
	
		AbstractWASServer wasServer = getWASServer();
	
		if (curModuleComp == null
				|| !J2EEUtil.isEnterpriseApplication(curModule)
				|| !wasServer.isContainApp(curModule.getName())) {
			Logger.println(2, this, "stopModule()",
			"Cannot restart module because no EAR application with the given name is found on the server.");
			throw new CoreException(new Status(
			Status.ERROR,
			"com.ibm.ws.ast.st.v61.core",
			0,
			"Cannot restart module because no EAR application with the given name is found on the server.",
			null));
		}
	
		Logger.println(2, this, "stopModule()",
		"Getting the publish delta for changes...");
		// The delta is read for the one-element path of the EAR only.
		IModuleResourceDelta[] deltaArray = getPublishedResourceDelta(module);
		monitor.worked(10);
		if (monitor.isCanceled()) {
			Logger.println(2, this, "stopModule()", "Stop module cancelled by user.");
			return;
		}
	
		// With no pending changes no WRD connection is made and nothing is published.
		if (deltaArray.length > 0) {
			WrdApplicationDelta wrdDelta = new WrdApplicationDelta(module[0], deltaArray);
			WASPublisher publisher = WASPublisherFactory.getPublisher();
			Logger.println(2, this, "stopModule()", "Ensure WRD JMX connection.");
			// The WRD connection for this server id is created here if missing, before
			// publishDelta uses that id.
			ensureWrdJmxConnection();
		
			monitor.worked(10);
		
			Logger.println(2, this, "stopModule()", "Publishing delta.");
			IStatus publishStatus = null;
			try {
				// Any throwable from the publisher is logged and leaves publishStatus null, which
				// is then logged like a non-OK result.
				publishStatus = publisher.publishDelta(getWrdServerId(), curModuleComp, wrdDelta, monitor);
			}
			catch (Throwable exc) {
				Logger.println(0, this, "stopModule()",
				"Failed to publish delta to the server.", exc);
			}
		
			monitor.worked(30);
			if (monitor.isCanceled()) {
				Logger.println(2, this, "stopModule()", "Stop server cancelled by user.");
				return;
			}
		
			if (publishStatus == null || publishStatus.getSeverity() != IStatus.OK) {
				Logger.println(2, this, "stopModule()",
				"Problem when publishing delta: severity="
				+ (publishStatus == null ? null : String.valueOf(publishStatus.getSeverity())) + ", message="
				+ (publishStatus == null ? null : publishStatus.getMessage()));
			}
		}
		else {
			Logger.println(2, this, "stopModule()",
			"No resource delta, so no publish is required.");
		}
	
		if (monitor.isCanceled()) {
			Logger.println(2, this, "stopModule()", "Stop server cancelled by user.");
			return;
		}
	
		String moduleName = curModule.getName();
		if (!appRestartLst.contains(moduleName)) {
			appRestartLst.add(moduleName);
		}
		monitor.worked(10);
		if (monitor.isCanceled()) {
			Logger.println(2, this, "stopModule()", "Stop module cancelled by user.");
			return;
		}
	
		Logger.println(2, this, "stopModule()", "Restarting the application: "
		+ module[0].getName());
		Integer lastState = null;
		try {
			// After a successful stop STATE_STOPPED is recorded, so a later unknown or stopped
			// reading in getModuleState is returned as such instead of becoming STATE_STARTING.
			lastState = (Integer) applicationStates.remove(moduleName);
			getWebSphereJmxAgent().stopApplication(moduleName);
			appRestartLst.remove(moduleName);
			applicationStates.put(moduleName, new Integer(IServer.STATE_STOPPED));
			monitor.worked(30);
		}
		catch (Exception e) {
			// On failure the restart mark is cleared and the earlier state restored before
			// throwing.
			appRestartLst.remove(moduleName);
			if (lastState != null) {
				applicationStates.put(moduleName, lastState);
			}
			throw new CoreException(
			new Status(IStatus.ERROR,
			"com.ibm.ws.ast.st.v61.core", 0,
			"Failed to stop the application: " + moduleName, e));
		}
	
		if (monitor.isCanceled()) {
			Logger.println(2, this, "stopModule()", "User cancelled stop module.");
		}
		else {
			// The result only decides which message is logged; stopping counts as success.
			if (getModuleState(curModule) == IServer.STATE_STOPPED ||
					getModuleState(curModule) == IServer.STATE_STOPPING) {
				Logger.println(2, this, "stopModule()", "Module stopped successfully.");
			}
			else {
				Logger.println(2, this, "stopModule()", "Module stopped failed.");
			}
		}
		monitor.worked(10);
		monitor.done();
		Logger.println(2, this, "stopModule()", "Exiting stopModule()");
	}


	/**
	 * Stop the server state monitor thread if it is not stopped.
	 */
	protected void stopServerStateMonitor()
	{
		// Stop the server state monitor if it is running.
		if (serverStateMonitor != null && serverStateMonitor.isAlive()) {
			// stopMonitor ends the loop and interrupts any sleep; the reference is cleared in any
			// case so startServerStateMonitor creates a new thread next time.
			serverStateMonitor.stopMonitor();
		}

		serverStateMonitor = null;
	}
	
	/**
	 * Daemon thread that polls the JMX agent and moves the workbench server's state and mode to
	 * match the live server: it runs a matching launch when it finds the server started, and runs
	 * the stop clean-up when the connection is lost.
	 */
	protected static class ServerStateMonitor extends Thread
	{
		final WASServerBehaviour owner;
	
		/**
		 * Loop flag; cleared by stopMonitor.
		 */
		private transient boolean isContinueMonitor;
	
		/**
		 * Milliseconds to sleep between normal polls; may be changed while the thread runs.
		 */
		private transient int serverStateMonitorInterval;
	
		protected ServerStateMonitor(WASServerBehaviour owner,
		int serverStateMonitorInterval)
		{
			super("WAS Server state monitor");
			
			this.owner = owner;
			isContinueMonitor = true;
			this.serverStateMonitorInterval = serverStateMonitorInterval;
			// As a daemon the thread does not keep the JVM alive; priority 4 is one below
			// Thread.NORM_PRIORITY.
			setDaemon(true);
			setPriority(4);
		}
	
		protected int getServerStateMonitorInterval()
		{
			return serverStateMonitorInterval;
		}
	
		public void run()
		{
			IServer server = owner.getServer();
		
			Logger.println(
			2,
			this,
			"run()",
			"Start monitoring the server state for server: " + server.getName());
		
			// Each pass reconnects if needed, compares live and workbench states, then sleeps;
			// exceptions, including the InterruptedException from stopMonitor, are swallowed and
			// the loop condition is checked again.
			while (isContinueMonitor) {
				try {
					// Make sure that an active client is connected to the server.
					if (!owner.getCanJmxAgentConnectToServer()) {
						// A lost connection is replaced by a new agent.
						owner.reconnectJmxAgent();
					
						// Wait for connection to the server before querying the
						// server's state - if attempting to connect in another thread.
						int waitTime = 500;
						// Waits while the new agent is still connecting, sleeping 500 ms per poll
						// for at most 500 polls, about 250 seconds.
						while (owner.getWebSphereJmxAgent().isConnecting()
								&& waitTime > 0) {
							try {
								waitTime--;
								Thread.sleep(500);
							}
							catch (Exception ignoreAnyException) {
							}
						}
					
						// After a timeout the pass goes on with whatever connection state the
						// agent has.
						if (waitTime <= 0) {
							// Connection timed out - but allow processing to continue based on
							// last JMX agent connection state.
							Logger.println(2, this, "run()", "Connection timeout.");
						}
					}
				
					// only query server states if this agent is connected to the server you're talking to.
					// That is the server version matches the server version of the AST client.
					if (owner.getCanJmxAgentConnectToServer()
							&& (owner.getWebSphereJmxAgent().isServerVersionMatch()
									&& owner.getWebSphereJmxAgent().getServerJmxObject().isServerStarted())) {
					
						Logger.println(3, this, "run()",
						"Detected server state is started.");
 
						// The debug and profile settings of the live server decide which mode the
						// workbench is moved to.
						WASConfigModel configModel = new WASConfigModel(owner
								.getWebSphereJmxAgent().getConfigService(),
						owner.getWebSphereJmxAgent().getSession());
					
						int serverState = server.getServerState();
						// Only a workbench state of stopped, unknown or starting is corrected; a
						// server already shown as started is left alone.
						if (serverState == IServer.STATE_STOPPED
								|| serverState == IServer.STATE_UNKNOWN
								|| serverState == IServer.STATE_STARTING) {
							// The server is running but the server state in WTP is not yet started, so
							// launch the server in the mode matching its configuration.
							Logger.println(2, this, "run()",
							"Server is started detected.");
							if ((configModel.isDebugServiceDebugModeOn() || configModel
									.isJvmDebugModeOn())) {
								// If the workbench already shows debug mode nothing is changed in
								// this branch, even while the state is not started.
								if (!ILaunchManager.DEBUG_MODE.equals(server.getMode())) {
								
									// A debug launch is run only when no debugger is attached; the
									// state and mode are set either way.
									if (!owner.isDebugAttached()) {
										WASLaunchConfigurationDelegate.launchIt(server,
												ILaunchManager.DEBUG_MODE);
										Logger.println(2, this, "run()",
										"Setting server state to SERVER_STARTED_DEBUG.");
									}
								
									owner.setInternalServerState(IServer.STATE_STARTED);
									owner.setInternalMode(ILaunchManager.DEBUG_MODE);
								}
							}
							else if (configModel.isJvmProfileModeOn()) {
								// For profile and run, state and mode are set before the launch is
								// run, unlike the debug branch.
								Logger.println(2, this, "run()",
								"Setting server state to SERVER_STARTED_PROFILE.");
								owner.setInternalServerState(IServer.STATE_STARTED);
								owner.setInternalMode(ILaunchManager.PROFILE_MODE);
								WASLaunchConfigurationDelegate.launchIt(server,
										ILaunchManager.PROFILE_MODE);
							}
							else {
								Logger.println(2, this, "run()",
								"Setting server state to SERVER_STARTED.");
								owner.setInternalServerState(IServer.STATE_STARTED);
								owner.setInternalMode(ILaunchManager.RUN_MODE);
								WASLaunchConfigurationDelegate.launchIt(server,
										ILaunchManager.RUN_MODE);
							}
						
						}
					}
					else {
						// The server connection has been lost, typically because the server
						// was shut down. Clean up the JMX connection and update the state,
						// unless the server is still stopping with a live connection.
						if (!J2EEUtil.isServerStopping(server) || !owner.getWebSphereJmxAgent().isConnectionAlive()) {
							// If the system is already stopped, no changes are needed.
							if (J2EEUtil.isServerStarted(server) || server.getServerState() == IServer.STATE_STOPPING ||
									server.getServerState() == IServer.STATE_UNKNOWN) {
								// The clean-up runs when the workbench state is started, stopping
								// or unknown and the server is not still stopping over a live
								// connection.
								Logger.println(
								2,
								this,
								"run()",
								"Server is stopped detected. Disconnecting WebSphere JMX Agent.");
							
								owner.disconnectWebSphereJmxAgent();
							
								// Before cleaning up it waits 5 seconds, unless the state is
								// unknown or a restart is in progress.
								if (server.getServerState() != IServer.STATE_UNKNOWN
										&& !owner.isRestarting()) {
									Thread.sleep(5000);
								}
							
								// A debug target that allows it is disconnected and dropped, so a
								// later start creates a new one.
								if (owner.debugTarget != null && owner.debugTarget.canDisconnect()) {
									owner.debugTarget.disconnect();
									owner.debugTarget =  null;
								}
							
								// The restart flag is captured before stopServerImpl runs and
								// decides the 6-second wait after it.
								boolean isRestarting = owner.isRestarting();
							
								owner.stopServerImpl();
								
								if (isRestarting) {
									Thread.sleep(6000);
								}
							
								// The mode is reset to run after the stop clean-up.
								owner.setInternalMode(ILaunchManager.RUN_MODE);
							}
						}
						else {
							// Do nothing, the server is stopping, just wait for the
							// server to completely stop.
						}
					}
					// Poll spacing: 2 seconds while starting, 500 ms during a restart, otherwise
					// the configured interval.
					if (server.getServerState() == IServer.STATE_STARTING) {
						Thread.sleep(2000);
					}
					else if (owner.isRestarting()) {
						Thread.sleep(500);
					}
					else {
						Thread.sleep(serverStateMonitorInterval);
					}
				}
				catch (Exception e) {
				// ignore and continue monitoring. If there is an exception, it
				// might be caused by JMX problems.
				}
			}
		
			Logger.println(
			2,
			this,
			"run()",
			"Stop monitoring the server state for server: " + server.getName());
		}
	
		protected void setServerStateMonitorInterval(int serverStateMonitorInterval)
		{
			this.serverStateMonitorInterval = serverStateMonitorInterval;
		}
	
		protected void stopMonitor()
		{
			isContinueMonitor = false;
			// The interrupt cuts short a sleep in run; the resulting exception is caught there and
			// the cleared flag ends the loop.
			interrupt();
		}
	}

	/**
	 * Brings the UTC install state in line with the server settings and turns the outcome into a
	 * status: a null result becomes CANCEL if the monitor was cancelled and OK otherwise, and any
	 * exception becomes ERROR. The monitor is marked done only for an OK result.
	 */
	public IStatus synchronousPublishUTC(IProgressMonitor monitor)
	{
		IStatus publishStatus = null;
	
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
	
		monitor.beginTask(WebSphereCorePlugin.getResourceStr("L-ProgressPublishTestClient"), 60);
	
		try {
			// Ensure the UTC publish state matches the server settings.
			AbstractWASServer starter = getWASServer();
			String hostName = starter.getServerAdminHostName();
		
			// Passes true so the UTC is also removed when it is not enabled.
			publishStatus = syncUpUTCPublishState(true,
			getWrdServerId(),
			hostName,
			starter.getServerAdminPortNum(), monitor);
		
			if (publishStatus != null) {
				Logger.println(2, this, "synchronousPublishUTC()",
				"Publish result received: severity="
				+ publishStatus.getSeverity()
				+ " , message="
				+ publishStatus.getMessage(),
				publishStatus.getException());
			}
		
			// A null result without cancellation is reported as OK.
			if (publishStatus == null) {
				if (monitor.isCanceled()) {
					Logger.println(2, this, "synchronousPublishUTC()",
					"User cancelled publish action.");
				
					publishStatus =
						new Status(IStatus.CANCEL,
								"com.ibm.ws.ast.st.v61.core",
						0,
						WebSphereCorePlugin.getResourceStr("L-LaunchUTCAction"),
						null);
				}
				else {
					publishStatus =
						new Status(IStatus.OK,
								"com.ibm.ws.ast.st.v61.core",
						0,
						WebSphereCorePlugin.getResourceStr("L-LaunchUTCAction"),
						null);
				}
			}
		}
		catch (Exception exc) {
			// Do not launch UTC if the UTC cannot be published; however, fail gracefully.
			Logger.println(1, this, "synchronousPublishUTC()",
			"The UTC will not be launched since the UTC publish is not successful.");
		
			// Exceptions become an ERROR status instead of being thrown to the caller.
			publishStatus =
				new Status(IStatus.ERROR,
						"com.ibm.ws.ast.st.v61.core",
				0,
				WebSphereCorePlugin.getResourceStr("L-GeneralUTCInvalidInput"),
				exc);
		}
	
		if (publishStatus == null) {
			Logger.println(2, this, "synchronousPublishUTC()",
			"There is no publish result so assume the result is ok.", null);
			publishStatus =
				new Status(IStatus.OK,
						"com.ibm.ws.ast.st.v61.core",
				0,
				"There is no publish result so assume the result is ok.",
				null);
		}
	
		// For any other severity the monitor is left open for the caller.
		if (publishStatus.getSeverity() == IStatus.OK) {
			monitor.done();
		}
	
		return publishStatus;
	}

	/**
	 * Installs or removes the IBMUTC application to match the server's UTC setting, but only when
	 * the id, host and a positive port are given and the original server exists and is started;
	 * otherwise it returns OK with "Publish is not needed.". Install problems give WARNING
	 * statuses and a null result becomes OK.
	 */
	public IStatus syncUpUTCPublishState(boolean removeIfUTCShouldNotBePublished,
	String curWRDServerId, String curHost, int curPort, IProgressMonitor monitor)
	{
		// The original server, not a working copy, supplies the UTC setting and the started check.
		IServer curServer = getWASServer().getOriginalServer();
		AbstractWASServer starter = (AbstractWASServer) (curServer == null ? null : curServer.loadAdapter(AbstractWASServer.class, null));
	
		IStatus publishStatus = null;
		// Ensure we have jmx connection to server, so can publish, as required!
		if (curWRDServerId != null && curHost != null && curPort > 0 && curServer != null
				&& starter != null && J2EEUtil.isServerStarted(curServer)) {
		
			boolean isUTCAppInstalled = isUTCPublished();
		
			if (starter.isUTCEnabled()) {
				// Installation is skipped when the UTC is already installed or the original
				// behaviour reports it is already publishing the UTC, leaving the status null and
				// thus OK.
				AbstractWASServerBehaviour utcDelegate = getOriginalServerBehaviourDelegate();
			
				// Check if we're currently publishing the UTC, if so ignore.
				if (!isUTCAppInstalled
						&& utcDelegate != null && !utcDelegate.isPublishingUTC()) {
					// The UTC plugin and its IBMUTC.ear file must both exist; otherwise a WARNING
					// status is returned.
					if (WebSphereCorePlugin.getIsUTCPluginAvailable()) {
						// Install the app.
						IPath ibmUTCPath =
							WebSphereCorePlugin.getUTCPluginLocation().append("IBMUTC.ear");
					
						File ibmUTCfile = new File(ibmUTCPath.toString());
						if (ibmUTCfile.exists() && !ibmUTCfile.isDirectory()) {
							try {
								ensureWrdJmxConnection();
							
								WASPublisher publisher = WASPublisherFactory.getPublisher();
								if (monitor == null) {
									monitor = new NullProgressMonitor();
								}
								// The publishing flag is set for the duration of addArchive and
								// cleared in finally, so a call that checks isPublishingUTC on
								// this behaviour meanwhile skips the install.
								setIsPublishingUTC(true);
								publishStatus = publisher.addArchive(curWRDServerId,
								ibmUTCPath.toString(),
								true, monitor);
							}
							catch (Exception e) {
								Logger.println(1, this, "syncUpUTCPublishState()",
								"Cannot install the UTC.", e);
							
								publishStatus =
									new Status(IStatus.WARNING,
											"com.ibm.ws.ast.st.common.core",
									0, "Cannot install the UTC.", e);
							}
							finally {
								setIsPublishingUTC(false);
							}
						}
						else {
							Logger.println(1, this, "syncUpUTCPublishState()",
							"Cannot publish the UTC is the UTC EAR file is not available.");
						
							publishStatus =
								new Status(IStatus.WARNING,
								"com.ibm.ws.ast.st.common.core",
								0, "Cannot publish the UTC is the UTC EAR file is not available.", null);
						}
					}
					else {
						Logger.println(1, this, "syncUpUTCPublishState()",
						"Cannot publish the UTC is the UTC plugin is not available.");
					
						publishStatus =
							new Status(IStatus.WARNING,
							"com.ibm.ws.ast.st.common.core",
							0, "Cannot publish the UTC is the UTC plugin is not available.", null);
					}
				}
			}
			else
			// If UTC is not enabled, uninstall the UTC.
			{
				// With the UTC disabled it is deleted only if installed and the caller asked for
				// removal.
				if (isUTCAppInstalled && removeIfUTCShouldNotBePublished) {
					ensureWrdJmxConnection();
				
					WASPublisher publisher = WASPublisherFactory.getPublisher();
					if (monitor == null) {
						monitor = new NullProgressMonitor();
					}
					Logger.println(2, this, "syncUpUTCPublishState()",
					"Deleting the UTC app.");
					publishStatus =
						publisher.deleteApplication(
						curWRDServerId, "IBMUTC", monitor);
				}
			}
		
			// A null result means no install or delete ran; it is reported as OK.
			if (publishStatus == null) {
				Logger.println(2, this, "syncUpUTCPublishState()",
				"There is no publish result so assume the result is ok.", null);
				publishStatus =
					new Status(IStatus.OK,
							"com.ibm.ws.ast.st.common.core",
					0, "There is no publish result so assume the result is ok.", null);
			}
		}
		else {
			publishStatus =
				new Status(Status.OK,
						"com.ibm.ws.ast.st.common.core", 0, "Publish is not needed.", null);
		}
	
	
		return publishStatus;
	}


	/**
	 * Stops the server through the agent when it is connected and alive; otherwise drops the agent
	 * and marks the server stopped directly. A server already stopped is only logged.
	 */
	public void terminate()
	{
		Logger.println(
		2,
		this,
		"terminate()",
		"Terminate is called.");
	
		IServer curServer = getServer();
		if (curServer != null && curServer.getServerState() != IServer.STATE_STOPPED) {
			// Each getWebSphereJmxAgent call may create and connect an agent if none is cached.
			if (getWebSphereJmxAgent().isConnected() && getWebSphereJmxAgent().isConnectionAlive()) {
				WebSphereJMXAgent curJmxAgent = getWebSphereJmxAgent();
				if (curJmxAgent != null) {
					Logger.println(2, this, "terminate()", "Stopping the server.");
					curJmxAgent.stopServer();
				}
			}
			else {
				Logger
				.println(
				2,
				this,
				"terminate()",
				"Cannot terminate server: serverState=" + curServer);
			
				// Without a live connection the agent is dropped and the server is marked
				// STATE_STOPPED here instead of waiting for the monitor.
				disconnectWebSphereJmxAgent();
				setServerState(IServer.STATE_STOPPED);
			}
		}
		else {
			Logger
			.println(2, this, "terminate()",
			"Server already terminated: serverState=" + curServer);
		}
	}

	/**
	 * Returns the named JVM property of the server as reported by the JMX agent.
	 */
	public String getJVMProperty(String propertyName) {
		return getWebSphereJmxAgent().getServerJVMProperty(propertyName);
	}
}
