/*
 * Prints what the server adapter knows about the workspace's server, picking a branch by command
 * name. All branches start from ServerCommands.server(), which defines the server on first use,
 * and take the install path and profile name from the WASServer adapter. profile-delete works on a
 * separate copy of the install and returns early. profile reads the profile's files, toggles the
 * three JVM modes once through ServerXmlFileHandler and once through the local config model, and
 * reads each save back through a fresh handler. Any other name (info) queries the live server
 * through the behaviour adapter and JMX.
 */
package com.ibm.ws.ast.st.v61.example;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.management.ObjectName;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerPort;

import com.ibm.ws.ast.st.v61.core.internal.WASServer;
import com.ibm.ws.ast.st.v61.core.internal.WASServerBehaviour;
import com.ibm.ws.ast.st.v61.core.internal.jmx.ServerSecurityObject;
import com.ibm.ws.ast.st.v61.core.internal.jmx.VariableMapFileUtil;
import com.ibm.ws.ast.st.v61.core.internal.jmx.WASConfigModel;
import com.ibm.ws.ast.st.v61.core.internal.jmx.WASConfigModelHelper;
import com.ibm.ws.ast.st.v61.core.internal.jmx.WebSphereJMXAgent;
import com.ibm.ws.ast.st.v61.core.internal.util.ServerXmlFileHandler;

/**
 * The server information and profile commands on the workspace's WAS 6.1 server:
 * <code>info</code> prints what the plug-in reads from the running server (started outside Eclipse with the profile's
 * bin/startServer.sh server1); <code>profile</code> prints what it reads from the profile's files and flips the
 * server.xml modes, once through ServerXmlFileHandler and once through the local config model;
 * <code>profile-delete [name]</code> deletes a profile (default AppSrv01) from a fresh copy of the install, was61-copy.
 */
