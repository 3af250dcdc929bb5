package com.ibm.ws.ast.st.common.core.internal;

import java.util.Arrays;
import java.util.List;

/**
 * The JMX connection settings of a server, compared by value.
 */
public class JmxAgentInfo {
	private List values;

	/** Takes the server's current JMX settings. */
	public JmxAgentInfo(AbstractWASServer server) {
		// The list order is fixed, so two infos compare setting by setting. Nulls, such as a
		// missing install path or profile, are allowed as values.
		values = Arrays.asList(new Object[] { server.getServerAdminHostName(), new Integer(server.getServerAdminPortNum()),
				server.getServerConnectionType(), server.getWebSphereInstallPath(), server.getProfileName(),
				Boolean.valueOf(server.isSecurityEnabled()), server.getSecurityUserId(), server.getSecurityPasswd(),
				Boolean.valueOf(server.isAutoAcceptSignerEnabled()), Boolean.valueOf(server.isNDServer()),
				new Integer(server.getUpdateServerStateInterval()) });
	}

	/** Equal when all settings are. */
	public boolean equals(Object o) {
		return o instanceof JmxAgentInfo && values.equals(((JmxAgentInfo) o).values);
	}

	/** Hash of the settings. */
	public int hashCode() {
		return values.hashCode();
	}
}
