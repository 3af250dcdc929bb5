package com.ibm.ws.ast.st.common.core.internal.jmx;

import com.ibm.ws.ast.st.core.internal.util.FileUtil;

/**
 * Cache key of a profile location: the install path (normalised to '/' without a trailing one) and the profile name.
 */
public class ProfileLocationKey {
	private String key;
	/**
	 * Not part of equals or hashCode.
	 */
	private String profileLocation;

	/** Creates the key of the install location and profile name; the third argument is unused. */
	public static ProfileLocationKey create(String installLocation, String profileName, Object unused) {
		ProfileLocationKey result = new ProfileLocationKey();
		// String.valueOf turns a null install path into "null", and a null profile counts as "".
		// '|' separates path and profile: "C:\was\" with profile p gives "C:/was|p".
		result.key = FileUtil.ensureEndingPathSeparator(String.valueOf(installLocation).replace('\\', '/'), false) + '|' + (profileName == null ? "" : profileName);
		return result;
	}

	/** Returns the cached profile location. */
	public String getProfileLocation() {
		return profileLocation;
	}

	/** Sets the profile location to cache. */
	public void setProfileLocation(String profileLocation) {
		this.profileLocation = profileLocation;
	}

	/** Keys are equal when install path and profile name are. */
	public boolean equals(Object o) {
		return o instanceof ProfileLocationKey && key.equals(((ProfileLocationKey) o).key);
	}

	/** Hash of the key. */
	public int hashCode() {
		return key.hashCode();
	}
}
