package com.ibm.ws.ast.st.core.internal.provisional;

import java.util.Properties;

/**
 * A light admin client that stops a server by name.
 */
public interface IWebSphereGenericJMXAgent {
	/** Stops the named server through an admin client made from the properties. */
	public void stop(String serverName, Properties clientProperties, boolean isSecurityOn);
}
