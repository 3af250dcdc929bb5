package com.ibm.etools.webservice.was.utils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Makes the error statuses of the emitter commands.
 */
public class StatusUtils {
	private static final String PLUGIN_ID = "com.ibm.ast.ws.v61.consumption.j2ee14";

	/** Returns an error status for an exception, its text as the message. */
	public static IStatus errorStatus(Throwable t) {
		// Uses toString, so the message keeps the exception's class name even when getMessage is
		// null.
		return new Status(IStatus.ERROR, PLUGIN_ID, 0, t.toString(), t);
	}

	/** Returns an error status with the message. */
	public static IStatus errorStatus(String message) {
		return new Status(IStatus.ERROR, PLUGIN_ID, 0, message, null);
	}
}
