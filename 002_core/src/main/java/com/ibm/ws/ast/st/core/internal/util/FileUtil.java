package com.ibm.ws.ast.st.core.internal.util;

import java.io.File;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

/**
 * File and path helpers.
 */
public class FileUtil {
	/**
	 * Returns the path with exactly one trailing separator (add true) or without it (add false); null stays null.
	 */
	public static String ensureEndingPathSeparator(String path, boolean add) {
		if (path == null)
			return null;
		// Both separators count, so a path ending in a backslash gets no second separator. Removal
		// strips only one: "a//" becomes "a/".
		boolean ends = path.endsWith("/") || path.endsWith("\\");
		if (add)
			return ends ? path : path + "/";
		return ends ? path.substring(0, path.length() - 1) : path;
	}

	/** Returns 0 on Windows, 1 elsewhere. */
	public static int getCurrentPlatform() {
		// Windows is recognised by its backslash file separator.
		return File.separatorChar == '\\' ? 0 : 1;
	}

	/** Returns the absolute path of the bundle's jar or folder, or null for a null or unreadable bundle. */
	public static String getBundleFullLocationPath(Bundle bundle) {
		try {
			return bundle == null ? null : FileLocator.getBundleFile(bundle).getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}
}
