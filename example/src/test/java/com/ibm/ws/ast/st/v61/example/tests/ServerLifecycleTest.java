package com.ibm.ws.ast.st.v61.example.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.internal.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.Bundle;

import com.ibm.ws.ast.st.v61.core.internal.WASServer;
import com.ibm.ws.ast.st.v61.core.internal.WASServerBehaviour;
import com.ibm.ws.ast.st.v61.core.internal.WebSphereV61CorePlugin;
import com.ibm.ws.ast.st.v61.core.internal.jmx.WASConfigModelHelper;
import com.ibm.ws.ast.st.v61.core.internal.jmx.WebSphereGenericJMXAgent;
import com.ibm.ws.ast.st.v61.core.internal.util.BatchProcessLaunchConfigurationDelegate;
import com.ibm.ws.ast.st.v61.core.internal.util.ServerXmlFileHandler;
import com.ibm.ws.ast.st.v61.example.LifecycleCommands;
import com.ibm.ws.ast.st.v61.example.ServerCommands;

/**
 * The lifecycle of the one WAS 6.1 server, in name order: run, restart debug, stop, start debug, stop by name,
 * profile, stopped and started outside Eclipse, plug-in stop. Each step starts where the last ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerLifecycleTest {
	/**
	 * Static because each test starts from the state the one before it left; restartPlugin
	 * replaces behaviour.
	 */
	private static IServer server;
	private static WASServer was;
	private static WASServerBehaviour behaviour;
	private static IServerWorkingCopy settings;
	private static File xml;
	private static byte[] xmlBytes;

	/** Stops the server if it runs, keeps its settings and server.xml, and sets the state monitor's interval to 500 ms. */
	@BeforeClass
	public static void start() throws Exception {
		server = ServerCommands.server();
		was = (WASServer) server.loadAdapter(WASServer.class, null);
		behaviour = (WASServerBehaviour) server.loadAdapter(WASServerBehaviour.class, null);
		// Stops first so a_startRun starts a stopped server; false asks for a normal stop, not a
		// forced one.
		if (server.getServerState() != IServer.STATE_STOPPED)
			server.synchronousStop(false);
		// Taken before any change, so restore can put the settings back as they were here.
		settings = server.createWorkingCopy();
		xml = new File(WASConfigModelHelper.getServerLevelLocation(was.getWebSphereInstallPath(), was.getProfileName(), "server1"), "server.xml");
		// Debug and profile starts rewrite server.xml, so its bytes are kept to be written back
		// unchanged.
		xmlBytes = Files.readAllBytes(xml.toPath());
		LifecycleCommands.save(server, "updateServerStateInterval", "500");
	}

	/** Puts the settings and server.xml back. */
	@AfterClass
	public static void restore() throws Exception {
		// The save is forced because the tests saved the server after this copy was taken, and an
		// unforced save refuses an older copy.
		Files.write(xml.toPath(), xmlBytes);
		settings.save(true, null);
	}

	private static ServerXmlFileHandler serverXml() throws Exception {
		return ServerXmlFileHandler.create(was.getWebSphereInstallPath(), was.getProfileName(), was.getBaseServerName());
	}

	/**
	 * Polls the first process's output up to 50 times, 100 ms apart (about 5 s), until the server
	 * reports open for e-business. On timeout it returns what it has, so the caller's check fails
	 * instead of hanging.
	 */
	private static String output() throws Exception {
		String s = "";
		for (int i = 0; i < 50 && s.indexOf("open for e-business") < 0; i++, Thread.sleep(100))
			s = ((Server) server).getExistingLaunch().getProcesses()[0].getStreamsProxy().getOutputStreamMonitor().getContents();
		return s;
	}

	/** Runs a script of the profile's bin folder on server1, as a user outside Eclipse does, and checks it succeeded. */
	private static void script(String name) throws Exception {
		// The profile is named AppSrv01, while the script's argument names the server, server1.
		String bin = was.getProfileLocation("AppSrv01") + "/bin/";
		// waitFor blocks until the script exits; only exit code 0 passes.
		assertEquals(0, Runtime.getRuntime().exec(new String[] { bin + name, "server1" }).waitFor());
	}

	/**
	 * Waits through LifecycleCommands, then requires both the started state and the mode asked
	 * for.
	 */
	private static void assertStarted(String mode) throws Exception {
		LifecycleCommands.started(server, mode);
		assertEquals(IServer.STATE_STARTED, server.getServerState());
		assertEquals(mode, server.getMode());
	}

	private static void assertStopped(String pid) throws Exception {
		// The state can reach STOPPED before the process exits, so the pid is then watched for up
		// to 5 s (50 × 100 ms). The /proc check needs Linux.
		assertTrue(LifecycleCommands.waitFor(server, IServer.STATE_STOPPED, 30));
		for (int i = 0; i < 50 && new File("/proc/" + pid).exists(); i++)
			Thread.sleep(100);
		assertFalse(new File("/proc/" + pid).exists());
	}

	/** Start runs startServer.sh with debug mode off; the server's SystemOut.log is the launch's process output. */
	@Test
	public void a_startRun() throws Exception {
		server.synchronousStart("run", null);
		assertStarted("run");
		// Compared with Boolean.FALSE, so a null result also fails.
		assertEquals(Boolean.FALSE, serverXml().isJvmDebugModeOn());
		assertTrue(output().indexOf("WSVR0001I: Server server1 open for e-business") >= 0);
	}

	/** Restart in debug mode turns debug mode on through the config service; the restarted server gets the debugger. */
	@Test
	public void b_restartDebug() throws Exception {
		// Starts from the run-mode server that a_startRun left.
		server.restart("debug", (IProgressMonitor) null);
		assertStarted("debug");
		assertEquals(Boolean.TRUE, serverXml().isJvmDebugModeOn());
		assertEquals(serverXml().getDebugPortNum(), was.getDebugPortNum());
	}

	/** Stop ends the server process. */
	@Test
	public void c_stop() throws Exception {
		// Taken while the server runs, so the test can check afterward that this process is gone.
		String pid = behaviour.getProcessId();
		server.synchronousStop(false);
		assertStopped(pid);
	}

	/**
	 * A start of a server started outside after the state monitor's last look reconnects to it and takes it as
	 * started, without launching startServer.sh again.
	 */
	@Test
	public void cb_startStartedOutside() throws Exception {
		// The name cb_ sorts between c_stop and d_debugPortInUse. A 60000 ms interval keeps the
		// monitor from seeing the outside start before synchronousStart; at 500 ms it could see it
		// first.
		LifecycleCommands.save(server, "updateServerStateInterval", "60000");
		try {
			script("startServer.sh");
			// Launches made from here on are checked; any of the batch process type would mean
			// startServer.sh ran again.
			int launches = DebugPlugin.getDefault().getLaunchManager().getLaunches().length;
			server.synchronousStart("run", null);
			assertStarted("run");
			ILaunch[] all = DebugPlugin.getDefault().getLaunchManager().getLaunches();
			for (int i = launches; i < all.length; i++)
				assertFalse(BatchProcessLaunchConfigurationDelegate.BATCH_PROCESS_LAUNCH_CONFIG_TYPE.equals(all[i].getLaunchConfiguration().getType().getIdentifier()));
		} finally {
			// Goes back to 500 ms even when the test fails, so h_outside sees outside stops and
			// starts quickly.
			LifecycleCommands.save(server, "updateServerStateInterval", "500");
		}
		// Leaves the server stopped, as d_debugPortInUse expects.
		c_stop();
	}

	/** A debug start with the debug port taken fails and leaves the server stopped. */
	@Test
	public void d_debugPortInUse() throws Exception {
		// Holding the debug port makes the debug start find it taken.
		ServerSocket s = new ServerSocket(serverXml().getDebugPortNum());
		try {
			server.synchronousStart("debug", null);
			// fail throws AssertionError, which the CoreException catch does not take.
			fail();
		} catch (CoreException e) {
			// The error message must name the taken port.
			assertTrue(e.getMessage(), e.getMessage().indexOf("" + s.getLocalPort()) >= 0);
		} finally {
			// Frees the port for e_startDebug.
			s.close();
		}
		assertEquals(IServer.STATE_STOPPED, server.getServerState());
	}

	/** A debug start starts the server with JDWP on the debug port read through JMX, and attaches JDT's debugger. */
	@Test
	public void e_startDebug() throws Exception {
		server.synchronousStart("debug", null);
		assertStarted("debug");
		// JDWP prints this line when it listens on the port.
		assertTrue(output().indexOf("Listening for transport dt_socket at address: " + was.getDebugPortNum()) >= 0);
		ILaunch launch = ((Server) server).getExistingLaunch();
		IDebugTarget target = launch.getDebugTargets()[0];
		// Keeps the text inside the last brackets, e.g. "server1 [localhost:7777]" gives
		// "localhost:7777".
		assertEquals("localhost:" + was.getDebugPortNum(), target.getName().replaceAll(".*\\[|\\]", ""));
	}

	/** WebSphereGenericJMXAgent stops the server by name. */
	@Test
	public void f_stopByName() throws Exception {
		String pid = behaviour.getProcessId();
		Properties p = new Properties();
		// Connects through the SOAP connector on the server's admin port.
		p.setProperty("type", "SOAP");
		p.setProperty("host", "localhost");
		p.setProperty("port", "" + was.getServerAdminPortNum());
		new WebSphereGenericJMXAgent().stop("server1", p, false);
		assertStopped(pid);
	}

	/** A profile start puts the profiler flags into server.xml. */
	@Test
	public void g_startProfile() throws Exception {
		server.synchronousStart("profile", null);
		assertStarted("profile");
		assertTrue(serverXml().isJvmProfileModeOn());
		// A profile start after e_startDebug's debug start turns debug mode off again.
		assertEquals(Boolean.FALSE, serverXml().isJvmDebugModeOn());
	}

	/** The state monitor finds a server stopped, then started, with the profile's scripts. */
	@Test
	public void h_outside() throws Exception {
		script("stopServer.sh");
		// Stopped outside Eclipse, so only the state monitor can see it.
		assertTrue(LifecycleCommands.waitFor(server, IServer.STATE_STOPPED, 30));
		script("startServer.sh");
		// The server started outside is taken in profile mode, the mode of g_startProfile's start.
		assertStarted("profile");
	}

	/**
	 * Stopping the plug-in disconnects a server, or stops it when marked terminate-on-exit; the behaviour WTP makes
	 * anew after the plug-in's restart finds it stopped.
	 */
	@Test
	public void i_pluginStop() throws Exception {
		// Read before the restarts, since restartPlugin replaces behaviour.
		String pid = behaviour.getProcessId();
		restartPlugin();
		// With terminate-on-exit as it was before this test, the plug-in stop only disconnects,
		// and the process lives on.
		assertTrue(new File("/proc/" + pid).exists());
		LifecycleCommands.save(server, "isTerminateServerOnExit", "true");
		// Now marked terminate-on-exit, the plug-in stop ends the process.
		restartPlugin();
		assertStopped(pid);
	}

	/** Stops and starts the core plug-in; WTP drops the server's delegates in a job after the stop, then loads new ones. */
	private static void restartPlugin() throws Exception {
		Bundle core = WebSphereV61CorePlugin.getInstance().getBundle();
		core.stop();
		core.start();
		// Waits up to 10 s (200 × 50 ms) for WTP's job to drop the old behaviour; loading before
		// that could give back the old one.
		for (int i = 0; i < 200 && server.getAdapter(WASServerBehaviour.class) == behaviour; i++)
			Thread.sleep(50);
		// Loads the newly made behaviour for the later checks.
		behaviour = (WASServerBehaviour) server.loadAdapter(WASServerBehaviour.class, null);
	}
}
