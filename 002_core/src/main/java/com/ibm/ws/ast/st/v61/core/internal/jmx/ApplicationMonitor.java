package com.ibm.ws.ast.st.v61.core.internal.jmx;

import java.util.Arrays;

import javax.management.ObjectName;

import org.eclipse.wst.server.core.IServer;

/**
 * Application and module states (JSR-77: 0 starting, 1 running, 2 stopping, 3 stopped, 4 failed) from their MBeans.
 */
public class ApplicationMonitor {
	private static final String[] NOTIFICATIONS = { "j2ee.state.starting", "j2ee.state.running", "j2ee.state.stopping", "j2ee.state.stopped", "j2ee.state.failed" };
	/**
	 * Indexed by JSR-77 state, so stopped (3) and failed (4) both become STATE_STOPPED. Keep the
	 * order in step with NOTIFICATIONS.
	 */
	private static final int[] SERVER_STATES = { IServer.STATE_STARTING, IServer.STATE_STARTED, IServer.STATE_STOPPING, IServer.STATE_STOPPED, IServer.STATE_STOPPED };

	private static Integer getState(WebSphereJMXAgent agent, String query) {
		if (agent == null || agent.getAdminClient() == null)
			return null;
		ObjectName mbean = WebSphereJMXAgent.queryJmxObject(agent.getAdminClient(), query);
		// No matching MBean counts as JSR-77 stopped (3), not as unknown.
		return mbean == null ? new Integer(3) : (Integer) agent.getObjectAttributeValue(mbean, "state");
	}

	/** Returns the application's state; stopped when it has no MBean, null when not connected. */
	public static Integer getApplicationState(WebSphereJMXAgent agent, String appName) {
		return getState(agent, "WebSphere:type=Application,J2EEName=" + appName + ",*");
	}

	/** Returns the state of the module (named as in the workspace, its URI being name.war/.jar/.rar); stopped when it has no MBean. */
	public static Integer getJ2EEModuleState(WebSphereJMXAgent agent, String moduleName) {
		// In an ObjectName pattern each ? matches one character, so "Web" finds Web.war, Web.jar
		// or Web.rar.
		return getState(agent, "WebSphere:name=" + moduleName + ".???,J2EEApplication=*,*");
	}

	/** Converts a JSR-77 state to an IServer.STATE_*; null or unknown give STATE_UNKNOWN. */
	public static int convertAppStateToRestartModuleState(Integer state) {
		int i = state == null ? -1 : state.intValue();
		return i < 0 || i >= SERVER_STATES.length ? IServer.STATE_UNKNOWN : SERVER_STATES[i];
	}

	/** Converts a j2ee.state.* notification type to an IServer.STATE_*; others give STATE_UNKNOWN. */
	public static int convertAppStateToRestartModuleState(String notificationType) {
		// An unknown type gives index -1, which maps to STATE_UNKNOWN. "j2ee.state.running" is
		// index 1, which gives STATE_STARTED.
		return convertAppStateToRestartModuleState(new Integer(Arrays.asList(NOTIFICATIONS).indexOf(notificationType)));
	}
}
