// Stand-in for IBM's WebSphere Rapid Deployment class com.ibm.etools.wrd.websphere.WebSphereJmxConnectionFactory (written from its callers).
package com.ibm.etools.wrd.websphere;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.ibm.etools.wrd.websphere.internal.AutoSignerServerInfo;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.application.AppManagement;
import com.ibm.websphere.management.application.AppManagementProxy;

/**
 * Keeps one admin connection per server id.
 */
public class WebSphereJmxConnectionFactory
{
	private static final WebSphereJmxConnectionFactory INSTANCE = new WebSphereJmxConnectionFactory();

	private final Map connections = new HashMap();

	/** One admin connection: the client, the AppManagement on it and the server it was made from. */
	static class Connection
	{
		AdminClient client;

		AppManagement apps;

		AutoSignerServerInfo info;

		public String toString()
		{
			return "Connection[" + info.getHost() + ":" + info.getJmxPort() + "]";
		}
	}

	/** @return the one factory */
	public static WebSphereJmxConnectionFactory getInstance()
	{
		return INSTANCE;
	}

	/**
	 * @return the connection of the server, null when there is none or it no longer answers
	 */
	public synchronized Object get(String serverId)
	{
		Connection c = (Connection) connections.get(serverId);
		try {
			if (c != null) {
				c.client.isAlive();
			}
		}
		catch (Exception e) {
			connections.remove(serverId);
			c = null;
		}
		return c;
	}

	/**
	 * Connects to the server's admin port (RMI or SOAP connector, credentials when security is on).
	 * @return the connection, null when the server cannot be reached
	 */
	public synchronized Object create(String serverId, AutoSignerServerInfo info)
	{
		try {
			Properties props = new Properties();
			props.setProperty("host", info.getHost());
			props.setProperty("port", String.valueOf(info.getJmxPort()));
			props.setProperty("type", info.getConnectionType() == 0 ? "RMI" : "SOAP");
			props.setProperty("securityEnabled", String.valueOf(info.isSecurityEnabled()));
			if (info.isSecurityEnabled()) {
				props.setProperty("username", info.getUserName());
				props.setProperty("password", info.getPassword());
			}
			Connection c = new Connection();
			c.info = info;
			c.client = AdminClientFactory.createAdminClient(props);
			c.apps = AppManagementProxy.getJMXProxyForClient(c.client);
			connections.put(serverId, c);
			return c;
		}
		catch (Exception e) {
			System.err.println("WebSphereJmxConnectionFactory.create: cannot connect " + serverId + ": " + e);
			return null;
		}
	}
}
