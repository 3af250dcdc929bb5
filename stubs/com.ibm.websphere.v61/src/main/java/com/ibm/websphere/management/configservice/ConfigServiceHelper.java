/* Stand-in for WebSphere 6.1's com.ibm.websphere.management.configservice.ConfigServiceHelper (config service API). */
package com.ibm.websphere.management.configservice;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/** Builds config object names. */
public class ConfigServiceHelper {
	/** @param id ignored (callers pass null)
	 *  @param type a config type
	 *  @return the pattern of the config objects of that type */
	public static ObjectName createObjectName(String id, String type) {
		return name("WebSphere:_Websphere_Config_Data_Type=" + type + ",*");
	}

	/** @param id ignored (callers pass null)
	 *  @return the pattern of the config objects of that type and name (any name when null) */
	public static ObjectName createObjectName(String id, String type, String name) {
		return name == null ? createObjectName(id, type) : name("WebSphere:_Websphere_Config_Data_Type=" + type + ",_Websphere_Config_Data_Display_Name=" + name + ",*");
	}

	static ObjectName name(String s) {
		try {
			return new ObjectName(s);
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException(s, e);
		}
	}
}
