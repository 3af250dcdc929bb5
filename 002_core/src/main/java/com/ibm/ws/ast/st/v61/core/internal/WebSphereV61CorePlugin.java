package com.ibm.ws.ast.st.v61.core.internal;

import com.ibm.ws.ast.st.common.core.internal.AbstractWASServer;
import com.ibm.ws.ast.st.common.core.internal.JmxAgentInfo;
import com.ibm.ws.ast.st.core.internal.util.FileUtil;
import com.ibm.ws.ast.st.v61.core.internal.util.Logger;
import com.ibm.ws.ast.st.v61.core.internal.jmx.WebSphereJMXAgent;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerLifecycleListener;
import org.eclipse.wst.server.core.ServerCore;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class WebSphereV61CorePlugin extends Plugin {
	private static WebSphereV61CorePlugin singleton;

	// Resources.
	private static ResourceBundle resourceStrs = null;

	// The install location of the plugin.
	protected IPath installLocationPath = null;

	// Listener that resets the JMX agent and the server state monitor
	// when a server's JMX settings change.
	private IServerLifecycleListener serverLifecycleListener;

	/**
	 * start() points this classpath variable at implfactory.jar inside the runtime bundle.
	 */
	public static final String WAS_V61_IMPL_FACTORY_PROP = "WAS_V61_IMPL_FACTORY_PROP";

	// VM ID for the WAS V6.1 runtime.
	public static final String WAS_VM_ID = "was.v61.vm";

	public WebSphereV61CorePlugin() {
		super();
		// Set in the constructor, so getInstance() works before start() runs and returns null
		// before construction.
		singleton = this;
	}

	/**
	 * Returns the install location.
	 * 
	 * @return  The install location.
	 */
	public static IPath getInstallLocation() {
		WebSphereV61CorePlugin plugin = getInstance();
		// Computed on first call and cached in the instance afterwards.
		if (plugin.installLocationPath == null) {
			String location = FileUtil.getBundleFullLocationPath(WebSphereV61CorePlugin.getInstance().getBundle());
			plugin.installLocationPath = new Path(location);
		}

		return plugin.installLocationPath;
	}

	/**
	 * Returns the shared instance.
	 */
	public static WebSphereV61CorePlugin getInstance() {
		return singleton;
	}

	/**
	 * Return the plugin state location, or null if it cannot be obtained.
	 * 
	 * @return org.eclipse.core.runtime.IPath
	 */
	public IPath getPluginStateLocation() {
		IPath path = null;
		try {
			// Any exception from getStateLocation becomes null, so callers must handle null.
			path = WebSphereV61CorePlugin.getInstance().getStateLocation();
		} catch (Exception ex) {
			path = null;
		}

		return path;
	}

	/**
	 * Returns the string from the plugin's resource bundle,
	 * or 'key' if not found.
	 *  
	 * @param key	java.lang.String
	 * @return String
	 */
	public static String getResourceStr(String key) {
		// Falls back to the key itself, so a missing bundle or entry shows the key instead of
		// failing.
		String result = key;
		try {
			if (getResourceStrs() != null && key != null)
				result = getResourceStrs().getString(key);
		} catch (MissingResourceException e) {
			// ignore
		}
		return result;
	}

	/**
	 * Returns the formatted string from the plugin's resource bundle,
	 * or 'key' if not found.
	 *  
	 * @param key	java.lang.String
	 * @return String
	 */
	public static String getResourceStr(String key, String arg) {
		String result = key;
		try {
			// result still equals key at this point, so formatting is skipped for a null key.
			if (result != null) {
				result = getResourceStr(key);
				// The argument is looked up as a key too. A value that is not a key passes through
				// unchanged and fills {0}. For example, a server name given as arg fills {0}
				// unless the name is itself a bundle key.
				String s = getResourceStr(arg);
				// MessageFormat treats a single quote as an escape, so bundle text must double it
				// to show one.
				result = MessageFormat.format(result, new Object[] { s });
			}
		} catch (MissingResourceException e) {
			// ignore
		}
		return result;
	}

	/**
	 * Returns the formatted string from the plugin's resource bundle,
	 * or 'key' if not found.
	 *  
	 * @param key	java.lang.String
	 * @return String
	 */
	public static String getResourceStr(String key, String arg1, String arg2) {
		String result = key;
		try {
			if (result != null) {
				result = getResourceStr(key);
				String s1 = getResourceStr(arg1);
				String s2 = getResourceStr(arg2);
				// Same lookup as the one-argument form, filling {0} and {1}.
				result = MessageFormat.format(result, new Object[] { s1, s2 });
			}
		} catch (MissingResourceException e) {
			// ignore
		}
		return result;
	}

	/**
	 * Return the plugin string resource bundle.
	 * 
	 * @return ResourceBundle the plugin resource bundle.
	 */
	public static ResourceBundle getResourceStrs() {
		return resourceStrs;
	}

	/**
	 * Returns the WAS Jvm Id.
	 * @return String   The Jvm Id.
	 */
	public String getWebSphereJvmId() {
		return "";
	}

	/**
	 * Returns the WebSphere Runtime class names and map object location.
	 * 
	 * @return byte[] -- containing the Runtime resources.
	 */
	protected byte[] getWebSphereRuntimeLst() {
		return new byte[0];
	}

	/**
	 * Returns the WebSphere Runtime Plugin Id.
	 * @return String   The Runtime Pluin Id.
	 */
	protected static String getWebSphereRuntimePluginId() {
		return "com.ibm.websphere.v61";
	}

	/**
	 * Returns the WebSphere Tools Plugin Id.
	 * @return String   The Tools Pluin Id.
	 */
	protected static String getWebSphereToolsPluginId() {
		return "com.ibm.ws.ast.st.v61.core";
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);

		// Turn off output log for WAS runtime's common classes.
		try {
			// Silences the root logger's handlers for the whole JVM, not only for WAS classes.
			// java.util.logging loggers forward to the root by default.
			Handler[] handlers = LogManager.getLogManager().getLogger("").getHandlers();
			if (handlers != null) {
				for (int i = 0; i < handlers.length; i++) {
					if (handlers[i] != null) {
						handlers[i].setLevel(Level.OFF);
					}
				}
			}
		} catch (Exception ex) {
			Logger.println(0, this, "start()", "Error: could not turn off WAS logging");
		}

		// Create resource strings.
		try {
			// Loaded only once. If loading fails, getResourceStr keeps returning keys.
			if (resourceStrs == null) {
				resourceStrs = Platform.getResourceBundle(getBundle());
			}
		} catch (MissingResourceException x) {
			// ignore
		}
		if (resourceStrs == null) {
			Logger.println(0, this, "start()", "Error: cannot find the plugin resource file.");
		}
		// Set the java variable of impl factory's jar file.
		String locationStr = null;
		try {
			// The runtime bundle may be absent. A null location is only logged, and any Throwable
			// is caught so startup continues.
			locationStr = FileUtil.getBundleFullLocationPath(Platform.getBundle(WebSphereV61CorePlugin.getWebSphereRuntimePluginId()));
			if (locationStr == null)
				Logger.println(1, this, "start()", "Cannot set the impl factory property jar file java variable.");
			else {
				IPath implFactLocation = new Path(locationStr).append("implfactory.jar");
				IPath s = JavaCore.getClasspathVariable(WAS_V61_IMPL_FACTORY_PROP);
				// Written only when the value differs, because setting a classpath variable makes
				// dependent classpaths be recomputed.
				if (!implFactLocation.equals(s)) {
					JavaCore.setClasspathVariable(WAS_V61_IMPL_FACTORY_PROP, implFactLocation, null);
				}
			}
		} catch (Throwable t) {
			Logger.println(1, this, "start()", "Cannot set the impl factory property jar file java variable.", t);
		}

		serverLifecycleListener = new IServerLifecycleListener() {
			public void serverAdded(IServer server) {
				handleServerSave(server, true);
			}

			public void serverChanged(IServer server) {
				handleServerSave(server, false);
			}

			public void serverRemoved(IServer server) {
				// Do nothing
			}

			public void handleServerSave(IServer server, boolean isAdded) {
				// Every added or changed server arrives here. Servers without both adapters are
				// skipped by the null check below.
				AbstractWASServer abstractServer = (AbstractWASServer) server.loadAdapter(AbstractWASServer.class, null);
				WASServerBehaviour behaviour = (WASServerBehaviour) server.loadAdapter(WASServerBehaviour.class, null);

				if (abstractServer != null && behaviour != null) {
					// If the JMX info has changed, disconnect the JMX agent
					// and restart the server state monitor.
					JmxAgentInfo pageInfo = new JmxAgentInfo(abstractServer);
					// Comparing against the saved info avoids dropping the JMX connection on
					// unrelated server edits.
					if (!pageInfo.equals(behaviour.getOriginalJmxAgentInfo())) {
						behaviour.stopServerStateMonitor();
						behaviour.disconnectWebSphereJmxAgent();

						// An interval of 0 or less leaves the state monitor stopped.
						if (abstractServer.getUpdateServerStateInterval() > 0) {
							behaviour.startServerStateMonitor();
						}
						// Saved so the next save compares against these settings.
						behaviour.setOriginalJmxAgentInfo(pageInfo);
					}

					// Publish state is synced only for changes, not when a server is first added.
					if (!isAdded) {
						behaviour.syncUpUTCPublishState(true, behaviour.getWrdServerId(), abstractServer.getServerAdminHostName(), abstractServer.getServerAdminPortNum(), null);
					}
				}
			}

		};
		ServerCore.addServerLifecycleListener(serverLifecycleListener);
		if (Logger.isLog())
			Logger.println(2, this, "start()", "Finished initializing the plugin: " + getWebSphereToolsPluginId());
	}

	/**
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		if (Logger.isLog())
			Logger.println(2, this, "shutdown()", "Shutting down the plugin: " + getWebSphereToolsPluginId());
		try {
			IServer[] servers = ServerCore.getServers();
			if (servers != null) {
				for (int i = 0; i < servers.length; i++) {
					// getAdapter rather than loadAdapter, so no adapter is created during
					// shutdown. Servers never adapted are skipped.
					AbstractWASServer abstractServer = (AbstractWASServer) servers[i].getAdapter(AbstractWASServer.class);
					WASServerBehaviour behaviour = (WASServerBehaviour) servers[i].getAdapter(WASServerBehaviour.class);
					if (abstractServer != null && behaviour != null) {
						// Depending on the server setting, the server is either stopped or only
						// disconnected. In both cases the monitor is stopped first.
						if (abstractServer.isTerminateServerOnExit()) {
							Logger.println(2, this, "stop()", "Stopping the running WebSphere V6.1 Servers: " + servers[i].getName());
							behaviour.stopServerStateMonitor();
							behaviour.stop(false);
						} else {
							behaviour.stopServerStateMonitor();
							behaviour.disconnectWebSphereJmxAgent();
						}
					}
				}
			}
		} catch (Exception e) {
			if (Logger.isLog())
				Logger.println(2, this, "stop()", "Error when trying to stop running WebSphere V6.1 Servers: " + getWebSphereToolsPluginId(), e);
		}

		// Remove the server lifecycle listener.
		if (serverLifecycleListener != null)
			ServerCore.removeServerLifecycleListener(serverLifecycleListener);

		// Called last, so plugin state stays usable while servers are shut down.
		super.stop(context);
		if (Logger.isLog())
			Logger.println(2, this, "shutdown()", "Finished shutting down the plugin: " + getWebSphereToolsPluginId());
	}

}
