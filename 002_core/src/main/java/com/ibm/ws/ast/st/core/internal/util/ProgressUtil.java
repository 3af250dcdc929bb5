package com.ibm.ws.ast.st.core.internal.util;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Progress monitor helpers.
 */
public class ProgressUtil {
	/** Returns the monitor, or a NullProgressMonitor for null. */
	public static IProgressMonitor getMonitorFor(IProgressMonitor monitor) {
		// Lets callers pass null and still call monitor methods without checking.
		return monitor == null ? new NullProgressMonitor() : monitor;
	}
}
