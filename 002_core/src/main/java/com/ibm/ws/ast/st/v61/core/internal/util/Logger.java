package com.ibm.ws.ast.st.v61.core.internal.util;

/**
 * The one trace logger of the WebSphere tools. Levels: 0 error, 1 warning, 2 info, 3 detail.
 * Lines up to the level in system property <code>com.ibm.ws.ast.st.v61.core.debug</code> (default 1)
 * go to System.err as <code>[level] Class.method: message</code>.
 */
public class Logger {
	/**
	 * Read once when the class loads, so later changes to the property have no effect. A
	 * non-numeric value falls back to 1.
	 */
	private static int threshold = Integer.getInteger("com.ibm.ws.ast.st.v61.core.debug", 1).intValue();

	/** Returns whether info lines (level 2) are logged. */
	public static boolean isLog() {
		return threshold >= 2;
	}

	/** Returns whether lines of the given level are logged. */
	public static boolean isShowDebug(int level) {
		return level <= threshold;
	}

	/** Logs a message without source. */
	public static void println(int level, String msg) {
		println(level, null, null, msg, null);
	}

	/** Logs a message of a source (an object or a Class). */
	public static void println(int level, Object src, String msg) {
		println(level, src, null, msg, null);
	}

	/** Logs a message of a source's method. */
	public static void println(int level, Object src, String method, String msg) {
		println(level, src, method, msg, null);
	}

	/** Logs a message of a source's method, with the stack trace of t when not null. */
	public static void println(int level, Object src, String method, String msg, Throwable t) {
		if (level > threshold)
			return;
		// A Class source names itself rather than java.lang.Class. Only the part after the last
		// dot is printed, e.g. "[2] ServerLogStreamsProxy.start: Tailing …".
		String s = src == null ? "" : (src instanceof Class ? (Class) src : src.getClass()).getName();
		System.err.println("[" + level + "] " + s.substring(s.lastIndexOf('.') + 1) + (method == null ? "" : "." + method) + ": " + msg);
		// The stack trace also goes to System.err, after the message line.
		if (t != null)
			t.printStackTrace();
	}
}
