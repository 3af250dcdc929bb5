/* Stand-in for WebSphere 6.1's com.ibm.websphere.management.configservice.ConfigServiceFactory (config service API). */
package com.ibm.websphere.management.configservice;

import java.util.Properties;

import com.ibm.ws.standin.LocalConfigService;

/** Makes the config service that runs in this JVM on a profile's files. */
public class ConfigServiceFactory {
	private static ConfigService service;

	/** @return the config service made by {@link #createConfigService}, or null */
	public static ConfigService getConfigService() {
		return service;
	}

	/** @param local ignored: the service is always local
	 *  @param props ignored
	 *  @return a config service whose sessions without a workspace use system property was.repository.root (a config
	 *  folder, "file:" allowed); sessions of a workspace user use that workspace's root */
	public static ConfigService createConfigService(boolean local, Properties props) {
		return service = new LocalConfigService(System.getProperty("was.repository.root"));
	}
}
