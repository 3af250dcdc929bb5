/* Stand-in for WebSphere 6.1's com.ibm.websphere.models.config.init.ConfigInit (config model set-up). */
package com.ibm.websphere.models.config.init;

/** Sets up the config model. The stand-in's config service reads the XML files directly, so there is nothing to set up. */
public class ConfigInit {
	/** Does nothing: see the class comment. */
	public static void init() {
	}
}
