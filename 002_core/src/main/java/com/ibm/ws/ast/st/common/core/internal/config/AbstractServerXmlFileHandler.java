package com.ibm.ws.ast.st.common.core.internal.config;

import com.ibm.ws.ast.st.core.internal.util.XMLMemento;

/**
 * Reads and changes the JVM settings (<code>jvmEntries</code>: debugMode, debugArgs, genericJvmArguments) of a
 * WAS server.xml, with the same flags and rules as the config service model. Each setter returns whether it
 * changed anything; save() writes the file.
 */
public abstract class AbstractServerXmlFileHandler {
	private static final String JIT_DISABLED_FLAG = "-Djava.compiler=NONE";
	private static final String[] PROFILE_FLAGS = { "-XrunpiAgent:server=enabled", "-DPD_DT_ENABLED=true" };
	private static final String OPTIMIZED_FLAG = "-Xquickstart";

	/** The loaded server.xml. */
	protected XMLMemento serverXmlMemento;

	private String xmlFilePath;

	/** Creates a handler for the server.xml at that path. */
	protected AbstractServerXmlFileHandler(String xmlFilePath) {
		this.xmlFilePath = xmlFilePath;
	}

	private XMLMemento jvm() {
		// Null until a subclass loads server.xml. Until then every getter reads as empty and every
		// setter reports no change.
		return serverXmlMemento == null ? null : serverXmlMemento.getChild("jvmEntries");
	}

	private String get(String key) {
		XMLMemento jvm = jvm();
		String value = jvm == null ? null : jvm.getString(key);
		// A missing jvmEntries or attribute reads as "", so flag() always gets a string.
		return value == null ? "" : value;
	}

	private boolean put(String key, String value) {
		XMLMemento jvm = jvm();
		// Writing only on a real change makes the return value true exactly when something
		// changed.
		if (jvm == null || value.equals(jvm.getString(key)))
			return false;
		jvm.putString(key, value);
		return true;
	}

	/** Returns the space-separated flags with the flag added in front (on) or removed (off). */
	static String flag(String flags, boolean on, String flag) {
		int i = flags.indexOf(flag);
		if (on)
			return i >= 0 ? flags : (flag + " " + flags).trim();
		return i < 0 ? flags : (flags.substring(0, i).trim() + " " + flags.substring(i + flag.length()).trim()).trim();
	}

	/** Turns the JVM debug mode on or off; with hot method replace, debug mode also drops -Djava.compiler=NONE. */
	public boolean setIsJvmDebugModeOn(boolean on, boolean hotMethodReplace, boolean unused) {
		boolean changed = put("debugMode", String.valueOf(on));
		// With debug mode off, debugArgs is left untouched.
		if (on && hotMethodReplace)
			changed |= put("debugArgs", flag(get("debugArgs"), false, JIT_DISABLED_FLAG));
		return changed;
	}

	/** Adds or removes the profiling flags in the generic JVM arguments. */
	public boolean setIsJvmProfileModeOn(boolean on) {
		return put("genericJvmArguments", flag(flag(get("genericJvmArguments"), on, PROFILE_FLAGS[0]), on, PROFILE_FLAGS[1]));
	}

	/** Adds or removes -Xquickstart in the generic JVM arguments. */
	public boolean setIsOptimizedForDevelopmentEnv(boolean on) {
		return put("genericJvmArguments", flag(get("genericJvmArguments"), on, OPTIMIZED_FLAG));
	}

	/** Returns the port after "address=" in the debug arguments, or 0. */
	public int getDebugPortNum() {
		String args = get("debugArgs");
		// indexOf gives -1 when "address=" is absent, so start is 7 and the start >= 8 test ends
		// the scan. "address=7777,suspend=n" gives 7777.
		int start = args.indexOf("address=") + 8, end = start;
		while (start >= 8 && end < args.length() && Character.isDigit(args.charAt(end)))
			end++;
		return end == start ? 0 : Integer.parseInt(args.substring(start, end));
	}

	/** Returns the debug mode, or null when server.xml has none. */
	public Boolean isJvmDebugModeOn() {
		XMLMemento jvm = jvm();
		String value = jvm == null ? null : jvm.getString("debugMode");
		return value == null ? null : Boolean.valueOf(value);
	}

	/** Returns whether the profiling flag is in the generic JVM arguments. */
	public boolean isJvmProfileModeOn() {
		return get("genericJvmArguments").indexOf(PROFILE_FLAGS[0]) >= 0;
	}

	/** Returns whether -Xquickstart is in the generic JVM arguments. */
	public boolean isOptimizedDevelopmentEnv() {
		return get("genericJvmArguments").indexOf(OPTIMIZED_FLAG) >= 0;
	}

	/** Writes server.xml. */
	public void save() throws Exception {
		serverXmlMemento.saveToFile(xmlFilePath);
	}
}
