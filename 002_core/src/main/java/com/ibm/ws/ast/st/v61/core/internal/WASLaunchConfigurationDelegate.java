/*
 * Builds the process object that the Eclipse debug framework shows for a WebSphere v6.1 server
 * launch, and starts the server through its behaviour adapter. launch() resolves the server,
 * starts it unless it is restarting, then wraps a log streams proxy in an IProcess and records it
 * on the behaviour. The static launchingList is shared by launch() and launchIt(), guarded by
 * synchronizing on the list itself, and holds each server only while its launch() call runs.
 * launchIt() consults that list so it does not start a server that launch() is already handling.
 */
package com.ibm.ws.ast.st.v61.core.internal;

import com.ibm.ws.ast.st.common.core.internal.AbstractWASServer;
import com.ibm.ws.ast.st.common.core.internal.jmx.ITerminateableStreamsProxy;
import com.ibm.ws.ast.st.v61.core.internal.jmx.FileTransferStreamsProxy;
import com.ibm.ws.ast.st.v61.core.internal.jmx.ServerLogStreamsProxy;
import com.ibm.ws.ast.st.v61.core.internal.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.util.SocketUtil;

public class WASLaunchConfigurationDelegate extends AbstractJavaLaunchConfigurationDelegate {
	// Keeps track of which servers are currently being launched.
	protected static List launchingList = new ArrayList(1);

	/**
	 * Returns a terminateable streams proxy as an IProcess object and adds it
	 * to the launch. Returns null if any argument is null or if the remote
	 * server runs on s390.
	 */
	public static IProcess createTerminateableStreamsProxyProcess(final IServer server, final AbstractWASServer wasServer, final WASServerBehaviour wasServerBehaviour, final ILaunch launch, final boolean isDebug) {
		Logger.println(2, WASLaunchConfigurationDelegate.class, "getTerminateableStreamsProxy()", "Getting terminateable streams proxy: server=" + server + ", wasServer=" + wasServer + ", wasServerBehaviour=" + wasServerBehaviour + ", launch=" + launch + ", isDebug=" + isDebug);
		if (server != null && wasServer != null && wasServerBehaviour != null && launch != null) {
			ITerminateableStreamsProxy streamsProxy = null;
			// A local host gets its log streamed from the server's own files, and a remote host
			// gets it by file transfer through the behaviour.
			if (SocketUtil.isLocalhost(server.getHost()))
				streamsProxy = new ServerLogStreamsProxy(wasServer, wasServerBehaviour, wasServerBehaviour.isRestarting(), isDebug, launch);
			else {
				// Remote s390 hosts get no process at all, so the caller receives null and nothing
				// is added to the launch.
				if ("s390".compareTo(wasServerBehaviour.getJVMProperty("os.arch")) == 0) {
					// currently tail function not supported for s/390
					return null;
				}
				streamsProxy = new FileTransferStreamsProxy(server, wasServerBehaviour);
			}
			// Copied into a final variable so the anonymous IProcess below can capture it.
			final ITerminateableStreamsProxy streamsProxy2 = streamsProxy;

			IProcess result = new IProcess() {
				// Attribute storage is per process instance and holds only what setAttribute put
				// there, such as the process type set below.
				protected Map map = new HashMap();

				public String getLabel() {
					return WebSphereV61CorePlugin.getResourceStr("L-WebSphereV61Process", server.getName());
				}

				public ILaunch getLaunch() {
					return launch;
				}

				public IStreamsProxy getStreamsProxy() {
					return streamsProxy2;
				}

				public void setAttribute(String key, String value) {
					map.put(key, value);
				}

				public String getAttribute(String key) {
					return (String) map.get(key);
				}

				// There is no real exit code for a streams proxy, so every call reports 0.
				public int getExitValue() throws DebugException {
					// This should not be supported by a streams-proxy class.
					return 0;
				}

				public Object getAdapter(Class adapterType) {
					return null;
				}

				// Reports false, yet terminate() below still stops the proxy when called directly.
				public boolean canTerminate() {
					return false;
				}

				public boolean isTerminated() {
					return streamsProxy2.isTerminated();
				}

				public void terminate() throws DebugException {
					// Terminate the streams proxy.
					streamsProxy2.terminate();

					// Fire a debug event to the platform that the process has
					// terminated.
					DebugEvent event = new DebugEvent(this, DebugEvent.TERMINATE);
					// Listeners such as the debug views learn of the termination only through this
					// event.
					DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { event });
				}
			};
			// Mark the process as a java process.
			result.setAttribute(IProcess.ATTR_PROCESS_TYPE, "java");
			launch.addProcess(result);
			return result;
		} else {
			Logger.println(1, WASLaunchConfigurationDelegate.class, "getTerminateableStreamsProxyProcess()", "Cannot get the terminateable streams proxy process");
			return null;
		}
	}

	/**
	 * Launches the server.
	 */
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		IServer server = ServerUtil.getServer(configuration);
		if (server == null) {
			Logger.println(1, this, "launch()", "Launch configuration could not find server.");
			return;
		}
		synchronized (launchingList) {
			// The contains check keeps the server in the list at most once.
			if (!launchingList.contains(server))
				launchingList.add(server);
		}
		try {
			AbstractWASServer wasServer = (AbstractWASServer) server.loadAdapter(AbstractWASServer.class, monitor);
			WASServerBehaviour wasServerBehaviour = (WASServerBehaviour) server.loadAdapter(WASServerBehaviour.class, monitor);

			// During a restart the server is not started here; only a fresh streams process is
			// made and stored as the restarting process.
			if (!wasServerBehaviour.isRestarting())
				wasServerBehaviour.start(launch, mode, monitor, false, false);
			IProcess process = wasServerBehaviour.getProcess();
			if (process == null || wasServerBehaviour.isRestarting()) {
				process = createTerminateableStreamsProxyProcess(server, wasServer, wasServerBehaviour, launch, "debug".equals(mode));
				if (!wasServerBehaviour.isRestarting()) {
					// A process already set on the behaviour is kept, and the new one is used only
					// if none exists.
					if (wasServerBehaviour.getProcess() == null)
						wasServerBehaviour.setProcess(process);
				} else {
					wasServerBehaviour.setRestartingProcess(process);
				}
			}
		} catch (CoreException ce) {
			throw ce;
		} finally {
			// Removal in finally means a failed launch still leaves the server free for later
			// launchIt() calls.
			synchronized (launchingList) {
				launchingList.remove(server);
			}
		}
	}

	/**
	 * Starts the server unless it is currently being launched.
	 * 
	 * @param server org.eclipse.wst.server.core.IServer
	 * @param mode java.lang.String
	 */
	public static void launchIt(final IServer server, final String mode) {
		synchronized (launchingList) {
			// The check and the loading of the adapter below are not one atomic step; a launch
			// that begins after the lock is released is not seen.
			if (launchingList.contains(server))
				return;

		}
		try {
			WASServerBehaviour behaviour = (WASServerBehaviour) server.loadAdapter(WASServerBehaviour.class, null);
			IProcess process = behaviour.getProcess();
			// With no process the start goes through the IServer, and otherwise the existing
			// process's launch is reused.
			if (process == null)
				server.start(mode, new NullProgressMonitor());
			else {
				behaviour.start(process.getLaunch(), mode, new NullProgressMonitor(), false, false);
			}
		} catch (Exception e) {
			// Any failure is only logged, so callers get no signal that the start did not happen.
			Logger.println(2, WASLaunchConfigurationDelegate.class, "launchIt()", "The server failed to launch.", e);
		}
	}
}
