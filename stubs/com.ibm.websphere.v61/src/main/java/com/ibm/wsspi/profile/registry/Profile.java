/* Stand-in for WebSphere 6.1's com.ibm.wsspi.profile.registry.Profile (profile SPI). */
package com.ibm.wsspi.profile.registry;

import java.io.File;

/** A profile of the install's profile registry. */
public class Profile {
	private final String name;
	private final File path;

	/** @param name the profile name
	 *  @param path the profile folder */
	public Profile(String name, File path) {
		this.name = name;
		this.path = path;
	}

	/** @return the profile name */
	public String getName() {
		return name;
	}

	/** @return the profile folder */
	public File getPath() {
		return path;
	}

	public String toString() {
		return name + "=" + path;
	}
}
