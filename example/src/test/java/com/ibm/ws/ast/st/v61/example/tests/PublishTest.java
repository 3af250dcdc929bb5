package com.ibm.ws.ast.st.v61.example.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.etools.wrd.websphere.WASPublisherFactory;
import com.ibm.ws.ast.st.v61.core.internal.WASServerBehaviour;
import com.ibm.ws.ast.st.v61.core.internal.jmx.NotificationHelper;
import com.ibm.ws.ast.st.v61.example.PublishCommands;
import com.ibm.ws.ast.st.v61.example.ServerCommands;

/**
 * Through WTP and WASServerBehaviour, on the stand-in server started outside Eclipse (the profile's startServer.sh)
 * unless it runs already: publishing EAR projects, starting and stopping applications, the UTC.
 */
public class PublishTest {
	private static IServer server;
	private static WASServerBehaviour behaviour;
	/**
	 * true only when this class started the server, so a server that was already running is left
	 * running.
	 */
	private static boolean started;

	@BeforeClass
	public static void start() throws Exception {
		// A server in any state other than started is started through the profile's script.
		started = ServerCommands.server().getServerState() != IServer.STATE_STARTED;
		if (started)
			script("startServer.sh");
		server = PublishCommands.started();
		behaviour = (WASServerBehaviour) server.loadAdapter(WASServerBehaviour.class, null);
	}

	/** Removes the EARs from the server (a publish uninstalls them) and their projects, then stops the server if it started it. */
	@AfterClass
	public static void stop() throws Exception {
		// Each module is removed in its own saved working copy.
		IModule[] modules = server.getModules();
		for (int i = 0; i < modules.length; i++)
			modify(null, modules[i]);
		// The publish uninstalls the removed EARs before their projects are deleted.
		assertTrue(server.publish(IServer.PUBLISH_INCREMENTAL, null).isOK());
		String[] projects = { "PubEAR", "PubEARWeb", "AppEAR", "AppEARWeb" };
		for (int i = 0; i < projects.length; i++)
			ResourcesPlugin.getWorkspace().getRoot().getProject(projects[i]).delete(true, null);
		if (started)
			script("stopServer.sh");
		// Waits at most 200 × 100 ms = 20 s for STOPPED, then goes on regardless.
		for (int i = 0; started && i < 200 && server.getServerState() != IServer.STATE_STOPPED; i++)
			Thread.sleep(100);
	}

	private static void script(String name) throws Exception {
		String bin = ServerCommands.server().getRuntime().getLocation().append("profiles/AppSrv01/bin/").toOSString();
		// The script's output goes to the test log. Its exit code is not checked.
		new ProcessBuilder("sh", bin + name, "server1").inheritIO().start().waitFor();
	}

