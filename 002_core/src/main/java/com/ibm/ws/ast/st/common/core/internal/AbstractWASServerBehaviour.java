package com.ibm.ws.ast.st.common.core.internal;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/**
 * The behaviour shared by WebSphere servers: module and process bookkeeping, the debugger attach, and the
 * hooks the version's behaviour fills in (server state monitor, WRD connection, module state).
 */
public abstract class AbstractWASServerBehaviour extends ServerBehaviourDelegate implements IDebugEventSetListener {
	/** Last known state (IServer.STATE_*) of each application by name. */
	protected Map applicationStates = new Hashtable();

	/** Names of the applications being published. */
	protected List earPublishLst = new Vector();

	/** Start bookkeeping of the version's behaviour. */
	protected boolean isStartingServer, isStartUserCancelled, isRestarting, isReconnectDebugProcess;

	/** The mode of the restart under way. */
	protected String restartingMode;

	/** The attached debugger, or null. */
	protected IDebugTarget debugTarget;

	/** The server definition. */
	protected AbstractWASServer wasServer;

	private IProcess process, restartingProcess;
	private JmxAgentInfo originalJmxAgentInfo;
	private boolean isPublishingUTC;

	/** Takes the server definition and its JMX settings, and starts the server state monitor when it has an interval. */
	protected void initialize(IProgressMonitor monitor) {
		// wasServer must be set before JmxAgentInfo reads its settings. The monitor starts last so
		// that it sees both.
		wasServer = getWASServer();
		originalJmxAgentInfo = new JmxAgentInfo(wasServer);
		// An interval of 0 or less means no monitor. The default is 3000 ms.
		if (wasServer.getUpdateServerStateInterval() > 0)
			startServerStateMonitor();
	}

	/** Starts the thread that follows the server's state; the version's behaviour provides it. */
	protected void startServerStateMonitor() {
	}

	/** Makes sure the publisher's connection to the server exists; the version's behaviour provides it. */
	protected void ensureWrdJmxConnection() {
	}

	/** Makes sure the publisher's connection exists before modules are published. */
	protected void publishStart(IProgressMonitor monitor) throws CoreException {
		// Runs before any module is published, so each publish step can use the connection.
		ensureWrdJmxConnection();
	}

	/** Returns the state (IServer.STATE_*) of the module on the server. */
	public abstract int getModuleState(IModule module);

	/** Sets the module's state to what the server reports. */
	protected void updateModuleState(IModule module) {
		// Only the module as a top-level path is updated, not its children.
		setModuleState(new IModule[] { module }, getModuleState(module));
	}

	/** Sets the publish state of the module path. */
	protected void setJ2EEModulePublishState(IModule[] module, int state) {
		setModulePublishState(module, state);
	}

	/** Returns the server definition. */
	protected AbstractWASServer getWASServer() {
		return (AbstractWASServer) getServer().loadAdapter(AbstractWASServer.class, null);
	}

	/** Returns the behaviour of the original server. */
	protected AbstractWASServerBehaviour getOriginalServerBehaviourDelegate() {
		// The delegate of the original server, not of a working copy.
		return (AbstractWASServerBehaviour) getWASServer().getOriginalServer().loadAdapter(AbstractWASServerBehaviour.class, null);
	}

	/** Returns the module's project as a virtual component, or null. */
	protected IVirtualComponent getVirtualComponent(IModule module) {
		// A module without a project gives null instead of a component.
		return module.getProject() == null ? null : ComponentCore.createComponent(module.getProject());
	}

	/** Returns the id the publisher knows this server by: the server id. */
	public String getWrdServerId() {
		return getServer().getId();
	}

	/** Returns the JMX settings the connection was made with. */
	public JmxAgentInfo getOriginalJmxAgentInfo() {
		return originalJmxAgentInfo;
	}

	/** Sets the JMX settings the connection was made with. */
	public void setOriginalJmxAgentInfo(JmxAgentInfo info) {
		originalJmxAgentInfo = info;
	}

	/** Returns whether a restart is under way. */
	public boolean isRestarting() {
		return isRestarting;
	}

	/** Returns the process that shows the server's output. */
	public IProcess getProcess() {
		return process;
	}

	/** Sets the process that shows the server's output. */
	public void setProcess(IProcess process) {
		this.process = process;
	}

	/** Sets the process that shows the output of the restart under way. */
	public void setRestartingProcess(IProcess process) {
		restartingProcess = process;
	}

	/** Returns whether the Universal Test Client is being published. */
	public boolean isPublishingUTC() {
		return isPublishingUTC;
	}

	/** Sets whether the Universal Test Client is being published. */
	protected void setIsPublishingUTC(boolean publishing) {
		isPublishingUTC = publishing;
	}

	/** Returns whether a debugger is attached. */
	protected boolean isDebugAttached() {
		// A terminated or disconnected target counts as detached even while the field still holds
		// it.
		return debugTarget != null && !debugTarget.isTerminated() && !debugTarget.isDisconnected();
	}

	/** Marks the server stopped and ends its processes. */
	protected void stopServerImpl() {
		// Fields are cleared and the state is set before terminating. The TERMINATE events that
		// follow then find process null and do not re-enter this method.
		IProcess[] processes = { process, restartingProcess };
		process = restartingProcess = null;
		isRestarting = false;
		setServerState(IServer.STATE_STOPPED);
		for (int i = 0; i < processes.length; i++)
			try {
				// Each process is ended on its own, so a failure on one still lets the other be
				// ended.
				if (processes[i] != null && !processes[i].isTerminated())
					processes[i].terminate();
			} catch (Exception e) {
				// already ended
			}
	}

	/** The end of the server's process means the server stopped. */
	public void handleDebugEvents(DebugEvent[] events) {
		// Only the main process counts. The end of the restarting process does not stop the
		// server.
		for (int i = 0; i < events.length; i++)
			if (events[i].getKind() == DebugEvent.TERMINATE && process != null && events[i].getSource() == process)
				stopServerImpl();
	}

	/** Returns a helper that attaches JDT's remote Java debugger (socket attach) to host:port on the launch. */
	protected IDebugTargetUtil getDebugTargetUtil() {
		return new IDebugTargetUtil() {
			public IDebugTarget createWSADebugTarget(ILaunch launch, String host, String port, String targetName, IRuntime runtime) throws CoreException {
				Map args = new HashMap();
				args.put("hostname", host);
				args.put("port", port);
				// The connector adds its debug target to the launch. A failed connect throws
				// CoreException.
				JavaRuntime.getVMConnector(IJavaLaunchConfigurationConstants.ID_SOCKET_ATTACH_VM_CONNECTOR).connect(args, null, launch);
				IDebugTarget[] targets = launch.getDebugTargets();
				// The last target is taken as the one connect just added.
				return targets[targets.length - 1];
			}
		};
	}
}
