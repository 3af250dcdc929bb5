package com.ibm.ws.ast.st.v61.core.internal.jmx;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.ws.ast.st.v61.core.internal.util.Logger;

import javax.management.AttributeList;
import javax.management.ObjectName;

/**
 * The end points of a server in its node's server index, read through a config service.
 */
public class ServerIndexObject {
	private ConfigService configService;
	private Session session;
	private ObjectName nodeObject;
	private String serverName;

	/** Reads the index of the named server under the node (the config service may be null when not connected). */
	public ServerIndexObject(ConfigService configService, Session session, ObjectName nodeObject, String serverName) {
		this.configService = configService;
		this.session = session;
		this.nodeObject = nodeObject;
		this.serverName = serverName;
	}

	/** Returns the port of the named end point (e.g. BOOTSTRAP_ADDRESS, WC_defaulthost), or null. */
	public Integer getEndPointPort(String endPointName) {
		try {
			// A null configService throws here, and the catch turns that into a null result.
			ObjectName[] entries = configService.queryConfigObjects(session, nodeObject, ConfigServiceHelper.createObjectName(null, "ServerEntry"), null);
			for (int i = 0; i < entries.length; i++) {
				// A null serverName searches every server entry and returns the first match for
				// the end point.
				if (serverName != null && !serverName.equals(configService.getAttribute(session, entries[i], "serverName")))
					continue;
				ObjectName[] points = configService.queryConfigObjects(session, entries[i], ConfigServiceHelper.createObjectName(null, "NamedEndPoint"), null);
				// endPoint is an AttributeList holding the host and the port; only the port is
				// returned.
				for (int j = 0; j < points.length; j++)
					if (endPointName.equals(configService.getAttribute(session, points[j], "endPointName")))
						return (Integer) WebSphereJMXAgent.getAttributeValue((AttributeList) configService.getAttribute(session, points[j], "endPoint"), "port");
			}
		} catch (Exception e) {
			// Any failure, including a missing connection, is logged at info level and gives null,
			// the same as an absent end point.
			Logger.println(2, this, "getEndPointPort()", "Cannot read the end point " + endPointName + ": " + e);
		}
		return null;
	}
}
