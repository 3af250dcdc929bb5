package com.ibm.ws.ast.st.core.internal.runtime;

import org.eclipse.core.runtime.IPath;

/**
 * Runtime location rules.
 */
public class WASRuntimeLocatorDelegate {
	/** Returns the profile of a stub runtime: a stub runtime's folder is its own profile. */
	public static IPath getRuntimeStubProfileLocation(IPath runtimeLocation) {
		// No subfolder is looked up: the given path comes back unchanged, null included.
		return runtimeLocation;
	}
}
