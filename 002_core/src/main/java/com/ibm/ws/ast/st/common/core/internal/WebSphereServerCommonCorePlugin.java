package com.ibm.ws.ast.st.common.core.internal;

import com.ibm.ws.ast.st.v61.core.internal.WebSphereV61CorePlugin;

/**
 * Resource strings of the common server tooling; they are kept in this bundle's plugin.properties.
 */
public class WebSphereServerCommonCorePlugin {
	/** Returns the resource string of the key with {0} filled (the argument is looked up as a key first). */
	public static String getResourceStr(String key, String arg) {
		// Delegates the lookup, key rules included, to WebSphereV61CorePlugin.
		return WebSphereV61CorePlugin.getResourceStr(key, arg);
	}
}
