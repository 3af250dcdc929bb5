package com.ibm.ws.ast.st.common.core.internal.jmx;

import java.util.Hashtable;

/**
 * The WebSphere variables (variables.xml) of a server, its node and its cell; a name is looked up at the
 * server, then the node, then the cell.
 */
public abstract class AbstractVariableMapFileUtil {
	/** Install root, profile and server whose variables are read. */
	protected String wasInstallRoot, profileName, serverName;

	/** The variables of each level: 0 server, 1 node, 2 cell. */
	protected Hashtable[] variableMapTable;

	/** Creates the variable map of the server in the profile. */
	public AbstractVariableMapFileUtil(String wasInstallRoot, String profileName, String serverName) {
		this.wasInstallRoot = wasInstallRoot;
		this.profileName = profileName;
		this.serverName = serverName;
	}

	/** Fills variableMapTable[level] (0 server, 1 node, 2 cell). */
	protected abstract void buildVariableMapTable(int level);

	/** Returns the variable's value (server, then node, then cell), or null. */
	public String getVariable(String name) {
		// Built lazily on the first lookup, all three levels at once, and not rebuilt afterwards.
		if (variableMapTable == null) {
			variableMapTable = new Hashtable[] { new Hashtable(), new Hashtable(), new Hashtable() };
			for (int i = 0; i < 3; i++)
				buildVariableMapTable(i);
		}
		for (int i = 0; i < 3; i++)
			if (variableMapTable[i].get(name) != null)
				return (String) variableMapTable[i].get(name);
		return null;
	}

	/** Replaces each ${NAME} with its value, also inside values, up to the first unknown name. */
	public String substitute(String s) {
		int start, end;
		// Each pass starts again from the first "${", so values that hold ${...} are expanded too.
		// "${A}/x" with A="${B}" and B="c" gives "c/x".
		while (s != null && (start = s.indexOf("${")) >= 0 && (end = s.indexOf('}', start)) > 0) {
			String value = getVariable(s.substring(start + 2, end));
			if (value == null)
				break;
			s = s.substring(0, start) + value + s.substring(end + 1);
		}
		return s;
	}
}
