/*
 * Manages one JMX connection to a remote application server and wraps the admin-client and
 * config-service calls made over it. connect() starts an AgentThread that temporarily overrides
 * JVM system properties, builds client properties, creates the AdminClient, checks that the server
 * reports release 6.1 and, for local non-ND servers, that its profile matches, then idles until
 * isKeepConnection is cleared, at which point it restores the properties and calls cleanup(). The
 * other methods check isConnected(), which needs both agentThread and adminClient to be non-null,
 * then either query config objects through a lazily created ConfigServiceProxy and the shared
 * Session, or invoke MBean operations on applications and the server. With RMI security,
 * per-thread config proxies and index objects are kept in rmiSecurityAuthenticationThreadInfo, so
 * each calling thread runs as the subject captured on the agent thread.
 */
package com.ibm.ws.ast.st.v61.core.internal.jmx;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.application.AppManagement;
import com.ibm.websphere.management.application.AppManagementProxy;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.ws.ast.st.core.WASRuntimeLocator;
import com.ibm.ws.ast.st.core.internal.util.FileUtil;
import com.ibm.ws.ast.st.v61.core.internal.WebSphereV61CorePlugin;
import com.ibm.ws.ast.st.v61.core.internal.util.Logger;
import com.ibm.ws.management.application.client.ListModules;
import com.ibm.wsspi.ssl.RetrieveSignersHelper;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.security.auth.Subject;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.util.SocketUtil;
import org.osgi.framework.Bundle;

