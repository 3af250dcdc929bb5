package com.ibm.ws.ast.st.v61.core.internal.jmx;

/**
 * The applications of the running server; the agent keeps one, nothing more is asked of it.
 */
public class AppManagementJmxObject {
	/**
	 * The agent is not kept; this object holds no state.
	 */
	AppManagementJmxObject(WebSphereJMXAgent agent) {
	}
}