public class InfoCommands implements ExampleApplication.Command {
	/**
	 * The checks run in order: profile-delete, then profile, then everything else, so any name not
	 * matched earlier falls through to the info branch.
	 */
	public void run(String name, List args) throws Exception {
		IServer server = ServerCommands.server();
		WASServer s = (WASServer) server.loadAdapter(WASServer.class, null);
		String install = s.getWebSphereInstallPath(), profile = s.getProfileName();
		if (name.equals("profile-delete")) {
			// The copy sits in the workspace folder next to the was61 install that ServerCommands
			// uses, so deleting a profile here leaves the server's own profile untouched.
			File copy = ResourcesPlugin.getWorkspace().getRoot().getLocation().append("was61-copy").toFile();
			WasInstall.copy(copy, false);
			// With no argument the profile AppSrv01 is used. Its location is looked up before
			// deleteProfile runs, so the check below can see whether the folder is gone
			// afterwards.
			String p = args.isEmpty() ? "AppSrv01" : (String) args.get(0), location = WASConfigModelHelper.getProfileLocation(copy.getPath(), p);
			System.out.println("profiles of " + copy + ": " + Arrays.asList(WASConfigModelHelper.getProfiles(copy.getPath())));
			// The profile list is printed before and after deletion. A null location counts as not
			// existing.
			System.out.println("deleteProfile(" + p + "): " + WASConfigModelHelper.deleteProfile(copy.getPath(), p) + "; " + location + " exists: "
				+ (location != null && new File(location).exists()) + "; profiles now: " + Arrays.asList(WASConfigModelHelper.getProfiles(copy.getPath())));
			return;
		}
		if (name.equals("profile")) {
			System.out.println("cell: " + WASConfigModelHelper.getCellLevelLocation(install, profile));
			System.out.println("node: " + WASConfigModelHelper.getNodeLevelLocation(install, profile));
			System.out.println("server: " + WASConfigModelHelper.getServerLevelLocation(install, profile, "server1"));
			// The handler, the level locations above and the variable map below all use the same
			// server name, server1.
			ServerXmlFileHandler h = ServerXmlFileHandler.create(install, profile, "server1");
			System.out.println("server.xml: " + modes(h));
			h.setIsJvmDebugModeOn(!h.isJvmDebugModeOn().booleanValue(), true, false);
			h.setIsJvmProfileModeOn(!h.isJvmProfileModeOn());
			h.setIsOptimizedForDevelopmentEnv(!h.isOptimizedDevelopmentEnv());
			// Saving comes before the read-back, and the read-back uses a new handler rather than
			// h, so the printed modes reflect what was written to the file.
			h.save();
			System.out.println("server.xml flipped and saved: " + modes(ServerXmlFileHandler.create(install, profile, "server1")));
			VariableMapFileUtil v = new VariableMapFileUtil(install, profile, "server1");
			String[] names = { "USER_INSTALL_ROOT", "LOG_ROOT", "SERVER_LOG_ROOT" };
			for (int i = 0; i < names.length; i++)
				System.out.println("variable " + names[i] + "=" + v.getVariable(names[i]));
			// The model comes from a static helper and is released in the finally block, so it is
			// released even if a step in between throws.
			WASConfigModel m = WASConfigModelHelper.createLocalConfigModel(s.getProfileLocation(profile));
			try {
				// The stdout file name is printed raw, then expanded by the model's variable map,
				// then by VariableMapFileUtil, so the two substitutions can be compared.
				System.out.println("stdout " + m.getStdOutFilename() + " = " + m.substituteVariableMap(m.getStdOutFilename()) + " = " + v.substitute(m.getStdOutFilename()));
				System.out.println("local config model: debug " + m.isJvmDebugModeOn() + ", profile " + m.isJvmProfileModeOn() + ", optimized " + m.isOptimizedDevelopmentEnv());
				m.setIsJvmDebugModeOn(!m.isJvmDebugModeOn(), true);
				m.setIsJvmProfileModeOn(!m.isJvmProfileModeOn());
				m.setIsOptimizedForDevelopmentEnv(!m.isOptimizedDevelopmentEnv());
				m.save();
				// A fresh handler reads server.xml again to show what the model's save wrote
				// there.
				System.out.println("model flipped and saved, server.xml: " + modes(ServerXmlFileHandler.create(install, profile, "server1")));
				print(m.getServerSecurityObject());
			} finally {
				WASConfigModelHelper.releaseLocalConfigModel();
			}
			return;
		}
		WASServerBehaviour b = (WASServerBehaviour) server.loadAdapter(WASServerBehaviour.class, null);
		System.out.println("base URL: " + b.getBaseURL());
		System.out.println("admin console port: " + b.getAdminConsolePortNum());
		// Every port the server reports is labelled as an HTTP port, whatever its protocol.
		ServerPort[] ports = server.getServerPorts(null);
		for (int i = 0; i < ports.length; i++)
			System.out.println("HTTP port: " + ports[i].getPort());
		System.out.println("ORB bootstrap port: " + b.getOrbBootstrapPort());
		System.out.println("process id: " + b.getProcessId());
		System.out.println("server scope id: " + b.getServerScopeId());
		System.out.println("os.arch: " + b.getJVMProperty("os.arch"));
		// Installed application names come from the JMX agent, which is reached by reflection.
		// getApplicationLst is asked with 0 and 1, matching the labels installed and not
		// installed.
		System.out.println("installed applications: " + agent(b).getInstalledAppNames() + "; the server's modules installed: "
			+ Arrays.asList(b.getApplicationLst(0)) + ", not installed: " + Arrays.asList(b.getApplicationLst(1)));
		// Runs just before the ND queries on the next line, which print its outcome next to the ND
		// settings stored on the server.
		b.initNDServerSettings();
		System.out.println("ND server: " + b.queueIsNDServer() + "; settings: ND " + s.isNDServer() + ", base server " + s.getBaseServerName() + ", match " + b.isNDServerSettingsMatches());
		// Security is read here through a config model built on the behaviour's JMX config service
		// and session, not through the local model used in the profile branch.
		print(new WASConfigModel(b.getJmxConfigService(), b.getJmxSession()).getServerSecurityObject());
	}

	private static String modes(ServerXmlFileHandler h) {
		return "debug " + h.isJvmDebugModeOn() + ", profile " + h.isJvmProfileModeOn() + ", optimized " + h.isOptimizedDevelopmentEnv();
	}

	/**
	 * Enablement, user and password are all read against the one security entry fetched first.
	 */
	private static void print(ServerSecurityObject security) {
		ObjectName entry = security.getSecurityEntry();
		System.out.println("security enabled: " + security.getIsSecurityEnabled(entry) + ", user " + security.getSecurityUserID(entry) + ", password " + security.getSecurityUserPasswd(entry));
	}

	/** Returns the behaviour's JMX agent (WASServerBehaviour.getWebSphereJmxAgent is protected). */
	public static WebSphereJMXAgent agent(WASServerBehaviour b) throws Exception {
		// getDeclaredMethod finds only methods that WASServerBehaviour itself declares, not
		// inherited ones. setAccessible lifts the protected access so invoke can call the method
		// from this class.
		Method m = WASServerBehaviour.class.getDeclaredMethod("getWebSphereJmxAgent", new Class[0]);
		m.setAccessible(true);
		// Any exception thrown by the method arrives wrapped in an InvocationTargetException.
		return (WebSphereJMXAgent) m.invoke(b, new Object[0]);
	}
}
