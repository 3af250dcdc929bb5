package com.ibm.ws.ast.st.common.core.internal.jmx;

import com.ibm.ws.ast.st.core.internal.util.XMLMemento;

import java.util.Hashtable;

/**
 * Reads a WAS variables.xml.
 */
public class VariableMapXmlFileHandler {
	/** Puts each <code>entries</code> element's symbolicName and value of the file into the table. */
	public static void loadVariableMap(String variablesXmlPath, Hashtable table) throws Exception {
		XMLMemento[] entries = XMLMemento.loadMemento(variablesXmlPath).getChildren("entries");
		for (int i = 0; i < entries.length; i++) {
			String name = entries[i].getString("symbolicName"), value = entries[i].getString("value");
			// Hashtable rejects null keys and values, so an entry missing either attribute is
			// skipped; a repeated name keeps the last value.
			if (name != null && value != null)
				table.put(name, value);
		}
	}
}
