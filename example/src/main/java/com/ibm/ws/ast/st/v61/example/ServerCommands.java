/*
 * Defines the workspace's server and reports on it. server() is the shared entry point for every
 * command: it returns the server with id was61-server if it exists. Otherwise it creates, in
 * order, the install copy, the runtime and the server, taking the admin port from the profile's
 * serverindex.xml. run, used for define, prints that server and its profiles, stores a security
 * password through a working copy (secret by default) and reads it back, and checks which EAR
 * versions the server accepts.
 */
package com.ibm.ws.ast.st.v61.example;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.Module;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;

import com.ibm.ws.ast.st.v61.core.internal.WASServer;

/**
 * The server commands, as the Servers view does them: <code>define</code> creates (once per workspace) a WAS 6.1
 * runtime "was61" on a copy of the stand-in install in the workspace folder (was61, free ports) and a WAS 6.1 server
 * "was61-server" on profile AppSrv01 whose admin port is the profile's SOAP port.
 */
public class ServerCommands implements ExampleApplication.Command {
	/**
	 * Captures the port digits of the endPoint element that directly follows the
	 * SOAP_CONNECTOR_ADDRESS name. For text like SOAP_CONNECTOR_ADDRESS"><endPoint host="h"
	 * port="12345", group 1 is 12345.
	 */
	private static final Pattern SOAP_PORT = Pattern.compile("SOAP_CONNECTOR_ADDRESS\"><endPoint [^>]*port=\"(\\d+)\"");

	public void run(String name, List args) throws Exception {
		IServer server = server();
		// The admin port attribute reads as 0 when it was never set.
		System.out.println("server " + server.getId() + " (" + server.getServerType().getId() + ") on "
			+ server.getRuntime().getLocation() + ", admin port " + ((Server) server).getAttribute("serverAdminPortNum", 0)
			+ ", state " + server.getServerState());
		WASServer was = (WASServer) server.loadAdapter(WASServer.class, null);
		String[] profiles = was.getProfileNames();
		for (int i = 0; i < profiles.length; i++)
			System.out.println("profile " + profiles[i] + " at " + was.getProfileLocation(profiles[i]));
		IServerWorkingCopy wc = server.createWorkingCopy();
		((WASServer) wc.loadAdapter(WASServer.class, null)).setSecurityPasswd(args.isEmpty() ? "secret" : (String) args.get(0));
		wc.save(true, null);
		// Prints the raw stored attribute next to the adapter's getter, so the stored form and the
		// value read back can be compared.
		System.out.println("securityPasswd stored " + ((Server) server).getAttribute("securityPasswd", "") + ", read back " + was.getSecurityPasswd());
		String[] versions = { "1.2", "1.3", "1.4", "5.0" };
		for (int i = 0; i < versions.length; i++)
			System.out.println("EAR " + versions[i] + " supported: " + was.isEarSupported(new Module(null, "ear", "ear", "jst.ear", versions[i], null)));
	}

	/**
	 * Returns the WAS 6.1 server of this workspace, defining it and its runtime on a copy of the stand-in install
	 * the first time.
	 */
	public static IServer server() throws Exception {
		// The server id is fixed, so later calls, including those in later runs on the same
		// workspace, return here and skip all creation.
		IServer server = ServerCore.findServer("was61-server");
		if (server != null)
			return server;
		NullProgressMonitor monitor = new NullProgressMonitor();
		File install = ResourcesPlugin.getWorkspace().getRoot().getLocation().append("was61").toFile();
		// The install is copied only when the folder is absent; an existing folder is reused as it
		// is.
		if (!install.exists())
			WasInstall.copy(install, true);
		// The runtime is looked up on its own, so one left over from an earlier run whose server
		// was removed is reused rather than created again.
		IRuntime runtime = ServerCore.findRuntime("was61");
		if (runtime == null) {
			IRuntimeWorkingCopy rwc = ServerCore.findRuntimeType("com.ibm.ws.ast.st.runtime.v61").createRuntime("was61", monitor);
			rwc.setLocation(new Path(install.getAbsolutePath()));
			runtime = rwc.save(true, monitor);
		}
		IServerWorkingCopy wc = ServerCore.findServerType("com.ibm.ws.ast.st.v61.server").createServer("was61-server", null, runtime, monitor);
		wc.setHost("localhost");
		File serverIndex = new File(install, "profiles/AppSrv01/config/cells/localhostNode01Cell/nodes/localhostNode01/serverindex.xml");
		// serverindex.xml is read whole as UTF-8. The result of find() is not checked, so a file
		// with no SOAP endpoint makes group(1) throw IllegalStateException.
		Matcher m = SOAP_PORT.matcher(new String(Files.readAllBytes(serverIndex.toPath()), "UTF-8"));
		m.find();
		((ServerWorkingCopy) wc).setAttribute("serverAdminPortNum", Integer.parseInt(m.group(1)));
		((ServerWorkingCopy) wc).setAttribute("profileName", "AppSrv01");
		// The saved server is returned, and later findServer calls find that same server.
		return wc.save(true, monitor);
	}
}