	/** Returns the EAR project's module (with web project &lt;name&gt;Web), added to the server if it is not, and published. */
	private static IModule add(String name) throws Exception {
		IModule ear = PublishCommands.ear(name, name + "Web");
		// Both state tests use AppEAR, so it is added only if the server does not have it yet.
		if (!Arrays.asList(server.getModules()).contains(ear))
			modify(ear, null);
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null); // WTP's module cache is rebuilt by the build
		assertTrue(server.publish(IServer.PUBLISH_INCREMENTAL, null).isOK());
		return ear;
	}

	private static void modify(IModule add, IModule remove) throws Exception {
		IServerWorkingCopy wc = server.createWorkingCopy();
		// A null array means nothing is added or removed on that side.
		wc.modifyModules(add == null ? null : new IModule[] { add }, remove == null ? null : new IModule[] { remove }, null);
		wc.save(true, null);
	}

	/**
	 * A null text deletes the file. Any change is built and then published with the given kind.
	 */
	private static void publish(int kind, String file, String text) throws Exception {
		IProject web = ResourcesPlugin.getWorkspace().getRoot().getProject("PubEARWeb");
		if (text == null)
			web.getFile(file).delete(true, null);
		else if (web.getFile(file).exists())
			web.getFile(file).setContents(new ByteArrayInputStream(text.getBytes()), true, false, null);
		else
			web.getFile(file).create(new ByteArrayInputStream(text.getBytes()), true, null);
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		assertTrue(server.publish(kind, null).isOK());
	}

	/**
	 * A new EAR is installed with publish states NONE; new, changed and deleted files reach it as a delta (a file
	 * only the server has stays), a full publish installs it anew, a removed EAR is uninstalled.
	 */
	@Test
	public void publishAddChangeRemove() throws Exception {
		IModule ear = add("PubEAR");
		File app = new File(PublishCommands.installed(server), "PubEAR.ear"), war = new File(app, "PubEARWeb.war");
		assertEquals("<html>Hello</html>", new String(Files.readAllBytes(new File(war, "index.html").toPath())));
		assertEquals(IServer.PUBLISH_STATE_NONE, server.getServerPublishState());
		// The module path of the web module is the EAR followed by its child.
		assertEquals(IServer.PUBLISH_STATE_NONE, server.getModulePublishState(new IModule[] { ear, server.getChildModules(new IModule[] { ear }, null)[0] }));
		// The marker exists only on the server. An incremental publish must keep it; a full
		// publish must remove it.
		File marker = new File(app, "marker");
		marker.createNewFile();
		publish(IServer.PUBLISH_INCREMENTAL, "WebContent/index.html", "v2");
		publish(IServer.PUBLISH_INCREMENTAL, "WebContent/new.html", "new");
		assertEquals("v2", new String(Files.readAllBytes(new File(war, "index.html").toPath())));
		assertTrue(new File(war, "new.html").exists());
		publish(IServer.PUBLISH_INCREMENTAL, "WebContent/new.html", null);
		assertFalse(new File(war, "new.html").exists());
		assertTrue(marker.exists());
		// A full publish installs the EAR anew, which drops the marker.
		publish(IServer.PUBLISH_FULL, "WebContent/index.html", "v3");
		assertFalse(marker.exists());
		assertTrue(new File(war, "index.html").exists());
		modify(null, ear);
		assertTrue(server.publish(IServer.PUBLISH_INCREMENTAL, null).isOK());
		assertFalse(app.exists());
	}

	/**
	 * Stop, start and restart the application through the server; getModuleState follows the server, also after
	 * a stop of the stopped application fails.
	 */
	@Test
	public void startStopApplication() throws Exception {
		IModule[] ear = { add("AppEAR") };
		server.stopModule(ear, null);
		assertEquals(IServer.STATE_STOPPED, behaviour.getModuleState(ear[0]));
		// Stopping an already stopped application fails, but the state must stay STOPPED.
		server.stopModule(ear, null);
		assertEquals(IServer.STATE_STOPPED, behaviour.getModuleState(ear[0]));
		server.startModule(ear, null);
		assertEquals(IServer.STATE_STARTED, behaviour.getModuleState(ear[0]));
		server.restartModule(ear, null);
		assertEquals(IServer.STATE_STARTED, behaviour.getModuleState(ear[0]));
	}

	/**
	 * The EAR listener made with the behaviour calls it back on its notification types only; the callback takes
	 * the module state from the server on a known state change only.
	 */
	@Test
	public void earListener() throws Exception {
		IModule[] ear = { add("AppEAR") };
		// The listener reacts to j2ee.state.running only.
		NotificationListener l = NotificationHelper.getInstance().createNotificationListener(Collections.singletonList("j2ee.state.running"), behaviour);
		server.stopModule(ear, null);
		// The application is stopped, so even a running notification leaves STOPPED: the state
		// comes from the server, not from the notification type.
		l.handleNotification(new Notification("j2ee.state.running", "AppEAR", 1), "AppEAR");
		assertEquals(IServer.STATE_STOPPED, server.getModuleState(ear));
		server.startModule(ear, null);
		// A stopped notification is not among the listener's types, and an unknown state change is
		// ignored, so the cached state stays STOPPED although the application runs.
		l.handleNotification(new Notification("j2ee.state.stopped", "AppEAR", 2), "AppEAR");
		behaviour.handleEarStateChangeEvent("AppEAR", "j2ee.state.unknown", l);
		assertEquals(IServer.STATE_STOPPED, server.getModuleState(ear));
		// A running notification now makes the callback take STARTED from the server.
		l.handleNotification(new Notification("j2ee.state.running", "AppEAR", 3), "AppEAR");
		assertEquals(IServer.STATE_STARTED, server.getModuleState(ear));
	}

	/** With the UTC on, synchronousPublishUTC installs IBMUTC; turned off, the sync on save removes it. */
	@Test
	public void utcFollowsSetting() throws Exception {
		utc(true);
		// The UTC is removed first, so the synchronous publish has to install it from nothing.
		WASPublisherFactory.getPublisher().deleteApplication(behaviour.getWrdServerId(), "IBMUTC", null);
		assertFalse(behaviour.isUTCPublished());
		assertTrue(behaviour.synchronousPublishUTC(null).isOK());
		assertTrue(new File(PublishCommands.installed(server), "IBMUTC.ear/META-INF/application.xml").exists());
		assertTrue(behaviour.isUTCPublished());
		// Saving with the UTC off triggers the sync that removes it.
		utc(false);
		assertFalse(behaviour.isUTCPublished());
	}

	private static void utc(boolean on) throws Exception {
		// setAttribute is called through the internal ServerWorkingCopy class.
		IServerWorkingCopy wc = server.createWorkingCopy();
		((ServerWorkingCopy) wc).setAttribute("isUTCEnabled", on);
		wc.save(true, null);
	}
}
