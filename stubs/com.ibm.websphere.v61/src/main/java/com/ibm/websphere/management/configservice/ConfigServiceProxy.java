/* Stand-in for WebSphere 6.1's com.ibm.websphere.management.configservice.ConfigServiceProxy (config service API). */
package com.ibm.websphere.management.configservice;

import java.util.Iterator;

import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.QueryExp;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;

/** The config service of a server, through its WebSphere:type=ConfigService MBean. */
public class ConfigServiceProxy implements ConfigService {
	private static final String S = Session.class.getName(), O = ObjectName.class.getName();
	private final AdminClient client;
	private final ObjectName mbean;

	/** @param client a connection to the server */
	public ConfigServiceProxy(AdminClient client) throws InstanceNotFoundException, ConnectorException {
		this.client = client;
		Iterator i = client.queryNames(ConfigServiceHelper.name("WebSphere:type=ConfigService,*"), null).iterator();
		if (!i.hasNext())
			throw new InstanceNotFoundException("WebSphere:type=ConfigService");
		mbean = (ObjectName) i.next();
	}

	/**
	 * This stub forwards only these six config service operations, while WebSphere's
	 * ConfigServiceProxy also offers others, such as createConfigData and resolve.
	 */
	public ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query) throws ConfigServiceException, ConnectorException {
		return (ObjectName[]) call("queryConfigObjects", new Object[] { session, scope, pattern, query }, new String[] { S, O, O, QueryExp.class.getName() });
	}

	public Object getAttribute(Session session, ObjectName object, String name) throws ConfigServiceException, ConnectorException {
		return call("getAttribute", new Object[] { session, object, name }, new String[] { S, O, "java.lang.String" });
	}

	public AttributeList getAttributes(Session session, ObjectName object, String[] names, boolean all) throws ConfigServiceException, ConnectorException {
		return (AttributeList) call("getAttributes", new Object[] { session, object, names, Boolean.valueOf(all) }, new String[] { S, O, String[].class.getName(), "boolean" });
	}

	public void setAttributes(Session session, ObjectName object, AttributeList attributes) throws ConfigServiceException, ConnectorException {
		call("setAttributes", new Object[] { session, object, attributes }, new String[] { S, O, AttributeList.class.getName() });
	}

	public void save(Session session, boolean overwrite) throws ConfigServiceException, ConnectorException {
		call("save", new Object[] { session, Boolean.valueOf(overwrite) }, new String[] { S, "boolean" });
	}

	public void discard(Session session) throws ConfigServiceException, ConnectorException {
		call("discard", new Object[] { session }, new String[] { S });
	}

	private Object call(String op, Object[] args, String[] sig) throws ConfigServiceException, ConnectorException {
		try {
			return client.invoke(mbean, op, args, sig);
		} catch (MBeanException e) {
			if (e.getTargetException() instanceof ConfigServiceException)
				throw (ConfigServiceException) e.getTargetException();
			throw new ConfigServiceException(op + ": " + e.getTargetException(), e.getTargetException());
		} catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new ConnectorException(op + ": " + e, e);
		}
	}
}