/**
 * Use to connect to the server via JMX connections
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class WebSphereJMXAgent {

	// Host given to the admin client as the "host" property and, for RMI, as the CORBA bootstrap
	// host; the constructor also checks it with SocketUtil to set isLocalhost.
	String host = "localhost";

	// Admin port, sent to the admin client as the string "port" property; the constructor always
	// overwrites this default.
	private int adminPort = 8880;

	// Copied into the "type" client property; the exact value "RMI" selects the CORBA and naming
	// system-property setup, and any other value, including the "SOAP" the constructor substitutes
	// for null or empty input, selects the SOAP config URL setup.
	String serverConnectionType = "RMI";

	// Install root; the agent thread converts it to forward slashes and publishes it as
	// was.install.root without a trailing slash, and it serves as the config root when no profile
	// location is set.
	String webSphereInstallPath = "";
	
	// Profile location, normalised to forward slashes by the constructor; when set, it replaces
	// the install path as the config root, and for local non-ND servers it must match, ignoring
	// case, the profile the running server reports.
	String webSphereProfileLocation;
	
	// Drives the "securityEnabled" client property, whether signers are auto-accepted, and,
	// together with the RMI type, the per-thread login handling reported by isRmiSecurity().
	boolean isEnableSecurity = false;

	// Credentials stored by setSecuritySettings; they become client properties only when
	// non-empty, and for non-secure RMI they are overwritten with empty strings.
	private String securityServerUserId;

	private String securityServerPasswd;

	// Store passwords copied into the javax.net.ssl client properties whenever they are non-null.
	private String sslTrustFilePasswd;
	private String sslKeyFilePasswd;

	// Only used when security is enabled and stubPath is non-null; the agent thread then asks
	// RetrieveSignersHelper to accept the server's signer and store it in the trust store before
	// creating the client.
	boolean isAutoAcceptSigner = true;
	
	// An ND server skips the profile-location check that run() otherwise applies to local servers.
	boolean isNDServer = false;
	
	// Decided once in the constructor from host; only local servers get their profile location
	// validated.
	transient boolean isLocalhost = false;

	// Only checked for null before signer auto-accept; prepareJmxAdminClientProperties looks up
	// the same stub location again for the store paths.
	protected IPath stubPath = WASRuntimeLocator.getRuntimeStubLocation((byte) 33);

	// Written by the agent thread and read by callers on other threads, hence volatile; it is set
	// before version validation finishes and reset to null when the agent thread ends.
	volatile AdminClient adminClient = null;
	
	/**
	 * Config service. Null if agent was not connected when it was first called.
	 */
	ConfigServiceProxy configService;
	
	// Created once by createAppManagement(); getInstalledAppNames() and getContainedModuleNames()
	// use it directly, so until it exists their calls fail inside their own try blocks and yield
	// empty results.
	private AppManagement appManagement;

	// While false, connect() marks the agent thread as a daemon so it does not keep the JVM alive;
	// only main() sets it to true.
	private boolean isStandaloneMode = false;

	/**
	 * Agent thread. Null if not connected.
	 */
	volatile AgentThread agentThread = null;

	/**
	 * Indicator if connection should be maintained. Set to false to disconnect.
	 */
	boolean isKeepConnection = true;

	/**
	 * Indicator if server version is 6.1. Set to false if no match. If the version
	 * is mismatched the connection will be force closed.
	 */
	transient boolean isServerVersionMatch = false;

	/**
	 * Indicator if there is a connection in progress. Set to true when the
	 * connection setup process is completed.
	 */
	transient volatile boolean isFinishedConnection = false;

	/**
	 * For passing session so that config change operations can be batched.
	 */
	transient Session session;

	/**
	 * Jmx info on the current server.
	 * This is created on demand to avoid unnecessary object creation
	 * and debug statement when no JMX connection is required.
	 */
	private ServerJmxObject serverJmxObject;

	/**
	 * IndexObject info on the current server.
	 */
	private ServerIndexObject serverIndexObject;


	/**
	 * Jmx info on Applications on the current server.
	 */
	private AppManagementJmxObject appManagementJmxObject;

	/**
	 * Retrieves a property of the server JVM.
	 * 
	 * @param propertyName name of the JVM property
	 * @return Property value or null if it could not be retrieved
	 */
	public String getServerJVMProperty(String propertyName) {
		// Returns null for any failure, including no matching JVM MBean or an error from the
		// remote call.
		String value = null;
		try {
			// Finds the first runtime JVM MBean through queryJmxObject and invokes its getProperty
			// operation with one String argument, the property name.
			ObjectName jvmObj = WebSphereJMXAgent.queryJmxObject(adminClient, "WebSphere:*,type=JVM,j2eeType=JVM");
			if (jvmObj == null) {
				return null;
			}
			Logger.println(2, this, "getServerJVM()", "Started: param[" + propertyName + "]");
			String methodName = "getProperty";
			String[] signature = new String[] {"java.lang.String"};
			String[] params = new String[] {propertyName};
			try {
				Logger.println(2, this, "getServerJVM()", "adminClient.Invoke");
				value = (String) adminClient.invoke(jvmObj, methodName, params, signature);
			} catch (Exception e) {
				Logger.println(0, this, "getServerJVM()", "Error in JMX JVM Mbean", e);
				// Rethrown so the outer catch also logs which property failed; the method still
				// ends by returning null.
				throw e;
			}
		} catch (Throwable t) {
			Logger.println(0, this, "getServerJVM()", "Fail to retrieve JVM property: " + propertyName, t);
		}
		return value;
	}
	
	/**
	 * Worker thread that will handle all the JMX communication.
	 */
	private static class AgentThread extends Thread {
		/**
		 * The agent whose settings this thread reads and whose connection state (adminClient, the
		 * flags, agentThread) it writes.
		 */
		final WebSphereJMXAgent agent;
		/**
		 * Run-as subject captured on this thread after a secure RMI connection is validated;
		 * ensureSecurityLoginAgain() copies it onto other threads, and it stays null for every
		 * other kind of connection.
		 */
		private Subject securitySubject;
		
		public AgentThread(WebSphereJMXAgent agent) {
			// The fixed thread name only identifies the worker in thread dumps and logs.
			super("WAS communication");
			this.agent = agent;
			securitySubject = null;
		}
		
		Subject getSecuritySubject() {
			return securitySubject;
		}
		
		/**
		 * Holds the connection for its whole lifetime: it configures the process, creates and
		 * validates the client, then waits while isKeepConnection is true; on any exit the finally
		 * block clears adminClient and agentThread and restores the saved properties and class
		 * loader, then cleanup() resets the agent.
		 */
		public void run() {
			Thread curThread = null;
			ClassLoader orgLoader = null;
			// Previous values of the system properties this thread overwrites; the finally block
			// restores each one only when it was non-null.
			String oldSoapUrl = null;
			String oldCorbaUrl = null;
			String oldWasRepositoryRoot = null;
			String oldBootstrapHost = null;
			String oldInitialFactory = null;
			
			// Hang onto old value since we will be temporarily overriding it
			String oldWasInstallRoot = null;
			String oldWsExtDirs = null;
			// System.getProperties() is the live JVM-wide table, so every change below is visible
			// to all threads in the process until it is restored.
			Properties sysProps = System.getProperties();
			boolean isRmi;
			try {
				curThread = Thread.currentThread();
				orgLoader = curThread.getContextClassLoader();
				// The context class loader is switched to this class's loader for the thread's
				// whole life, so classes the client library loads through the context loader
				// resolve from here; it is reverted in finally.
				curThread.setContextClassLoader(getClass().getClassLoader());

				// Check if need to set the soap url for the admin client.
				isRmi = "RMI".equals(agent.serverConnectionType);
				
				// Get old values and set new values to prevent interference with WAS runtime
				oldWasInstallRoot = sysProps.getProperty("was.install.root");
				// Only the properties of the chosen protocol are saved, matching the ones set
				// further down.
				if (isRmi) {
					oldCorbaUrl = sysProps.getProperty("com.ibm.CORBA.ConfigURL");
					oldWasRepositoryRoot = sysProps.getProperty("was.repository.root");
					oldBootstrapHost = sysProps.getProperty("com.ibm.CORBA.BootstrapHost");
					oldInitialFactory = sysProps.getProperty("java.naming.factory.initial");
				} else {
					oldSoapUrl = sysProps.getProperty("com.ibm.SOAP.ConfigURL");
				}
				// ws.ext.dirs is saved even though this thread never sets it; the finally block
				// restores it or, if it was absent before, removes it, so any value added during
				// the connection is discarded.
				oldWsExtDirs = sysProps.getProperty("ws.ext.dirs");

				String runtimePath = agent.webSphereInstallPath;
				if (runtimePath != null) {
					// For example, an install path of "C:\opt\server" becomes "C:/opt/server/",
					// and was.install.root is then set to "C:/opt/server".
					runtimePath = runtimePath.replace('\\', '/');
					if (!runtimePath.endsWith("/")) {
						runtimePath += "/";
					}
					
					// Set the install path for the JMX client
					sysProps.setProperty("was.install.root", runtimePath.substring(0, runtimePath.length() - 1));
				}
				Logger.println(2, this, "run()", "Set was.install.root to: " + sysProps.getProperty("was.install.root"));

				// When a profile location exists, it plus "/" becomes the config root; otherwise
				// the normalised install path, which already ends in "/", is used.
				String profileLocation = FileUtil.ensureEndingPathSeparator(agent.webSphereProfileLocation, false);
				String configPath = runtimePath;
				if (profileLocation != null) {
					configPath = profileLocation + "/";
				} else {
					configPath = runtimePath;
				}
				if (isRmi) {
					// Set the config path
					if (configPath != null) {
						// For example, a config root of "/opt/profiles/p1/" gives
						// was.repository.root "file:/opt/profiles/p1/config".
						sysProps.setProperty("was.repository.root", "file:" + configPath + "config");
					}
					Logger.println(2, this, "run()", "Set was.repository.root to: " + sysProps.getProperty("was.repository.root"));
			
					sysProps.setProperty("com.ibm.CORBA.BootstrapHost", agent.host);
					Logger.println(2, this, "run()", "Set com.ibm.CORBA.BootstrapHost to: " + sysProps.getProperty("com.ibm.CORBA.BootstrapHost"));

					sysProps.setProperty("java.naming.factory.initial", "com.ibm.websphere.naming.WsnInitialContextFactory");
					Logger.println(2, this, "run()", "Set java.naming.factory.initial to: " + sysProps.getProperty("java.naming.factory.initial"));
					
					// loginSource and the CSI lookup property set next are not among the saved
					// values, so the finally block leaves both of them set after the thread ends.
					sysProps.setProperty("com.ibm.CORBA.loginSource", "none");
					Logger.println(2, this, "run()", "Set com.ibm.CORBA.loginSource to: " + sysProps.getProperty("com.ibm.CORBA.loginSource"));
					
					System.setProperty("com.ibm.CSI.isRealmHostSubjectLookupEnabled", "true");
				} else {
					// For SOAP, the client reads soap.client.props from the properties directory
					// of the config root, for example
					// "file:/opt/profiles/p1/properties/soap.client.props".
					sysProps.setProperty("com.ibm.SOAP.ConfigURL", "file:" + configPath + "properties/soap.client.props");
					Logger.println(2, this, "run()", "Set SOAP config URL to: " + sysProps.getProperty("com.ibm.SOAP.ConfigURL"));
				}
				
				// The returned properties are what AdminClientFactory receives below, so
				// everything chosen for the connection ends up in this table.
				Properties jmxProps = agent.prepareJmxAdminClientProperties(configPath);
				if (Logger.isLog()) {
					// Walks the keys and the values side by side; the value iterator is advanced
					// even for masked entries so the two stay paired, and any key equal to
					// "password" or ending in "Password" is logged only as set.
					Enumeration propsEnum = jmxProps.keys();
					Iterator jmxValuesItem = jmxProps.values().iterator();
					Logger.println(2, this, "run()", "JMX properties are:");
					while (propsEnum.hasMoreElements()) {
						String key = (String) (propsEnum.nextElement());
						if ("password".equals(key) || key.endsWith("Password")) {
							jmxValuesItem.next();
							Logger.println(2, this, "run()", "Password is set.");
						} else {
							Logger.println(2, this, "run()", key + "=" + jmxValuesItem.next());
						}
					}
				}
				// Signer auto-accept runs only when security is on, auto-accept is on and stubPath
				// is non-null.
				if (agent.isEnableSecurity) {
					if (agent.isAutoAcceptSigner) {
						if (agent.stubPath != null) {
							RetrieveSignersHelper.getInstance().autoAcceptSignerAndStoreInTrustStore();
							Logger.println(2, this, "run()", "Auto Accept Signer is turned on");
						}
					}
				}

				// Create admin client
				agent.isFinishedConnection = false;
				// A null client means no connection was made: clearing isKeepConnection makes the
				// wait loop below finish at once, so the thread goes straight to its cleanup.
				agent.adminClient = AdminClientFactory.createAdminClient(jmxProps);
				Logger.println(3, this, "run()", "Admin client is: " + agent.adminClient);			
				if (agent.adminClient == null) {
					Logger.println(2, this, "run()", "Cannot connect to remote server.");
					agent.isKeepConnection = false;

				} else {
					// Both checks start as failed; if serverJmxObject is null or reports the
					// server as not started, neither check can pass and the connection is
					// rejected.
					agent.isServerVersionMatch = false;
					boolean isVersionMatch = false;
					boolean isPassedValidation = false;

					ServerJmxObject serverJmxObject = agent.getServerJmxObject();
					if (serverJmxObject != null && serverJmxObject.isServerStarted()) {
						// Check if server is version 6.1
						String releaseVersion = serverJmxObject.getReleaseVersion(serverJmxObject.getServerName());
						if (releaseVersion != null && releaseVersion.startsWith("6.1")) {
							isVersionMatch = true;
						}

						// Validate the profile matches for local non-ND servers
						if (agent.isLocalhost && !agent.isNDServer && agent.webSphereProfileLocation != null && agent.webSphereProfileLocation.length() > 0) {
							// Local, non-ND servers with a configured profile pass only when the
							// server reports a profile location; a null location leaves validation
							// failed, while all other servers pass automatically.
							String curProfileLocation = serverJmxObject.getActiveProfileLocation();
							if (curProfileLocation != null) {
								curProfileLocation = curProfileLocation.replace('\\', '/');
								curProfileLocation = FileUtil.ensureEndingPathSeparator(curProfileLocation, false);
								String configuredRoot = agent.webSphereProfileLocation.replace('\\', '/');
								configuredRoot = FileUtil.ensureEndingPathSeparator(configuredRoot, false);
								// Both paths use forward slashes and are lower-cased before
								// comparing, so "C:/Profiles/P1" and "c:/profiles/p1" are treated
								// as the same profile.
								if (curProfileLocation.toLowerCase().equals(configuredRoot.toLowerCase())) {
									isPassedValidation = true;
								} else {
									Logger.println(3, this, "run()", "Profile location mismatch: webSphereProfileLocation=" + agent.webSphereProfileLocation + ", curProfileLocation=" + curProfileLocation);
								}
							}
						} else {
							isPassedValidation = true;
						}
					}

					// A failed check clears isKeepConnection and throws ConnectException, which is
					// caught below, so the thread skips waiting and goes to its cleanup.
					if (!isVersionMatch) {
						agent.isKeepConnection = false;
						Logger.println(2, this, "run()", "Server release version mismatch, a v6.1 server is expected.");
						throw new ConnectException();
					}

					if (!isPassedValidation) {
						agent.isKeepConnection = false;
						Logger.println(2, this, "run()", "Server profile mismatch.");
						throw new ConnectException();
					}
					
					// isServerVersionMatch becomes true only after both checks pass.
					agent.isServerVersionMatch = true;
					agent.isFinishedConnection = true;
					
					// For rmi security, retrieve the security subject from the current thread and 
					// set it in other threads to ensure a proper authenticated subject is available
					if (agent.isRmiSecurity()) {
						// The subject is taken here because the admin client logged in on this
						// thread; other threads borrow it later.
						securitySubject = WSSubject.getRunAsSubject();
					}
				}
				
				// Also reached when no client was created, so connect()'s polling loop stops
				// waiting in both cases.
				agent.isFinishedConnection = true;
				// wait needs this thread's monitor; nothing here calls notify, so the flag is
				// checked again at least once a second and closing takes up to a second after
				// cleanup() clears it.
				synchronized (this) {
					while (agent.isKeepConnection) {
						wait(1000);
					}
				}
				Logger.println(2, this, "run()", "Closing connection...");
			} catch (ConnectException ce) {
				// Validation failures arrive here, after the reason has already been logged above.
				Logger.println(3, this, "run()", "ConnectException in JMX: " + ce, ce);
				
			} catch (Throwable t) {
				Logger.println(2, this, "run()", "Error in JMX: " + t);
				Logger.println(3, this, "run()", "Error in JMX: " + t, t);
			} finally {
				// adminClient and agentThread are cleared first, so isConnected() turns false
				// before the properties are restored.
				agent.agentThread = null;
				agent.adminClient = null;
				// Properties are restored only when the class-loader swap happened, that is when
				// both curThread and orgLoader are non-null; if the original context loader was
				// null, none of the saved values are put back.
				if (curThread != null && orgLoader != null) {
					try {
						curThread.setContextClassLoader(orgLoader);
					} catch (Exception e) {
						Logger.println(2, this, "run()", "Could not revert classloader: " + e);
					}
					if (oldSoapUrl != null) {
						sysProps.setProperty("com.ibm.SOAP.ConfigURL", oldSoapUrl);
					}
					if (oldWasInstallRoot != null) {
						sysProps.setProperty("was.install.root", oldWasInstallRoot);
					}

					if (oldCorbaUrl != null) {
						sysProps.setProperty("com.ibm.CORBA.ConfigURL", oldCorbaUrl);
					}
					if (oldWasRepositoryRoot != null) {
						sysProps.setProperty("was.repository.root", oldWasRepositoryRoot);
					}
					if (oldBootstrapHost != null) {
						sysProps.setProperty("com.ibm.CORBA.BootstrapHost", oldBootstrapHost);
					}
					if (oldInitialFactory != null) {
						sysProps.setProperty("java.naming.factory.initial", oldInitialFactory);
					}
					
					// Unlike the other saved properties, an absent ws.ext.dirs is removed rather
					// than left at whatever value it now has.
					if (oldWsExtDirs != null) {
						sysProps.setProperty("ws.ext.dirs", oldWsExtDirs);
					} else {
						sysProps.remove("ws.ext.dirs");
					}
				}
			}
			// cleanup() resets the agent's flags and caches, and isFinishedConnection is then set
			// to true again so isConnecting() reports false after the thread ends.
			agent.cleanup();
			agent.isFinishedConnection = true;
			agent.adminClient = null;
			agent.agentThread = null;
		}
	}

	/**
	 * Constructor.
	 * Connect by calling connect() after creating the agent.
	 */
	public WebSphereJMXAgent(String host, String serverConnectionType, int adminPort, String webSphereInstallPath, String webSphereProfileLocation, boolean isNDServer) {
		this.host = host;
		this.serverConnectionType = serverConnectionType;
		// Null or empty connection types fall back to "SOAP", so every constructed agent has a
		// non-empty type.
		if (this.serverConnectionType == null || this.serverConnectionType.length() == 0) {
			this.serverConnectionType = "SOAP";
		}
		this.adminPort = adminPort;
		this.webSphereInstallPath = webSphereInstallPath;
		this.webSphereProfileLocation = webSphereProfileLocation;
		// The profile location is normalised here once, so the comparison in run() sees forward
		// slashes on the configured side as well.
		if (this.webSphereProfileLocation != null) {
			this.webSphereProfileLocation = this.webSphereProfileLocation.replace('\\', '/');
			this.webSphereProfileLocation = FileUtil.ensureEndingPathSeparator(this.webSphereProfileLocation, false);
		}
		// Locality is fixed at construction; changing host later does not update it.
		isLocalhost = SocketUtil.isLocalhost(this.host);
		this.isNDServer = isNDServer;
	}

	// Diagnostic walk over the config: logs the first and second aliases of the admin and default
	// virtual hosts and the state of "server1"; it does nothing when not connected.
	public void accessConfig() {
		Logger.println(2, this, "accessConfig()", "Accessing config...");
		if (!isConnected()) {
			Logger.println(2, this, "accessConfig()", "Cannot access the config since the JMX agent is not connected.");
			return;
		}

		// Uses the agent thread object as its lock, the same monitor getConfigService() takes when
		// creating a proxy; run() holds it only inside wait, which releases it.
		synchronized (agentThread) {
			try {
				boolean isAdmin = true, isApps = false;
				// Called first so the config proxy, and for secure RMI the current thread's login,
				// exist before the port lookups.
				getConfigService();

				if (isAdmin) {
					Logger.println(2, this, "accessConfig()", "Finding the admin host and port...");
					// The second argument is an alias index, not a security flag: 0 reads the
					// first alias and 1 the second, and getHttpPort only logs whether each port
					// has SSL.
					Integer nonSecureAdmin = getHttpPort("admin_host", 0);
					Logger.println(2, this, "accessConfig()", "Admin http port=" + nonSecureAdmin);

					Integer secureAdmin = getHttpPort("admin_host", 1);
					Logger.println(2, this, "accessConfig()", "Admin secure http port=" + secureAdmin);

					Logger.println(2, this, "accessConfig()", "Finding the HTTP host and port...");
					Integer nonSecureHttp = getHttpPort("default_host", 0);
					Logger.println(2, this, "accessConfig()", "HTTP port=" + nonSecureHttp);

					Integer secureHttp = getHttpPort("default_host", 1);
					Logger.println(2, this, "accessConfig()", "Secure HTTP port=" + secureHttp);
				}

				if (isApps) {
					createAppManagement();
					Vector installedApps = getInstalledAppNames();
					String curAppName;
					for (Iterator i = installedApps.iterator(); i.hasNext();) {
						curAppName = (String) i.next();
						getContainedModuleNames(curAppName);
					}
				}

				// Discover the server state
				String serverState = getServerJmxObject().getServerState("server1");
				if (serverState != null) {
					Logger.println(2, this, "accessConfig()", "The server state is: " + serverState);
				}

			} catch (Exception e) {
				Logger.println(0, this, "accessConfig()", "Error in JMX: " + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Add EAR listener
	 * @param earName name of EAR
	 * @param listener listener for ear
	 */
	public void addEarListener(String earName, NotificationListener listener) {
		// Registers the listener on the first Application MBean whose J2EEName matches earName,
		// passing the EAR name as the handback object.
		Logger.println(2, this, "addEarListener()", "Adding listener to EAR app: " + earName);

		if (earName == null || listener == null) {
			return;
		}
		ObjectName appMgr;
		try {
			appMgr = WebSphereJMXAgent.queryJmxObject(adminClient, "WebSphere:type=Application,J2EEName=" + earName + ",*");
			adminClient.addNotificationListener(appMgr, listener, null, earName);
		} catch (Exception e) {
			// Every failure, including finding no matching MBean, is logged and swallowed, so
			// callers get no signal that registration failed.
			Logger.println(1, this, "addEarListener()", "Fail to add the ear listener: " + earName, e);
		}
	}

	/**
	 * Closes the communication
	 */
	void cleanup() {
		// Clearing isKeepConnection makes run()'s wait loop exit within about a second, which ends
		// the agent thread; the cleared objects are rebuilt on demand the next time they are used.
		isKeepConnection = false;
		isFinishedConnection = false;
		isServerVersionMatch = false;
		discardSession();
		serverJmxObject = null;
		serverIndexObject =null;
		appManagementJmxObject = null;
		// Dropping every per-thread record means each thread logs in again the next time it asks
		// for a config proxy or index object.
		rmiSecurityAuthenticationThreadInfo.clear();
	}
	
	/**
	 * Discards the config service session
	 */
	private void discardSession() {
		// The session is discarded on the server only when both the proxy and the session exist;
		// failures are logged and ignored.
		if (configService != null && session != null) {
			try {
				Logger.println(2, this, "cleanup()", "Cleaning up the config service session.");
				configService.discard(session);
			} catch (Throwable t) {
				Logger.println(1, this, "cleanup()", "Cannot discard the config service session.", t);
			}
		}
		// Both fields are cleared in every case, so the next getConfigService() builds a fresh
		// proxy, while session stays null until a later successful connect().
		configService = null;
		session = null;		
	}
	
	/**
	 * Establish the connection to the server. It may request authentication
	 * information from the user.
	 * 
	 * @param wait Time in ms to wait up for the connection.
	 * @return Connection result: if the connection has been established
	 */
	public boolean connect(long wait) {
		// An existing connection is reused as it is, and the wait argument is ignored.
		if (isConnected()) {
			return true;
		}
		
		// Without an active plug-in bundle no thread is started and false is returned.
		if (WebSphereV61CorePlugin.getInstance().getBundle().getState() != Bundle.ACTIVE) {
			return false;
		}

		agentThread = new AgentThread(this);
		if (!isStandaloneMode) {
			// Daemon status lets the JVM exit while the connection is still held; standalone mode
			// keeps the thread non-daemon.
			agentThread.setDaemon(true);
		}
		// The agent thread runs one step above normal priority, that is at priority 6.
		agentThread.setPriority(Thread.NORM_PRIORITY + 1);

		// The flags are reset before start() so the polling loop below cannot see a stale
		// isFinishedConnection left by an earlier connection.
		isKeepConnection = true;
		isFinishedConnection = false;
		isServerVersionMatch = false;

		agentThread.start();

		long sleepTime = 100;
		long maxRetries = 1;

		// Spread the wait over several sleeps when it exceeds 300 ms.
		if (wait > 300) {
			// The wait is split into 100 ms sleeps: wait 5000 gives 50 sleeps, about 5 s, and wait
			// 350 gives 3; any wait of 300 or less gets a single 100 ms sleep, so wait 250 waits
			// only about 100 ms.
			maxRetries = wait / sleepTime;
		}
		int curSleep = 0;
		// Wait (nonblocking) till the connection has been established or has failed.
		while (agentThread != null && !isFinishedConnection && curSleep < maxRetries) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException ie) {
				// Proceed with the attempt
			}
			curSleep++;
		}

		// If the wait runs out, the thread keeps working in the background and false is returned;
		// a Session is created only when the connection is already up at this point.
		if (isConnected()) {
			session = new Session();
			Logger.println(3, this, "connect()", "JMX connection success.");
		} else {
			Logger.println(3, this, "connect()", "JMX connection failed.");
		}
		return isConnected();
	}

	/**
	 * Indicates if there is a connection.
	 * @return True if there is a connection.
	 */
	public boolean isConnectionAlive() {
		// Unlike isConnected(), this makes a remote isAlive call, so it detects a server that has
		// gone away; any exception counts as not alive.
		boolean isConnected = false;
		if (adminClient != null) {
			try {
				isConnected = adminClient.isAlive() != null;
			} catch (Exception e) {
			}
		}
		return isConnected;
	}
	
	// Exact, case-sensitive match against getInstalledAppNames(); it returns false for null or
	// empty names and needs createAppManagement() to have run first.
	public boolean isContainInstalledApp(String appName) {
		if (appName == null || appName.length() == 0) {
			return false;
		}
		boolean isInstalled = false;
		try {
			Iterator i = getInstalledAppNames().iterator();
			while (i.hasNext()) {
				// The loop still visits every remaining name after a match, but logs the match
				// only once.
				if (!isInstalled && appName.equals(i.next())) {
					isInstalled = true;
					Logger.println(2, this, "isContainInstalledApp()", "The app is already installed on the server: appName=" + appName);
				}
			}
		} catch (Exception e) {
			Logger.println(2, this, "isContainInstalledApp()", "Cannot check the contained modules: application=" + appName, e);
		}
		return isInstalled;
	}

	// Creates the proxy only once; getConfigService() runs first so the config proxy and any
	// per-thread login exist, and if creation fails the field stays null and the next call
	// retries.
	public AppManagement createAppManagement() {
		if (appManagement == null) {
			getConfigService();
			try {
				appManagement = AppManagementProxy.getJMXProxyForClient(adminClient);
			} catch (Exception e) {
				Logger.println(2, this, "createAppManagement()", "Cannot create the app management: " + e);
			}
		}
		return appManagement;
	}

	public void disconnect() {
		// Only flags the connection to close; the agent thread notices within about a second, then
		// clears adminClient and restores the system properties.
		cleanup();
	}

	// Applies the captured run-as subject to the calling thread at most once per thread; nothing
	// happens unless the agent is connected, the connection is secure RMI and a subject was
	// captured.
	public void ensureSecurityLoginAgain() {
		if (!isConnected()) {
			return;
		}
		
		Subject securitySubject = getAgentThread().getSecuritySubject();
		if (securitySubject == null || !isRmiSecurity()) {
			return;
		}
		
		Thread curThread = Thread.currentThread();
		// A thread that already has a record is treated as logged in.
		if (this.rmiSecurityAuthenticationThreadInfo.containsKey(curThread)) {
			return;
		}

		try {
			Logger.println(2, this, "ensureSecurityLoginAgain()", "JMX security login in for the current thread.");
			// The thread is recorded with empty holders only after setRunAsSubject succeeds; after
			// a WSSecurityException nothing is recorded, so the next call tries the login again.
			WSSubject.setRunAsSubject(securitySubject);
			this.rmiSecurityAuthenticationThreadInfo.put(curThread, new AuthenticatedObjects());
			
			
		} catch (WSSecurityException e) {
			Logger.println(1, this, "loginAgain()", "Cannot do security login for the current execution thread.", e);
		}
	}

	/**
	 * Returns the admin client created when the connection was setup.
	 * 
	 * @return Admin client
	 */
	public AdminClient getAdminClient() {
		return adminClient;
	}

	/**
	 * @return the agentThread
	 */
	AgentThread getAgentThread() {
		return agentThread;
	}

	/**
	 * The the currently running applications information. The jmx object is
	 * created on demand.
	 * 
	 * @return App information.
	 */
	public AppManagementJmxObject getAppManagementJmxObject() {
		// Created on first use and dropped by cleanup(), so a reconnect builds a new instance.
		if (appManagementJmxObject == null) {
			appManagementJmxObject = new AppManagementJmxObject(this);
		}
		return appManagementJmxObject;
	}

	/**
	 * Extract the attribute value from the specified attribute name from the
	 * array.
	 * 
	 * @param attribs Attribute array.
	 * @param key Attribute key to look for.
	 * @return Attribute value if it exists or null.
	 */
	static Object getAttributeValue(AttributeList attribs, String key) {
		// Returns the value of the first attribute named key whose value is non-null; the loop
		// stops only once a non-null value is found, so for [(a,null),(a,5)] and key a it returns
		// 5.
		Object val = null;
		if (attribs != null && key != null) {
			for (Iterator i = attribs.iterator(); val == null && i.hasNext();) {
				Attribute curAttrib = (Attribute) i.next();
				if (key.equals(curAttrib.getName())) {
					val = curAttrib.getValue();
				}
			}
		}
		return val;
	}

	/**
	 * @return The cell object name or null if it could not be found.
	 */
	private ObjectName getCellObjectName() {
		// If no Cell object is found, or the query fails, the type pattern itself is returned
		// instead of null, and getVirtualHostAliases then uses it as the query scope.
		ObjectName type = ConfigServiceHelper.createObjectName(null, "Cell", null);
		ObjectName cellObjName = type;
		try {
			ObjectName[] names = getConfigService().queryConfigObjects(session, null, type, null);
			if (names != null && names.length > 0) {
				cellObjName = names[0];
			}
		} catch (ConfigServiceException cse) {
			Logger.println(2, this, "getCellObjectName()", "Cannot get the cell object." + cse);
		} catch (ConnectorException ce) {
			Logger.println(2, this, "getCellObjectName()", "Cannot get the cell object." + ce);
		}
		return cellObjName;
	}

	// Per-thread holder for the config proxy and server index object created while that thread ran
	// as the captured subject; ensureSecurityLoginAgain() creates it empty, and the getters fill
	// it in.
	private class AuthenticatedObjects {
		/**
		 * An instance of lightweight configService with Run As Server Identity.
		 * Each execution thread that does login has its own instance.
		 */
		private ConfigServiceProxy authenticatedConfigService;

		/**
		 * Index object built for this thread by getServerIndexObject(); it is null until that
		 * method creates one for the thread.
		 */
		private ServerIndexObject authenticatedServerIndexObject;

		AuthenticatedObjects() {

		}

		ConfigServiceProxy getConfigService() {
			return authenticatedConfigService;
		}

		ServerIndexObject getServerIndexObject() {
			return authenticatedServerIndexObject;
		}

		void setConfigService(ConfigServiceProxy service) {
			authenticatedConfigService = service;
		}

		void setServerIndexObject(ServerIndexObject serverIndexObject) {
			authenticatedServerIndexObject = serverIndexObject;
		}
	}

	/**
	 * Returns a config service. Creates it if required.
	 */
	public ConfigServiceProxy getConfigService() {
		// Three cases: with no proxy and a live connection, one is created; with a proxy and
		// secure RMI, the thread's own proxy is used or a new one is made for it; otherwise the
		// shared proxy is reused; without a connection the result is null.
		boolean isCreateConfigService = false;

		if (configService == null) {
			if (!isConnected()) {
				Logger.println(2, this, "createConfigService()", "Cannot create the config service since the JMX agent is not connected.");
			} else {
				isCreateConfigService = true;
			}
		} else {
			// Under RMI security the shared field is overwritten with the calling thread's proxy,
			// so it always holds the proxy of the last thread that called.
			if (isRmiSecurity()) {
				Thread curThread = Thread.currentThread();
				AuthenticatedObjects ourThreadInfo = (AuthenticatedObjects) this.rmiSecurityAuthenticationThreadInfo.get(curThread);
				if (ourThreadInfo == null || ourThreadInfo.getConfigService() == null) {
					isCreateConfigService = true;
				} else {
					// Use the instance for our current thread
					configService = ourThreadInfo.getConfigService();
				}
			}
		}

		if (isCreateConfigService) {

			// Creation is serialised on the agent thread monitor, the same lock accessConfig()
			// takes.
			synchronized (agentThread) {
				try {
					configService = new ConfigServiceProxy(adminClient);
					if (isRmiSecurity()) {
						Thread curThread = Thread.currentThread();
						AuthenticatedObjects ourThreadInfo = (AuthenticatedObjects) this.rmiSecurityAuthenticationThreadInfo.get(curThread);
						// A thread with no record logs in first, which records it; if the login
						// fails or no subject was captured, the new proxy is used but not
						// recorded, so that thread's next call creates another one.
						if (ourThreadInfo == null) {
							ensureSecurityLoginAgain();
							ourThreadInfo = (AuthenticatedObjects) this.rmiSecurityAuthenticationThreadInfo.get(curThread);
						}
						if (ourThreadInfo != null) {
							ourThreadInfo.setConfigService(configService);
							this.rmiSecurityAuthenticationThreadInfo.put(curThread, ourThreadInfo);
						}
					}
				} catch (InstanceNotFoundException infe) {
					Logger.println(2, this, "createConfigService()", "Cannot create the config server: " + infe);
				} catch (ConnectorException e) {
					Logger.println(2, this, "createConfigService()", "Cannot create the config server: " + e);
				}
			}
		}
		return configService;
	}

	// Lists the modules of an application through appManagement, which createAppManagement() must
	// have created; it returns an empty list for null or empty names and on failure.
	public List getContainedModuleNames(String appName) {
		List containedModules = new ArrayList();
		if (appName == null || appName.length() == 0) {
			return containedModules;
		}
		ListModules curModulesTask = null;
		String curModuleName;
		try {
			curModulesTask = (ListModules) appManagement.listModules(appName, new Hashtable(), null);
			Logger.println(2, this, "getContainedModuleNames()", "Modules found under the EAR " + appName + ":");
			String result[][] = curModulesTask.getTaskData();
			if (result != null) {
				String curRow[];
				for (int i = 0; i < result.length; i++) {
					curRow = result[i];
					// Uses rows with more than two columns and a non-null second column; only the
					// text before the first '+' is kept, so "Web.war+WEB-INF/web.xml" yields
					// "Web.war", and rows without '+' are skipped.
					if (curRow != null && curRow.length > 2 && curRow[1] != null) {
						curModuleName = curRow[1];
						int plusIdx = curModuleName.indexOf('+');
						if (plusIdx != -1) {
							curModuleName = curModuleName.substring(0, plusIdx);
							containedModules.add(curModuleName);
							Logger.println(2, this, "getContainedModuleNames()", curModuleName);
						}
					}
				}
			}
		} catch (AdminException e) {
			Logger.println(2, this, "getContainedModuleNames()", "Cannot get the contained modules: application=" + appName, e);
		} catch (Exception e2) {
			Logger.println(2, this, "getContainedModuleNames()", "Cannot get the contained modules: application=" + appName, e2);
		}
		return containedModules;
	}

	/**
	 * Returns the JVM debug port number.
	 * 
	 * @return debug port number. Null if it could not be determined due to an
	 * error, no connection, or the debug port was not enabled
	 */
	public Integer getDebugPortNum() {
		// Returns null when not connected, when the arguments have no "address=", when they cannot
		// be read, or when the value is not a number.
		if (!isConnected()) {
			return null;
		}
		Integer portNum = null;
		try {
			ObjectName jvmObjName = getJavaVirtualMachine();
			// Get the debug arguments
			String jvmArgs = (String) getConfigService().getAttribute(session, jvmObjName, "debugArgs");
			String portNumStr = null;

			// Parse the value following "address="
			String searchStr = "address=";
			// Takes the text after "address=" up to the next space: "-Xdebug address=7777
			// -Xnoagent" gives 7777, while "address=7777,suspend=n" cannot be parsed and gives
			// null.
			int searchStrIdx = jvmArgs.indexOf(searchStr);

			if (searchStrIdx != -1) {
				portNumStr = jvmArgs.substring(searchStrIdx + searchStr.length());
				searchStrIdx = portNumStr.indexOf(" ");
				if (searchStrIdx != -1) {
					portNumStr = portNumStr.substring(0, searchStrIdx);
				}
				try {
					portNum = new Integer(portNumStr);
					Logger.println(2, this, "getDebugPortNum()", "The debug port number is: " + portNum);
				} catch (NumberFormatException nfe) {
					Logger.println(2, this, "getDebugPortNum()", "Cannot get parse the debug port num: " + portNumStr);
				}
			}
		} catch (Throwable t) {
			Logger.println(2, this, "getDebugPortNum()", "Error in JMX: " + t);
		}
		return portNum;
	}

	/**
	 * Looks for the HTTP port for the secure|non-secure protocol
	 * 
	 * @param virtualHostName host to search under
	 * @param secure true if secure
	 * @return Found port or null if not found
	 */
	public Integer getFirstHttpPort(String virtualHostName, boolean secure) {
		// default_host and admin_host are answered from fixed endpoint names in the server index;
		// any other virtual host is scanned alias by alias for the first port whose SSL setting
		// equals secure.
		if (virtualHostName == null) {
			return null;
		}
		Integer httpPort = null;

		if (virtualHostName.equals("default_host")) {
			String endPointName = secure ? WebSphereJMXAgent.END_POINT_DEFAULT_HOST_SECURE : WebSphereJMXAgent.END_POINT_DEFAULT_HOST;
			httpPort = getServerIndexObject().getEndPointPort(endPointName);
		} else if (virtualHostName.equals("admin_host")) {
			String endPointName = secure ? WebSphereJMXAgent.END_POINT_ADMIN_HOST_SECURE : WebSphereJMXAgent.END_POINT_ADMIN_HOST;
			httpPort = getServerIndexObject().getEndPointPort(endPointName);
		} else {

			try {
				AttributeList virtualHostAttribs = getVirtualHostAliases(virtualHostName);
				if (virtualHostAttribs != null) {
					Attribute curAttrib;
					List aliases;
					for (Iterator i = virtualHostAttribs.iterator(); i.hasNext();) {
						curAttrib = (Attribute) i.next();
						if ("aliases".equals(curAttrib.getName())) {
							aliases = (List) curAttrib.getValue();
							if (aliases != null) {
								Iterator aliasIt = aliases.iterator();
								ObjectName curAlias;
								String host, port;
								Integer portNum;
								// Stops at the first alias that matches; for example, with aliases
								// on 9080 (no SSL) and 9443 (SSL) and secure true, the result is
								// 9443.
								while (httpPort == null && aliasIt.hasNext()) {
									curAlias = (ObjectName) aliasIt.next();
									ConfigServiceProxy configService = getConfigService();
									host = (String) configService.getAttribute(session, curAlias, "hostname");
									port = (String) configService.getAttribute(session, curAlias, "port");
									
									Logger.println(2, this, "getFirstHttpPort()", "Checking is security: host=" + host + ", port=" + port);
									// A non-numeric port throws NumberFormatException, which the
									// outer catch turns into a null result and ends the scan.
									portNum = new Integer(port);
									if (getIsSslEnabledForHttpPort(portNum.intValue()) == secure) {
										Logger.println(2, this, "getFirstHttpPort()", "Is security matched.");
										httpPort = portNum;
									}

								}
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.println(2, this, "getFirstHttpPort()", "Error in JMX: " + e);
			}
		}

		return httpPort;
	}

	/**
	 * Finds an HTTP port
	 * 
	 * @param virtualHostName host to search under
	 * @param portOrder index of the alias to use
	 * @return Found port or null if not found
	 */
	private Integer getHttpPort(String virtualHostName, int portOrder) {
		// Returns the port of the alias at index portOrder, or null for a null name, a negative
		// index or too few aliases; for aliases on 9080 and 80, portOrder 1 gives 80.
		if (virtualHostName == null || portOrder < 0) {
			return null;
		}
		Integer httpPort = null;

		try {
			AttributeList virtualHostAttribs = getVirtualHostAliases(virtualHostName);
			if (virtualHostAttribs != null) {
				Attribute curAttrib;
				List aliases;
				for (Iterator i = virtualHostAttribs.iterator(); i.hasNext();) {
					curAttrib = (Attribute) i.next();
					if ("aliases".equals(curAttrib.getName())) {
						aliases = (List) curAttrib.getValue();
						if (aliases.size() > portOrder) {
							ObjectName curAlias = (ObjectName) aliases.get(portOrder);
							ConfigServiceProxy configService = getConfigService();
							String host = (String) configService.getAttribute(session, curAlias, "hostname");
							String port = (String) configService.getAttribute(session, curAlias, "port");
							httpPort = new Integer(port);
							// The SSL flag is only logged and does not affect which port is
							// returned.
							boolean isSslEnabled = getIsSslEnabledForHttpPort(httpPort.intValue());
							Logger.println(2, this, "getHttpPort()", "Found HTTP port: host=" + host + ", port=" + port + "isSslEnabled=" + isSslEnabled);
						}

					}
				}
			}
		} catch (Exception e) {
			Logger.println(2, this, "getHttpPort()", "Error in JMX: " + e);
		}
		return httpPort;
	}

	/**
	 * Retrieve the HTTP ports.
	 * 
	 * @param virtualHostName Host name to check for aliases
	 * @return List of HTTP port ids. Could return an empty list.
	 */
	public List getHttpPorts(String virtualHostName) {
		// Returns null only for a null name; otherwise a list of every alias port in alias order,
		// duplicates included, and a failure part way returns the ports collected so far.
		if (virtualHostName == null) {
			return null;
		}
		List ports = new ArrayList();
		// Retrieve existing ports from the virtual hosts
		try {
			AttributeList virtualHostAttribs = getVirtualHostAliases(virtualHostName);
			if (virtualHostAttribs != null) {
				Attribute curAttrib;
				List aliases;
				for (Iterator i = virtualHostAttribs.iterator(); i.hasNext();) {
					curAttrib = (Attribute) i.next();
					if ("aliases".equals(curAttrib.getName())) {
						aliases = (List) curAttrib.getValue();
						if (aliases != null) {
							Iterator aliasIt = aliases.iterator();
							ObjectName curAlias;
							String port;
							while (aliasIt.hasNext()) {
								curAlias = (ObjectName) aliasIt.next();
								ConfigServiceProxy configService = getConfigService();
								port = (String) configService.getAttribute(session, curAlias, "port");
								Logger.println(2, this, "getHttpPorts()", "Found: port=" + port);
								ports.add(new Integer(port));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.println(2, this, "getHttpPorts()", "Error in JMX: " + e);
		}
		return ports;
	}

	/**
	 * @return Vector of installed apps. Will not return null but may return an
	 * empty vector.
	 */
	public Vector getInstalledAppNames() {
		// Depends on createAppManagement() having run; any failure is logged and yields an empty
		// Vector.
		Vector installedApps = null;
		try {
			installedApps = appManagement.listApplications(new Hashtable(), null);
			if (Logger.isShowDebug(2)) {
				String appName;
				for (Iterator i = installedApps.iterator(); i.hasNext();) {
					appName = (String) i.next();
					Logger.println(2, this, "getInstalledAppNames()", "AppName=" + appName);
				}
			}
		} catch (AdminException ae) {
			Logger.println(2, this, "getInstalledAppNames()", "Cannot get the installed application." + ae);
		} catch (Exception e) {
			Logger.println(2, this, "getInstalledAppNames()", "Cannot get the installed application." + e);
		}
		if (installedApps == null) {
			installedApps = new Vector();
		}
		return installedApps;
	}

	/**
	 * Get a flag that indicates if HTTPs is enabled
	 * 
	 * @param port
	 * @return True if HTTPs is enabled, false if not
	 */
	public boolean getIsSslEnabledForHttpPort(int port) {
		// Searches the HTTPTransport config objects of the first Server object; the first
		// transport whose address port equals port decides the answer, and no match gives false.
		if (!isConnected() || port < 0) {
			return false;
		}
		boolean isSslEnabled = false;
		try {
			// Find the HTTPTransport object name
			ObjectName httpTransportObjName = ConfigServiceHelper.createObjectName(null, "HTTPTransport");

			// Get the transports
			ConfigServiceProxy configService;
			ObjectName serverObject = getServerObjectName();
			if (serverObject != null) {
				configService = getConfigService();
				ObjectName[] httpTransportObjNames = configService.queryConfigObjects(session, serverObject, httpTransportObjName, null);
				if (httpTransportObjNames != null) {
					boolean isSearchPort = true;
					for (int iTrac = 0; isSearchPort && iTrac < httpTransportObjNames.length; iTrac++) {
						ObjectName curTransport = httpTransportObjNames[iTrac];
						AttributeList attribs = (AttributeList) configService.getAttribute(session, curTransport, "address");
						if (attribs != null) {
							Attribute curAttrib;
							Integer foundPort;
							Object val;
							for (Iterator i = attribs.iterator(); i.hasNext();) {
								curAttrib = (Attribute) i.next();
								// If the port matches, return true if it has
								// SSL enabled and break out of this loop after
								// setting isSearchPort to false
								if ("port".equals(curAttrib.getName())) {
									val = curAttrib.getValue();
									if (val != null) {
										// The address attribute's port is cast to Integer, so a
										// transport storing it another way fails the whole lookup,
										// which then returns false.
										foundPort = (Integer) val;
										if (foundPort.intValue() == port) {
											val = configService.getAttribute(session, curTransport, "sslEnabled");
											if (val != null) {
												isSslEnabled = ((Boolean) val).booleanValue();
												// Clearing isSearchPort stops the search over
												// transports; the loop over the current transport's
												// attributes still runs to its end.
												isSearchPort = false;
											}
										}
									}
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			Logger.println(2, this, "getIsSslEnabledForHttpPort()", "Error in JMX: " + e);
		}
		return isSslEnabled;
	}

	/**
	 * @return The JavaVirtualMachine object name or null if it could not be
	 * found.
	 */
	private ObjectName getJavaVirtualMachine() {
		// Returns the first JavaVirtualMachine config object under the first Server object, or
		// null when not connected, when none exists or on error.
		if (!isConnected()) {
			return null;
		}
		ObjectName jvmObjName = null;
		try {
			// Find the JavaVirtualMachine object name
			ObjectName jvmObjNameMatch = ConfigServiceHelper.createObjectName(null, "JavaVirtualMachine");
			ObjectName serverObject = getServerObjectName();
			ObjectName[] jvmObjNames = getConfigService().queryConfigObjects(session, serverObject, jvmObjNameMatch, null);
			if (jvmObjNames != null && jvmObjNames.length > 0) {
				jvmObjName = jvmObjNames[0];
			}
		} catch (Exception e) {
			Logger.println(2, this, "getJavaVirtualMachine()", "Error in JMX: " + e);
		}
		return jvmObjName;
	}

	/**
	 * Find a system property. Return null if does not exist or on any error.
	 * 
	 * @param key system property name to search for
	 * @return System property value or null if doesn't exist or on error.
	 */
	public String getSystemProperty(String key) {
		// Each entry of systemProperties is an AttributeList of name/value attributes; within an
		// entry, a "name" that differs from key jumps to the next entry, and a "value" reached
		// without such a jump is returned.
		if (!isConnected() || key == null) {
			return null;
		}
		String val = null;
		try {
			ObjectName jvmObjName = getJavaVirtualMachine();
			List propertyList = (List) getConfigService().getAttribute(session, jvmObjName, "systemProperties");
			if (propertyList != null) {
				Iterator propListIt = propertyList.iterator();
				AttributeList propertyAttributes;
				Attribute curAttrib;
				while (val == null && propListIt.hasNext()) {
					propertyAttributes = (AttributeList) propListIt.next();
					if (propertyAttributes != null) {
						Iterator propAttribIt = propertyAttributes.iterator();
						while (val == null && propAttribIt.hasNext()) {
							curAttrib = (Attribute) propAttribIt.next();
							if ("name".equals(curAttrib.getName())) {
								// This filter only works when "name" comes before "value": for
								// entries [name=a,value=1] and [name=b,value=2], key b breaks out
								// of the first entry and returns "2" from the second.
								if (!key.equals(curAttrib.getValue())) {
									break;
								}
							} else if ("value".equals(curAttrib.getName())) {
								val = (String) curAttrib.getValue();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.println(2, this, "getSystemProperties()", "Error in JMX: " + e);
		}
		return val;
	}

	// Reads a runtime MBean attribute directly through the admin client, not through the config
	// service; bad arguments or any failure give null.
	Object getObjectAttributeValue(ObjectName curObj, String attribName) {
		if (curObj == null || attribName == null || attribName.length() == 0) {
			return null;
		}
		Object retVal = null;
		try {
			retVal = adminClient.getAttribute(curObj, attribName);
		} catch (Exception e) {
			Logger.println(2, this, "getObjectAttributeValue()", "Cannot get the object attribute: curObj=" + curObj + ", attribName=" + attribName);
		}
		return retVal;
	}

	// Same as getObjectAttributeValue but cast to String; a non-String value raises
	// ClassCastException, which is caught and gives null.
	String getStringAttributeValue(ObjectName curObj, String attribName) {
		if (curObj == null || attribName == null || attribName.length() == 0) {
			return null;
		}
		String retVal = null;
		try {
			retVal = (String) adminClient.getAttribute(curObj, attribName);
		} catch (Exception e) {
			Logger.println(2, this, "getStringAttribute()", "Cannot get the string attribute: curObj=" + curObj + ", attribName=" + attribName);
		}
		return retVal;
	}

	// Server-index endpoint names that getFirstHttpPort() looks up for the default and admin
	// virtual hosts, in non-secure and secure variants.
	public static final String END_POINT_DEFAULT_HOST = "WC_defaulthost";

	public static final String END_POINT_DEFAULT_HOST_SECURE = "WC_defaulthost_secure";

	public static final String END_POINT_ADMIN_HOST = "WC_adminhost";

	public static final String END_POINT_ADMIN_HOST_SECURE = "WC_adminhost_secure";

	public static final String END_POINT_BOOTSTRAP = "BOOTSTRAP_ADDRESS";
	
	/**
	 * @return The node object name or null if it could not be found.
	 */
	ObjectName getNodeObjectName() {
		// Like getCellObjectName(), this returns the type pattern rather than null when no Node
		// object is found; the result scopes the server index lookup.
		ObjectName type = ConfigServiceHelper.createObjectName(null, "Node", null);
		ObjectName nodeObjName = type;
		try {
			ObjectName[] names = getConfigService().queryConfigObjects(session, null, type, null);
			if (names != null && names.length > 0) {
				nodeObjName = names[0];
			}
		} catch (ConfigServiceException cse) {
			Logger.println(2, this, "getNodeObjectName()", "Cannot get the node object." + cse);
		} catch (ConnectorException ce) {
			Logger.println(2, this, "getNodeObjectName()", "Cannot get the node object." + ce);
		}
		return nodeObjName;
	}

	
	/**
	 * The the server index information. The jmx object is
	 * created on demand.
	 * 
	 * @return Server index information.
	 */
	public ServerIndexObject getServerIndexObject() {
		// Mirrors getConfigService(): the first call builds a shared instance; later calls under
		// RMI security reuse the calling thread's own instance or build and record one for it.
		boolean createNew = false;
		if (serverIndexObject == null) {
			// Built from the config proxy, the session, the node object and the server name
			// reported by the runtime JMX object, so it needs a live connection.
			serverIndexObject = new ServerIndexObject(getConfigService(), session, getNodeObjectName(), getServerJmxObject().getServerName());
		} else if (isRmiSecurity()) {
			// For security login, we must create a unique instance for the current thread 
			Thread curThread = Thread.currentThread(); 
			AuthenticatedObjects ourThreadInfo = (AuthenticatedObjects) this.rmiSecurityAuthenticationThreadInfo.get(curThread);
			if (ourThreadInfo == null || ourThreadInfo.getServerIndexObject() == null) {
				createNew = true;
			} else {
				// Use the instance for our current thread
				serverIndexObject = ourThreadInfo.getServerIndexObject();
			}
		}
		if (createNew) {
			serverIndexObject = new ServerIndexObject(getConfigService(), session, getNodeObjectName(), getServerJmxObject().getServerName());
			if (isRmiSecurity()) {
				Thread curThread = Thread.currentThread(); 
				AuthenticatedObjects ourThreadInfo = (AuthenticatedObjects) this.rmiSecurityAuthenticationThreadInfo.get(curThread);
				if (ourThreadInfo == null) {
					// A thread with no record logs in first; if that fails, the new instance is
					// still returned but not stored for the thread.
					ensureSecurityLoginAgain();
					ourThreadInfo = (AuthenticatedObjects) this.rmiSecurityAuthenticationThreadInfo.get(curThread);
				}
				if (ourThreadInfo != null) {
					ourThreadInfo.setServerIndexObject(serverIndexObject);
					this.rmiSecurityAuthenticationThreadInfo.put(curThread, ourThreadInfo);
				}
			}
		}
		
		
		return serverIndexObject;
	}
	
	/**
	 * The the currently running server information. The jmx object is
	 * created on demand.
	 * 
	 * @return Server information.
	 */
	public ServerJmxObject getServerJmxObject() {
		// Created on demand; run() calls this during connection validation, so it exists from the
		// first successful connect until cleanup().
		if (serverJmxObject == null) {
			serverJmxObject = new ServerJmxObject(this);
		}
		return serverJmxObject;
	}

	/**
	 * @return The server object name or null if it could not be found.
	 */
	private ObjectName getServerObjectName() {
		// Unlike the cell and node lookups, this returns null when no Server object is found; when
		// several exist, the first one returned by the query is used.
		ObjectName type = ConfigServiceHelper.createObjectName(null, "Server", null);
		ObjectName serverObjName = null;
		try {
			ObjectName[] names = getConfigService().queryConfigObjects(session, null, type, null);
			if (names != null && names.length > 0) {
				serverObjName = names[0];
			}
		} catch (ConfigServiceException cse) {
			Logger.println(2, this, "getServerObjectName()", "Cannot get the server object." + cse);
		} catch (ConnectorException ce) {
			Logger.println(2, this, "getServerObjectName()", "Cannot get the server object." + ce);
		}
		return serverObjName;
	}

	/**
	 * @return the session
	 */
	public Session getSession() {
		return session;
	}

	/**
	 * Get all the aliases of a virtual host.
	 * 
	 * @param virtualHostName Name of the virtual host
	 * @return Aliases. Null on error.
	 */
	public AttributeList getVirtualHostAliases(String virtualHostName) {
		// Looks up the first VirtualHost config object with this name within the cell scope and
		// returns its "aliases" attribute; its callers read that attribute's value as a List of
		// alias ObjectNames.
		Logger.println(2, this, "getVirtualHostAliases()", "Getting virtual host aliases: virtualHostName=" + virtualHostName);
		if (virtualHostName == null) {
			return null;
		}
		AttributeList aliases = null;
		try {
			// Find the VirtualHost object name
			ObjectName virtualHostType = ConfigServiceHelper.createObjectName(null, "VirtualHost", virtualHostName);
			ObjectName cellObj = getCellObjectName();
			ConfigServiceProxy configService = getConfigService();
			ObjectName[] virtualHostObjNames = configService.queryConfigObjects(session, cellObj, virtualHostType, null);
			ObjectName virtualHostObjName;
			if (virtualHostObjNames != null && virtualHostObjNames.length > 0) {
				virtualHostObjName = virtualHostObjNames[0];
				aliases = configService.getAttributes(session, virtualHostObjName, new String[] { "aliases" }, false);
				Logger.println(2, this, "getVirtualHostAliases()", "Virtual host aliases attrib list: " + aliases);
			}
		} catch (Exception e) {
			Logger.println(2, this, "getVirtualHostAliases()", "Error in JMX: " + e);
		}
		return aliases;
	}

	/**
	 * Query using a name according to the definition of an operating system
	 * file name pattern. They can also be used to select the name of an MBean
	 * or the names of a set of MBeans.
	 * 
	 * @param adminClient Client to use for query
	 * @param name Name to query
	 * @return Object name or null if error or could not be found
	 */
	public static ObjectName queryJmxObject(AdminClient adminClient, String name) {
		// Returns the first name the result set yields; when several MBeans match, which one comes
		// back depends on the set's iteration order; errors are logged against ApplicationMonitor
		// and give null.
		if (name == null) {
			return null;
		}
		ObjectName jmxObject = null;
		try {
			Set mbeanNames = adminClient.queryNames(new ObjectName(name), null);
			if (mbeanNames != null) {
				Iterator it = mbeanNames.iterator();
				if (it.hasNext()) {
					jmxObject = (ObjectName) it.next();
				}
			}
		} catch (ConnectorException ce) {
			Logger.println(3, ApplicationMonitor.class, "queryJmxObject()", "Cannot query object: " + name, ce);
		} catch (MalformedObjectNameException noe) {
			Logger.println(3, ApplicationMonitor.class, "queryJmxObject()", "Cannot query object: " + name, noe);
		}
		return jmxObject;
	}

	/**
	 * Checks if there is a connection established.
	 * 
	 * @return True if there is a connection
	 */
	public boolean isConnected() {
		// Checks only that the thread and client objects exist: it becomes true as soon as the
		// client is created, before version and profile validation finish, and it never contacts
		// the server.
		if (agentThread != null && adminClient != null) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the debug mode of the server is on or off.
	 * @return True if debug mode is on.
	 */
	public boolean isDebugModeOn() {
		if (!isConnected()) {
			Logger.println(2, this, "isDebugModeOn()", "Cannot get the debug mode since JMX is not connected.");
			return false;
		}
		// A new WASConfigModel is built over the current config proxy and session on every call.
		WASConfigModel config = new WASConfigModel(getConfigService(), session);
		return config.isJvmDebugModeOn();
	}

	/**
	 * @return True if the connection is active and in progress.
	 */
	public boolean isConnecting() {
		// True from thread start until run() sets isFinishedConnection, whether the attempt then
		// succeeds or fails.
		if (agentThread != null && !isFinishedConnection) {
			return true;
		}

		return false;
	}

	/**
	 * @return True if the security is turned on for admin rmi connections.
	 */
	boolean isRmiSecurity() {
		// The type comparison is exact and case-sensitive, so "rmi" does not count as RMI.
		if (isEnableSecurity && "RMI".equals(serverConnectionType)) {
			return true;
		}
		return false;
	}
	
	boolean isRMI() {
		return "RMI".equals(serverConnectionType);
	}

	/**
	 * @return the isServerVersionMatch
	 */
	public boolean isServerVersionMatch() {
		return isServerVersionMatch;
	}

	/**
	 * Check if the detected server release version is supported (6.x).
	 */
	public boolean isSupportedServerReleaseVersion() {
		
		// Check if server is version 6.x
		boolean isServerVersionMatch = false;
		try {
			ServerJmxObject serverJmxObject = getServerJmxObject();
			if (serverJmxObject != null) {
				String releaseVersion = serverJmxObject.getReleaseVersion(serverJmxObject.getServerName());
				if (releaseVersion != null) {
					if (releaseVersion.startsWith("6.")) {
						isServerVersionMatch = true;
					}
				}
			}
		} catch (Exception e) {
			isServerVersionMatch = false;
			Logger.println(2, this, "isSupportedServerReleaseVersion()", "Server version match failed.", e);
		}
		
		return isServerVersionMatch;
		
	}

	/**
	 * Test for connection
	 * 
	 * @param args Arguments
	 */
	public static void main(String[] args) {
		// Manual connection test: fixed host and install path, security off, standalone mode so
		// the agent thread is not a daemon, a 5 s connect wait and queries for "server1"; the
		// finally block always disconnects.
		WebSphereJMXAgent agent = new WebSphereJMXAgent("devhost.example", "RMI", 8880, "D:\\apps\\WebSphereV61\\AppServer", null, false);
		agent.setSecuritySettings(false, "testuser", "", "webAS", "webAS", true);
		agent.setIsStandaloneMode(true);
		agent.connect(5000);
		try {
			Logger.println(2, WebSphereJMXAgent.class, "main()", "The build version is: " + agent.getServerJmxObject().getBuildVersion("server1"));
			Logger.println(2, WebSphereJMXAgent.class, "main()", "The release version is: " + agent.getServerJmxObject().getReleaseVersion("server1"));
			Logger.println(2, WebSphereJMXAgent.class, "main()", "The product id is: " + agent.getServerJmxObject().getProductId("server1"));
			
			agent.getConfigService();
			agent.createAppManagement();
			agent.accessConfig();
			agent.getDebugPortNum();
		} catch (Throwable t) {
			Logger.println(2, WebSphereJMXAgent.class, "main()", "Error when running WebSphere JMX agent: " + t);
			t.printStackTrace();
			
		} finally {
			agent.disconnect();
		}
	}

	/**
	 * Builds the properties used to create the JMX admin client.
	 * 
	 * @param profilePath configuration path of the profile
	 * @return Admin client properties
	 */
	Properties prepareJmxAdminClientProperties(String profilePath) {
		// The profilePath argument is not read; the stores are located under the runtime stub
		// location instead, and all values are fixed at the moment the agent thread calls this.
		Properties jmxProps = new Properties();

		// Set SSL properties for the JMX client
		String runtimePath = FileUtil.ensureEndingPathSeparator(WASRuntimeLocator.getRuntimeStubLocation((byte) 33).toOSString(), true);
		String portNumber = String.valueOf(adminPort);

		jmxProps.setProperty("type", serverConnectionType);
		jmxProps.setProperty("host", host);
		jmxProps.setProperty("port", portNumber);
		jmxProps.setProperty("securityEnabled", isEnableSecurity ? "true" : "false"); 
		Logger.println(2, this, "prepareJmxAdminClientProperties()", "Set security to:" + isEnableSecurity);

		// Store passwords are added whenever they are non-null, even when security is off.
		if (sslTrustFilePasswd != null) {
			jmxProps.setProperty("javax.net.ssl.trustStorePassword", sslTrustFilePasswd);
			Logger.println(2, this, "prepareJmxAdminClientProperties()", "Set trust file passwd.");
		}
		
		if (sslKeyFilePasswd != null) {
			jmxProps.setProperty("javax.net.ssl.keyStorePassword", sslKeyFilePasswd);
			Logger.println(2, this, "prepareJmxAdminClientProperties()", "Set key store passwd.");
		}

		if (securityServerUserId != null && securityServerUserId.length() != 0) {
			jmxProps.setProperty("username", securityServerUserId);
			Logger.println(2, this, "prepareJmxAdminClientProperties()", "Set server id=" + securityServerUserId);

		}

		if (securityServerPasswd != null && securityServerPasswd.length() != 0) {
			jmxProps.setProperty("password", securityServerPasswd);
			Logger.println(2, this, "prepareJmxAdminClientProperties()", "Set server passwd.");
		}

		String trustPath = runtimePath + "etc/DummyClientTrustFile.jks";

		trustPath = trustPath.replace('\\', '/');
		jmxProps.setProperty("javax.net.ssl.trustStore", trustPath);
		Logger.println(2, this, "prepareJmxAdminClientProperties()", "Set trust store file=" + trustPath);
		
		String keyPath = runtimePath + "etc/DummyClientKeyFile.jks";
		keyPath = keyPath.replace('\\', '/');
		jmxProps.setProperty("javax.net.ssl.keyStore", keyPath);
		Logger.println(2, this, "prepareJmxAdminClientProperties()", "Set key store file=" + keyPath);
		
		jmxProps.setProperty("javax.net.ssl.keyStoreType", "JKS");
		jmxProps.setProperty("javax.net.ssl.trustStoreType", "JKS");

		// For non-security RMI clear the credentials
		if (!isEnableSecurity && isRMI()) {
			if (securityServerUserId != null && securityServerUserId.length() != 0) {
				jmxProps.setProperty("username", "");
				Logger.println(2, this, "prepareJmxAdminClientProperties()", "Set username to null for non-secure RMI");

			}

			if (securityServerPasswd != null && securityServerPasswd.length() != 0) {
				jmxProps.setProperty("password", "");
				Logger.println(2, this, "prepareJmxAdminClientProperties()", "Set password to null for non-secure RMI");
			}
		}

		// Names the URL protocol handler package the client should use.
		jmxProps.setProperty("java.protocol.handler.pkgs", "com.ibm.net.ssl.www.protocol");

		return jmxProps;
	}

	/**
	 * Sets the flag for running in the standalone mode.
	 * @param isStandaloneMode
	 */
	private void setIsStandaloneMode(boolean isStandaloneMode) {
		// Affects only threads created by later connect() calls.
		this.isStandaloneMode = isStandaloneMode;	
	}

	/**
	 * Sets the security settings used for the connection.
	 */
	public void setSecuritySettings(boolean isEnableSecurity, String securityServerUserId, String securityServerPasswd, String sslTrustFilePasswd, String sslKeyFilePasswd, boolean isAutoAcceptSigner) {
		// Must be called before connect(), because the agent thread reads these fields only while
		// setting up the connection.
		this.isEnableSecurity = isEnableSecurity;
		this.securityServerUserId = securityServerUserId;
		this.securityServerPasswd = securityServerPasswd;
		this.sslTrustFilePasswd = sslTrustFilePasswd;
		this.sslKeyFilePasswd = sslKeyFilePasswd;
		this.isAutoAcceptSigner = isAutoAcceptSigner;
	}


	// Counterpart of addEarListener(): it removes the listener from the first matching Application
	// MBean; failures are logged and swallowed.
	public void removeEarListener(String earName, NotificationListener listener) {
		Logger.println(2, this, "removeEarListener()", "Removing listener to EAR app: " + earName);

		if (earName == null || listener == null) {
			return;
		}
		ObjectName appMgr;
		try {
			appMgr = WebSphereJMXAgent.queryJmxObject(adminClient, "WebSphere:type=Application,J2EEName=" + earName + ",*");
			adminClient.removeNotificationListener(appMgr, listener);
		} catch (Exception e) {
			Logger.println(1, this, "removeEarListener()", "Fail to remove the ear listener: " + earName, e);
		}
	}
	
	/**
	 * Authenticated objects per execution thread for RMI security
	 */
	private Hashtable rmiSecurityAuthenticationThreadInfo = new Hashtable();
	
	// Pairs the Application MBean with the listener that stopApplication() registered, so that a
	// later startApplication() can remove it.
	private class RestartNotifier {
		private ObjectName application;
		private NotificationListener listener;
		RestartNotifier(ObjectName application, NotificationListener listener) {
			this.application = application;
			this.listener = listener;
		}
		ObjectName getApplication() {
			return application;
		}
		NotificationListener getNotificationListener() {
			return listener;
		}
	}

	
	// Keyed by application name; stopApplication() stores entries, and startApplication(), or a
	// failed stop, removes them; a second stop of the same name replaces the earlier entry.
	private Hashtable restartNotificationListeners = new Hashtable();
	
	// Stops, then starts, the application through the ApplicationManager MBean while listening on
	// the Application MBean for stopped and running notifications; errors are logged, not thrown.
	public void restartApplication(String appName) {
		if (appName == null) {
			return;
		}
		
		try {
			ObjectName appMgr = WebSphereJMXAgent.queryJmxObject(adminClient, "WebSphere:type=Application,J2EEName=" + appName + ",*");
			ObjectName mbean = WebSphereJMXAgent.queryJmxObject(adminClient, "WebSphere:type=ApplicationManager,*");

			// Stop the app
			Logger.println(2, this, "restartDeployable()", "Stopping application");
			String methodName = "stopApplication";
			String[] signature = new String[] {"java.lang.String"};
			String[] params = new String[] {appName};
			
			// Set up the notification helper to receive the one time notification
			NotificationHelper helper = NotificationHelper.getInstance();
			List notifList = new ArrayList();
			notifList.add("j2ee.state.stopped");
			notifList.add("j2ee.state.running");
			NotificationListener listener = helper.createNotificationListener(notifList);
			// The listener is attached to the Application MBean found before the stop, and the
			// finally block below always detaches it.
			adminClient.addNotificationListener(appMgr, listener, null, null);
			try {
				adminClient.invoke(mbean, methodName, params, signature);
				Logger.println(2, this, "restartApplication()", "Waiting for notificaiton");
				// Blocks until a notification arrives or the helper gives up, once after the stop
				// and once after the start.
				helper.checkForNotification(25, 300);

				Logger.println(2, this, "restartApplication()", "Starting application");
				methodName = "startApplication";
				adminClient.invoke(mbean, methodName, params, signature);
				helper.checkForNotification(25, 300);
				
			} catch (Exception e) {
				Logger.println(0, this, "restartApplication()", "Error in JMX app restart", e);
			} finally {
				try {
					adminClient.removeNotificationListener(appMgr, listener);
				} catch (Exception e) {
					Logger.println(1, this, "restartApplication()", "Fail to clean up notification.", e);
				}
			}

		} catch (Exception e) {
			Logger.println(1, this, "restartApplication()", "Fail to restart the application: " + appName, e);
		}
	}
	
	public void restartServer() {
		Logger.println(2, this, "restartServer()", "Restarting the server");
		try {
			// The server MBean is invoked with no arguments; this agent's connection state is not
			// reset, so the agent thread keeps waiting until cleanup() is called.
			ObjectName adminMbean = getServerJmxObject().getServerObject();
			String methodName = "restart";
			
			String[] signature = null;
			String[] params = null;
			
			// Discard session and config service as they no longer will be valid after the server restart
			discardSession();
			
			adminClient.invoke(adminMbean, methodName, params, signature);
			
		} catch (Exception e) {
			Logger.println(0, this, "restartServer()", "Error in JMX", e);
		}
	}
	
	
	// Returns early when an Application MBean for the name already exists, treating the
	// application as running; failures are logged and rethrown.
	public void startApplication(String appName) throws Exception {
		if (appName == null) {
			return;
		}
		
		try {
			ObjectName appMgr = WebSphereJMXAgent.queryJmxObject(adminClient, "WebSphere:type=Application,J2EEName=" + appName + ",*");
			if (appMgr != null) {
				Logger.println(2, this, "startApplication()", "Application already running: appName=" + appName);
				return;
			}
			ObjectName mbean = WebSphereJMXAgent.queryJmxObject(adminClient, "WebSphere:type=ApplicationManager,*");
			
			Logger.println(2, this, "startApplication()", "Starting application: appName=" + appName);
			
			String methodName = "startApplication";
			String[] signature = new String[] {"java.lang.String"};
			String[] params = new String[] {appName};
			
			// Set up the notification helper to receive the one time notification
			NotificationHelper helper = NotificationHelper.getInstance();

			// Start the app
			try {
				Logger.println(2, this, "startApplication()", "Starting application");
				adminClient.invoke(mbean, methodName, params, signature);
				Logger.println(2, this, "startApplication()", "Waiting for notificaiton");
				// The MBean is queried again after the start, and the wait happens only if it has
				// not yet been registered.
				if (WebSphereJMXAgent.queryJmxObject(adminClient, "WebSphere:type=Application,J2EEName=" + appName + ",*") == null)
					helper.checkForNotification(25, 300);
			} catch (Exception e) {
				Logger.println(0, this, "startApplication()", "Error in JMX app start", e);
				throw e;
			} finally {
				try {
					// Removes the listener left by an earlier stopApplication() for the same name,
					// whether the start succeeded or not.
					RestartNotifier restartNotif = (RestartNotifier) this.restartNotificationListeners.get(appName);
					if (restartNotif != null) {
						this.restartNotificationListeners.remove(appName);
						adminClient.removeNotificationListener(restartNotif.getApplication(), restartNotif.getNotificationListener());
					}
				} catch (Exception e) {
					Logger.println(1, this, "startApplication()", "Fail to clean up notification.", e);
				}
			}

		} catch (Exception e) {
			Logger.println(1, this, "startApplication()", "Fail to start the application: " + appName, e);
			throw e;
		}
	}
	
	// Registers a stopped listener, records it in restartNotificationListeners, invokes the stop
	// and waits; failures are logged and rethrown.
	public void stopApplication(String appName) throws Exception {
		if (appName == null) {
			return;
		}
		
		try {
			ObjectName appMgr = WebSphereJMXAgent.queryJmxObject(adminClient, "WebSphere:type=Application,J2EEName=" + appName + ",*");
			ObjectName mbean = WebSphereJMXAgent.queryJmxObject(adminClient, "WebSphere:type=ApplicationManager,*");

			Logger.println(2, this, "stopApplication()", "Stopping application: appName=" + appName);
			
			// Stop the app
			String methodName = "stopApplication";
			String[] signature = new String[] {"java.lang.String"};
			String[] params = new String[] {appName};
			
			// Set up the notification helper to receive the one time notification
			NotificationHelper helper = NotificationHelper.getInstance();
			List notifList = new ArrayList();
			notifList.add("j2ee.state.stopped");
			NotificationListener listener = helper.createNotificationListener(notifList);
			adminClient.addNotificationListener(appMgr, listener, null, null);
			try {
				// The entry is recorded before the stop and stays after success, so a later
				// startApplication() removes the listener again, and a failure there is logged and
				// ignored.
				restartNotificationListeners.put(appName, new RestartNotifier(appMgr, listener));
				adminClient.invoke(mbean, methodName, params, signature);
				Logger.println(2, this, "stopApplication()", "Waiting for notificaiton");
				helper.checkForNotification(25, 300);
				Logger.println(2, this, "stopApplication()", "Application stopped notification received.");
			} catch (Exception e) {
				Logger.println(0, this, "stopApplication()", "Error in JMX stopping the application", e);
				// On a failed stop the entry is dropped, so a later start finds nothing to clean
				// up.
				restartNotificationListeners.remove(appName);				
				throw e;
			} finally {
				try {
					adminClient.removeNotificationListener(appMgr, listener);
				} catch (Exception e) {
					Logger.println(1, this, "stopApplication()", "Fail to clean up notification.", e);
				}
			}

		} catch (Exception e) {
			Logger.println(1, this, "stopApplication()", "Fail to stop the application: " + appName, e);
			throw e;
		}
	}

	public void stopServer() {
		Logger.println(2, this, "stopServer()", "Stopping the server");
		try {
			// Same pattern as restartServer() but invokes "stop"; the agent connection itself is
			// left for cleanup() to close.
			ObjectName adminMbean = getServerJmxObject().getServerObject();
			String methodName = "stop";
			
			String[] signature = null;
			String[] params = null;
			
			// Discard session and config service as they no longer will be valid after the server stop
			discardSession();
			
			adminClient.invoke(adminMbean, methodName, params, signature);
			
		} catch (Exception e) {
			Logger.println(0, this, "stop()", "Error in JMX", e);
		}
	}

	// Does nothing for a null name; uninstalls with empty task options, and any failure is only
	// logged.
	public void uninstallApp(String app) {
		Logger.println(2, this, "uninstallApp()", "Uninstalling the appplication: " + app);
		if (app == null) {
			return;
		}
		Hashtable taskOpts = new Hashtable();
		try {
			if (createAppManagement() == null) {
				Logger.println(1, this, "uninstallApp()", "Cannot uninstall application since no AppManagement available.");
			} else {
				// The second createAppManagement() call returns the instance cached by the first
				// one.
				createAppManagement().uninstallApplication(app, taskOpts, null);
			}
		} catch (Exception e) {
			Logger.println(2, this, "uninstallApp()", "Error in JMX: " + e);
		}
	}
}
