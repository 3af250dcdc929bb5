package com.ibm.ws.ast.st.v61.example.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.ws.ast.st.v61.core.internal.WASServer;
import com.ibm.ws.ast.st.v61.core.internal.WASServerBehaviour;
import com.ibm.ws.ast.st.v61.core.internal.jmx.ServerSecurityObject;
import com.ibm.ws.ast.st.v61.core.internal.jmx.WASConfigModel;
import com.ibm.ws.ast.st.v61.core.internal.util.Logger;
import com.ibm.ws.ast.st.v61.example.InfoCommands;
import com.ibm.ws.ast.st.v61.example.PublishCommands;
import com.ibm.ws.ast.st.v61.example.ServerCommands;

/**
 * What WASServerBehaviour and WASServer read from a server started outside Eclipse (the profile's startServer.sh).
 */
public class ServerInfoTest {
	private static IServer server;
	private static File profile;
	private static String started;
	/**
	 * Maps each endPointName of serverindex.xml to its port, read before the server starts.
	 */
	private static Map ports = new HashMap();

	/** Starts server1 with an installed application Sample, until the plug-in sees it started; reads the ports of serverindex.xml. */
	@BeforeClass
	public static void start() throws Exception {
		server = ServerCommands.server();
		profile = server.getRuntime().getLocation().append("profiles/AppSrv01").toFile();
		// An empty Sample.ear folder makes Sample show up as installed. stop() deletes it, which
		// works only while it stays empty.
		new File(profile, "installedApps/localhostNode01Cell/Sample.ear").mkdirs();
		File index = new File(profile, "config/cells/localhostNode01Cell/nodes/localhostNode01/serverindex.xml");
		// An entry matches only if its endPoint element follows the name directly. Entries that do
		// not match are left out of the map.
		Matcher m = Pattern.compile("endPointName=\"(\\w+)\"><endPoint [^>]*port=\"(\\d+)\"").matcher(new String(Files.readAllBytes(index.toPath()), "UTF-8"));
		while (m.find())
			ports.put(m.group(1), Integer.valueOf(m.group(2)));
		// The trimmed script output is kept; info() checks that it ends with the process id.
		started = script("startServer.sh");
		PublishCommands.started();
	}

	/** Stops server1 and waits until the plug-in sees it stopped. */
	@AfterClass
	public static void stop() throws Exception {
		script("stopServer.sh");
		new File(profile, "installedApps/localhostNode01Cell/Sample.ear").delete();
		// Waits at most 200 × 100 ms = 20 s for the plug-in to see the server stopped.
		for (int i = 0; i < 200 && server.getServerState() != IServer.STATE_STOPPED; i++)
			Thread.sleep(100);
	}

	private static String script(String name) throws Exception {
		Process p = new ProcessBuilder(new String[] { "sh", new File(profile, "bin/" + name).getPath(), "server1" }).redirectErrorStream(true).start();
		// \A reads the whole output as one token, stderr included, until the script closes it.
		// Empty output throws.
		String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
		// On a nonzero exit the script's output becomes the failure message.
		assertEquals(out, 0, p.waitFor());
		return out.trim();
	}

	private static WASServerBehaviour behaviour() {
		return (WASServerBehaviour) server.loadAdapter(WASServerBehaviour.class, null);
	}

	private static void set(String key, String value) throws Exception {
		ServerWorkingCopy wc = (ServerWorkingCopy) server.createWorkingCopy();
		wc.setAttribute(key, value);
		wc.save(true, null);
	}

	/** Base URL, admin console, HTTP and ORB ports, process id, scope id, JVM property, installed apps, security. */
	@Test
	public void info() throws Exception {
		WASServerBehaviour b = behaviour();
		assertEquals("http://localhost:" + ports.get("WC_defaulthost"), b.getBaseURL());
		assertEquals(ports.get("WC_adminhost"), b.getAdminConsolePortNum());
		ServerPort[] http = server.getServerPorts(null);
		// Exactly two HTTP ports: the default one first, then the secure one.
		assertEquals(2, http.length);
		assertEquals(ports.get("WC_defaulthost"), new Integer(http[0].getPort()));
		assertEquals(ports.get("WC_defaulthost_secure"), new Integer(http[1].getPort()));
		assertEquals(ports.get("BOOTSTRAP_ADDRESS"), b.getOrbBootstrapPort());
		// The startup output must end with "process id is " followed by the id the behaviour
		// reports.
		assertTrue(started, started.endsWith("process id is " + b.getProcessId()));
		assertEquals("localhostNode01Cell/localhostNode01/server1", b.getServerScopeId());
		assertEquals(System.getProperty("os.arch"), b.getJVMProperty("os.arch"));
		assertEquals(Collections.singletonList("Sample"), InfoCommands.agent(b).getInstalledAppNames());
		ServerSecurityObject security = new WASConfigModel(b.getJmxConfigService(), b.getJmxSession()).getServerSecurityObject();
		ObjectName entry = security.getSecurityEntry();
		assertEquals(Boolean.FALSE, security.getIsSecurityEnabled(entry));
		assertEquals("wasadmin", security.getSecurityUserID(entry));
	}

	/** With info lines logged, a new connection logs its JMX properties but not the key and trust store passwords. */
	@Test
	public void connectLogsNoStorePasswords() throws Exception {
		// threshold is a private static field. It is set to 2 for the reconnect only and restored
		// in finally, along with System.err.
		Field threshold = Logger.class.getDeclaredField("threshold");
		threshold.setAccessible(true);
		int level = threshold.getInt(null);
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		threshold.setInt(null, 2);
		// The log is captured from System.err while the reconnect runs.
		System.setErr(new PrintStream(log, true));
		try {
			behaviour().reconnectJmxAgent();
		} finally {
			System.setErr(err);
			threshold.setInt(null, level);
		}
		assertTrue(log.toString(), log.toString().indexOf("javax.net.ssl.keyStoreType=JKS") >= 0);
		// "WebAS" must not appear anywhere in the captured log.
		assertTrue(log.toString(), log.toString().indexOf("WebAS") < 0);
	}

	/** The ND settings match while the base server name is the running server's; initNDServerSettings takes it. */
	@Test
	public void ndSettings() throws Exception {
		set("baseServerName", "server2");
		// The base server name server2 differs from the running server1, so the settings must not
		// match.
		assertFalse(behaviour().isNDServerSettingsMatches());
		// After this call the base server name is taken from the running server.
		behaviour().initNDServerSettings();
		WASServer s = (WASServer) server.loadAdapter(WASServer.class, null);
		assertFalse(s.isNDServer());
		assertEquals("server1", s.getBaseServerName());
		assertTrue(behaviour().isNDServerSettingsMatches());
	}

	/** With security on, the base URL and the admin console use https and the secure ports. */
	@Test
	public void secure() throws Exception {
		set("isSecurityEnabled", "true");
		// finally turns security off again, so the other tests see it off.
		try {
			assertEquals("https://localhost:" + ports.get("WC_defaulthost_secure"), behaviour().getBaseURL());
			assertEquals(ports.get("WC_adminhost_secure"), behaviour().getAdminConsolePortNum());
		} finally {
			set("isSecurityEnabled", "false");
		}
	}

	/** A new server, not saved yet, has no behaviour and so no ports. */
	@Test
	public void portsOfNewServer() throws Exception {
		// The server is created but never saved, so it has no ports.
		assertEquals(0, server.getServerType().createServer("was61-new", null, server.getRuntime(), null).getServerPorts(null).length);
	}
}
