// Stand-in for IBM's WebSphere Rapid Deployment type com.ibm.etools.wrd.websphere.internal.AutoSignerServerInfo (written from its callers).
package com.ibm.etools.wrd.websphere.internal;

/**
 * What the publisher needs to know of a server: where its admin port is, its credentials and the expanded EAR folder.
 */
public interface AutoSignerServerInfo
{
	/** @return 0 for an RMI connection, 1 for SOAP */
	int getConnectionType();

	/** @return the admin (JMX) port */
	int getJmxPort();

	/** @return the server host */
	String getHost();

	/** @return the user when security is on */
	String getUserName();

	/** @return the password when security is on */
	String getPassword();

	/** @return whether the server checks credentials */
	boolean isSecurityEnabled();

	/** @return the folder holding &lt;ear&gt;.ear/, filled by J2EEPublishUtil.buildEarOutput */
	String getExpandedEarDirectory();
}
