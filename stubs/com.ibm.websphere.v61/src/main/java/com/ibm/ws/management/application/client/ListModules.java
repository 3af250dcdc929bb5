/* Stand-in for WebSphere 6.1's com.ibm.ws.management.application.client.ListModules (AppManagement task). */
package com.ibm.ws.management.application.client;

import java.io.Serializable;

/** The modules of an application: a header row, then one row {module, module+uri, module type} per module. */
public class ListModules implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String[][] data;

	/** @param data the task data */
	public ListModules(String[][] data) {
		this.data = data;
	}

	/** @return the task data */
	public String[][] getTaskData() {
		return data;
	}
}
