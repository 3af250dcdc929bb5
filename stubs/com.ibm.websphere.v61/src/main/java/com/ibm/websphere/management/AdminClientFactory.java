/* Stand-in for WebSphere 6.1's com.ibm.websphere.management.AdminClientFactory (admin client API). */
package com.ibm.websphere.management;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import com.ibm.websphere.management.exception.ConnectorException;

/** Opens an {@link AdminClient} over the JDK's JMX RMI connector. The stand-in server serves the same connector on its
 *  SOAP_CONNECTOR_ADDRESS and BOOTSTRAP_ADDRESS ports, so properties type SOAP and RMI differ only in the port given. */
public class AdminClientFactory {
	/** @param props host, port, securityEnabled ("true": username and password are sent as credentials)
	 *  @return a connected client; its calls go to the MBean server connection, isAlive to getMBeanCount() */
	public static AdminClient createAdminClient(Properties props) throws ConnectorException {
		Map env = new HashMap();
		if ("true".equals(props.getProperty("securityEnabled")))
			env.put(JMXConnector.CREDENTIALS, new String[] { props.getProperty("username"), props.getProperty("password") });
		final MBeanServerConnection c;
		try {
			String at = props.getProperty("host") + ":" + props.getProperty("port");
			// Always the JDK's JMX RMI connector, whatever connector type the properties name;
			// WebSphere's own factory picks the SOAP or RMI connector by the type property.
			c = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + at + "/jmxrmi"), env).getMBeanServerConnection();
		} catch (Exception e) {
			throw new ConnectorException("Cannot connect: " + e, e);
		}
		return (AdminClient) Proxy.newProxyInstance(AdminClient.class.getClassLoader(), new Class[] { AdminClient.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				try {
					if (m.getName().equals("isAlive"))
						return c.getMBeanCount();
					if (m.getDeclaringClass() == Object.class)
						return m.invoke(this, args);
					return MBeanServerConnection.class.getMethod(m.getName(), m.getParameterTypes()).invoke(c, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof IOException ? new ConnectorException(e.getCause().toString(), e.getCause()) : e.getCause();
				} catch (IOException e) {
					throw new ConnectorException(e.toString(), e);
				}
			}
		});
	}
}
