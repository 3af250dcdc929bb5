package com.ibm.ws.ast.st.core;

import com.ibm.ws.ast.st.core.internal.util.FileUtil;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Locates the WebSphere runtime stub the tools use as an admin client.
 */
public class WASRuntimeLocator {
	/** Returns the location of the WAS 6.1 client runtime bundle (com.ibm.websphere.v61), or null; the version is unused. */
	public static IPath getRuntimeStubLocation(byte version) {
		// The bundle id is fixed. If that bundle is not installed, getBundle gives null and
		// FileUtil turns it into a null path.
		String path = FileUtil.getBundleFullLocationPath(Platform.getBundle("com.ibm.websphere.v61"));
		return path == null ? null : new Path(path);
	}
}
