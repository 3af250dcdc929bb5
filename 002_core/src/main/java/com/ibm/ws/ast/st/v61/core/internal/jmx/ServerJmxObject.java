package com.ibm.ws.ast.st.v61.core.internal.jmx;

import javax.management.ObjectName;

/**
 * The running server's Server MBean, read through the agent's admin client.
 */
public class ServerJmxObject {
	private WebSphereJMXAgent agent;

	ServerJmxObject(WebSphereJMXAgent agent) {
		this.agent = agent;
	}

	private ObjectName server(String serverName) {
		// A null serverName leaves out the name key, so any Server MBean matches. "server1" gives
		// WebSphere:type=Server,name=server1,*. With no admin client the result is null.
		return agent.adminClient == null ? null : WebSphereJMXAgent.queryJmxObject(agent.adminClient, "WebSphere:type=Server," + (serverName == null ? "" : "name=" + serverName + ",") + "*");
	}

	private String get(String serverName, String attribute) {
		return agent.getStringAttributeValue(server(serverName), attribute);
	}

	/** Returns the Server MBean, or null. */
	public ObjectName getServerObject() {
		return server(null);
	}

	/** Returns whether the server reports the state STARTED. */
	public boolean isServerStarted() {
		// A null state or any state other than the literal "STARTED" gives false.
		return "STARTED".equals(getServerState(null));
	}

	/** Returns whether the server is a standalone (unmanaged) server. */
	public boolean isStandaloneServer() {
		// Only the processType "UnManagedProcess" counts as standalone; any other value, or null,
		// gives false.
		return "UnManagedProcess".equals(get(null, "processType"));
	}

	/** Returns the server's name. */
	public String getServerName() {
		return get(null, "name");
	}

	/** Returns the server's cell name. */
	public String getCellName() {
		return get(null, "cellName");
	}

	/** Returns the server's node name. */
	public String getNodeName() {
		return get(null, "nodeName");
	}

	/** Returns the named server's process id. */
	public String getProcessId(String serverName) {
		return get(serverName, "pid");
	}

	/** Returns the named server's product id ("BASE", "ND"). */
	public String getProductId(String serverName) {
		return get(serverName, "productId");
	}

	/** Returns the named server's state, e.g. "STARTED". */
	public String getServerState(String serverName) {
		return get(serverName, "state");
	}

	/** Returns the named server's release version, e.g. "6.1.0.0". */
	public String getReleaseVersion(String serverName) {
		return get(serverName, "releaseVersion");
	}

	/** Returns the named server's build version. */
	public String getBuildVersion(String serverName) {
		return get(serverName, "buildVersion");
	}

	/** Returns the profile the server runs from (its JVM's user.install.root). */
	public String getActiveProfileLocation() {
		// Read through the agent's JVM properties, not through the Server MBean.
		return agent.getServerJVMProperty("user.install.root");
	}
}
