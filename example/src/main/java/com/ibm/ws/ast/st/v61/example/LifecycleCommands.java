/*
 * Drives the workspace server's lifecycle through the generic server API and the
 * WASServerBehaviour adapter, then reports elapsed times and the resulting state. Every command
 * resolves the server and both adapters, takes its first argument (run if absent) and records a
 * start time t that every report measures from. Start and restart return before the state monitor
 * has finished, so started() polls state, mode and debugger before print reports. The stop
 * branches note the process id first, then poll both the server state and the process's /proc
 * entry. waitFor is also used by PublishCommands to wait for a server started outside Eclipse.
 */
package com.ibm.ws.ast.st.v61.example;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;

import com.ibm.ws.ast.st.v61.core.internal.WASServer;
import com.ibm.ws.ast.st.v61.core.internal.WASServerBehaviour;
import com.ibm.ws.ast.st.v61.core.internal.jmx.WebSphereGenericJMXAgent;
import com.ibm.ws.ast.st.v61.core.internal.util.ServerXmlFileHandler;

/**
 * The server's lifecycle, as the Servers view and the server editor do it: <code>save &lt;attribute&gt; &lt;value&gt;</code>
 * <code>start [run|debug|profile]</code>, <code>stop</code>, <code>terminate</code>,
 * <code>stop-by-name &lt;server&gt;</code>, <code>restart [mode]</code>, <code>watch &lt;seconds&gt;</code>.
 */
public class LifecycleCommands implements ExampleApplication.Command {
	/** IServer.STATE_* names. */
	public static final String[] STATES = { "UNKNOWN", "STARTING", "STARTED", "STOPPING", "STOPPED" };

	public void run(String name, List args) throws Exception {
		IServer server = ServerCommands.server();
		WASServer was = (WASServer) server.loadAdapter(WASServer.class, null);
		WASServerBehaviour behaviour = (WASServerBehaviour) server.loadAdapter(WASServerBehaviour.class, null);
		// run is the default launch mode for start and restart. For save, arg is the attribute
		// name and args.get(1) is the value; for watch, arg is the number of seconds. Both of
		// these expect their arguments to be given.
		String arg = args.isEmpty() ? "run" : (String) args.get(0);
		long t = System.currentTimeMillis();
		if (name.equals("save")) {
			// The JMX agent info is captured before the save and compared with equals afterwards,
			// so the report tells whether the attribute changed the connection settings.
			Object info = behaviour.getOriginalJmxAgentInfo();
			save(server, arg, (String) args.get(1));
			System.out.println("saved " + arg + " = " + args.get(1) + ": JMX settings " + (info.equals(behaviour.getOriginalJmxAgentInfo())
				? "unchanged" : "changed, agent disconnected and state monitor restarted") + "; isTerminateServerOnExit " + was.isTerminateServerOnExit());
		} else if (name.equals("start")) {
			// synchronousStart can return before the state monitor reports the mode and debugger,
			// so started() waits for them before printing.
			server.synchronousStart(arg, new NullProgressMonitor());
			started(server, arg);
			print(server, was, "start " + arg, t);
		} else if (name.equals("restart")) {
			server.restart(arg, new NullProgressMonitor());
			started(server, arg);
			print(server, was, "restart " + arg, t);
		} else if (name.equals("watch")) {
			int state = -1;
			// state starts at -1, so the loop always runs at least once and prints the current
			// state. For example, watch 0 prints once and stops; watch 5 polls every 100 ms for
			// 5000 ms.
			while (System.currentTimeMillis() - t < Integer.parseInt(arg) * 1000L || state < 0) {
				// Only changes are printed. The assignment inside the index stores the newly read
				// state for the next comparison.
				if (state != server.getServerState())
					System.out.println((System.currentTimeMillis() - t) + " ms: state " + STATES[state = server.getServerState()] + ", mode " + server.getMode());
				Thread.sleep(100);
			}
		} else {
			// A process id is taken only while the server is started, and before stopping it. When
			// pid is null, the /proc wait below is skipped and the process is reported as gone.
			String pid = server.getServerState() == IServer.STATE_STARTED ? behaviour.getProcessId() : null;
			if (name.equals("stop"))
				server.synchronousStop(false);
			else if (name.equals("terminate"))
				behaviour.terminate();
			else {
				// stop-by-name opens a new generic agent over SOAP to this server's admin host and
				// port, and stops the server named by arg.
				Properties p = new Properties();
				p.setProperty("type", "SOAP");
				p.setProperty("host", was.getServerAdminHostName());
				p.setProperty("port", "" + was.getServerAdminPortNum());
				new WebSphereGenericJMXAgent().stop(arg, p, false);
			}
			// Waits up to 60 s for the stopped state, then up to 5 s (50 × 100 ms) for the
			// process's /proc entry to disappear. The /proc check depends on a /proc file system
			// being present.
			waitFor(server, IServer.STATE_STOPPED, 60);
			for (int i = 0; i < 50 && pid != null && new File("/proc/" + pid).exists(); i++)
				Thread.sleep(100);
			System.out.println(name + " took " + (System.currentTimeMillis() - t) + " ms: state " + STATES[server.getServerState()]
				+ ", server process " + pid + (pid != null && new File("/proc/" + pid).exists() ? " running" : " gone"));
		}
	}

