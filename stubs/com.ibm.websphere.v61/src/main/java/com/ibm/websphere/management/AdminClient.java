/* Stand-in for WebSphere 6.1's com.ibm.websphere.management.AdminClient (admin client API). */
package com.ibm.websphere.management;

import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

import com.ibm.websphere.management.exception.ConnectorException;

/** A JMX connection to a server process; made by {@link AdminClientFactory}. */
public interface AdminClient {
	/** @return the names of the server's MBeans that match */
	Set queryNames(ObjectName name, QueryExp query) throws ConnectorException;

	/** @return what the MBean operation returned */
	Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException, ConnectorException;

	/** @return the MBean attribute's value */
	Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, ConnectorException;

	/** Adds a listener to the MBean's notifications. */
	void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ConnectorException;

	/** Removes a listener from the MBean's notifications. */
	void removeNotificationListener(ObjectName name, NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException, ConnectorException;

	/** @return non-null while the server answers */
	Object isAlive() throws ConnectorException;
}
