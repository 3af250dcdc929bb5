/* Stand-in for WebSphere 6.1's com.ibm.websphere.management.application.AppManagementProxy (application management API). */
package com.ibm.websphere.management.application;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.MBeanException;
import javax.management.ObjectName;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.exception.AdminException;

/** The AppManagement of a server, through its WebSphere:type=AppManagement MBean. */
public class AppManagementProxy {
	/** @param client a connection to the server
	 *  @return an AppManagement whose calls invoke the MBean's operation of the same name */
	public static AppManagement getJMXProxyForClient(final AdminClient client) throws AdminException {
		final ObjectName mbean;
		try {
			mbean = (ObjectName) client.queryNames(new ObjectName("WebSphere:type=AppManagement,*"), null).iterator().next();
		} catch (Exception e) {
			throw new AdminException("No AppManagement MBean: " + e, e);
		}
		return (AppManagement) Proxy.newProxyInstance(AppManagement.class.getClassLoader(), new Class[] { AppManagement.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				if (m.getDeclaringClass() == Object.class)
					return m.invoke(this, args);
				Class[] types = m.getParameterTypes();
				String[] sig = new String[types.length];
				for (int i = 0; i < sig.length; i++)
					sig[i] = types[i].getName();
				try {
					return client.invoke(mbean, m.getName(), args, sig);
				} catch (MBeanException e) {
					throw e.getTargetException() instanceof AdminException ? e.getTargetException() : new AdminException(m.getName() + ": " + e.getTargetException(), e.getTargetException());
				} catch (Exception e) {
					throw e instanceof AdminException ? e : new AdminException(m.getName() + ": " + e, e);
				}
			}
		});
	}
}