	/** Sets a server attribute (int, boolean or String by its value) on a working copy and saves it, as the server editor does. */
	public static void save(IServer server, String attribute, String value) throws Exception {
		// The internal working copy class provides the typed setAttribute calls used below.
		ServerWorkingCopy wc = (ServerWorkingCopy) server.createWorkingCopy();
		// The value's text picks the type. "-5" is stored as the int -5, though digits beyond int
		// range make parseInt throw. true or false are stored as a boolean. Anything else,
		// including "True" (the test is case-sensitive), is stored as a String.
		if (value.matches("-?\\d+"))
			wc.setAttribute(attribute, Integer.parseInt(value));
		else if (value.equals("true") || value.equals("false"))
			wc.setAttribute(attribute, Boolean.valueOf(value).booleanValue());
		else
			wc.setAttribute(attribute, value);
		wc.save(true, new NullProgressMonitor());
	}

	/** Waits up to the seconds until the server is in the state; returns whether it is. */
	public static boolean waitFor(IServer server, int state, int seconds) throws InterruptedException {
		// Polls every 100 ms, seconds × 10 times, so 60 s means at most 600 checks. The state is
		// read again after the loop, so reaching it during the last sleep still returns true. Zero
		// seconds means a single check.
		for (int i = 0; i < seconds * 10 && server.getServerState() != state; i++)
			Thread.sleep(100);
		return server.getServerState() == state;
	}

	/**
	 * Waits up to 60 s until the server is started, then up to 10 s for the mode and, in debug mode, the attached
	 * debugger (the state monitor finishes a start after WTP's start returns).
	 */
	public static void started(IServer server, String mode) throws InterruptedException {
		// The result is not checked. If the server never starts, the mode loop below still runs
		// its full 10 s.
		waitFor(server, IServer.STATE_STARTED, 60);
		// Stops once the server reports the requested mode and, for debug only, the launch's last
		// debug target is connected. The 100 × 100 ms limit caps this at 10 s.
		for (int i = 0; i < 100 && !(mode.equals(server.getMode()) && (!mode.equals("debug") || attached(((Server) server).getExistingLaunch()))); i++)
			Thread.sleep(100);
	}

	private static boolean attached(ILaunch launch) {
		IDebugTarget[] targets = launch == null ? new IDebugTarget[0] : launch.getDebugTargets();
		// With no launch there are no targets, so the result is false. Only the last target in the
		// array is checked.
		return targets.length > 0 && !targets[targets.length - 1].isDisconnected();
	}

	/** Prints the state, mode, server.xml's JVM flags, the launch's processes with their output and its debug targets. */
	private static void print(IServer server, WASServer was, String what, long t) throws Exception {
		System.out.println(what + " took " + (System.currentTimeMillis() - t) + " ms: state " + STATES[server.getServerState()] + ", mode " + server.getMode());
		// server.xml is read for the server's base server name, so the report follows the
		// configured server rather than assuming server1.
		ServerXmlFileHandler xml = ServerXmlFileHandler.create(was.getWebSphereInstallPath(), was.getProfileName(), was.getBaseServerName());
		System.out.println("server.xml: debugMode " + xml.isJvmDebugModeOn() + ", profile flags " + xml.isJvmProfileModeOn() + ", debug port (JMX) " + was.getDebugPortNum());
		ILaunch launch = ((Server) server).getExistingLaunch();
		IProcess[] processes = launch == null ? new IProcess[0] : launch.getProcesses();
		for (int i = 0; i < processes.length; i++) {
			// Waits up to 3 s per process for any output to appear. Output is trimmed and each
			// line is indented by two spaces.
			for (int j = 0; j < 30 && processes[i].getStreamsProxy().getOutputStreamMonitor().getContents().length() == 0; j++)
				Thread.sleep(100);
			if (processes[i].getStreamsProxy().getOutputStreamMonitor().getContents().length() > 0)
				System.out.println("process " + processes[i].getLabel() + " output:\n  " + processes[i].getStreamsProxy().getOutputStreamMonitor().getContents().trim().replaceAll("\n", "\n  "));
		}
		// Without a launch, no process or target lines are printed at all.
		IDebugTarget[] targets = launch == null ? new IDebugTarget[0] : launch.getDebugTargets();
		for (int i = 0; i < targets.length; i++)
			System.out.println("debug target " + targets[i].getName() + (targets[i].isDisconnected() ? " (disconnected)" : ""));
	}
}
