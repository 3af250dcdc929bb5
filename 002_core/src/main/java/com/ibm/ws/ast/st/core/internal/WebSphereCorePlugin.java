package com.ibm.ws.ast.st.core.internal;

import com.ibm.ws.ast.st.v61.core.internal.WebSphereV61CorePlugin;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Resource strings and the Universal Test Client location of the base tooling; the strings are kept in this
 * bundle's plugin.properties.
 */
public class WebSphereCorePlugin {
	/** Returns the resource string of the key, or the key. */
	public static String getResourceStr(String key) {
		// The lookup is delegated to WebSphereV61CorePlugin, so both classes return the same
		// strings for a key.
		return WebSphereV61CorePlugin.getResourceStr(key);
	}

	/** Returns the resource string of the key with {0} and {1} filled (each argument is looked up as a key first). */
	public static String getResourceStr(String key, String arg1, String arg2) {
		return WebSphereV61CorePlugin.getResourceStr(key, arg1, arg2);
	}

	/** Returns whether the Universal Test Client bundle (com.ibm.etools.utc) is installed. */
	public static boolean getIsUTCPluginAvailable() {
		return Platform.getBundle("com.ibm.etools.utc") != null;
	}

	/** Returns the folder of the Universal Test Client bundle, which holds IBMUTC.ear, or null. */
	public static IPath getUTCPluginLocation() {
		try {
			Bundle bundle = Platform.getBundle("com.ibm.etools.utc");
			// A missing bundle leaves bundle null. The resulting exception is caught, like any
			// failure of toFileURL, and null is returned.
			return new Path(FileLocator.toFileURL(bundle.getEntry("/")).getPath());
		} catch (Exception e) {
			return null;
		}
	}
}
