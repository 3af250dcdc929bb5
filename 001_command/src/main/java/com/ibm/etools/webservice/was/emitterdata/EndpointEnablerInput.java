package com.ibm.etools.webservice.was.emitterdata;

import org.eclipse.core.resources.IProject;

/**
 * The data of an endpoint enabler run: the EAR project to enable.
 */
public class EndpointEnablerInput {
	/**
	 * The enabler changes the root folder of this project's component, on the file system.
	 */
	private IProject project;

	/** Returns the EAR project. */
	public IProject getProject() {
		return project;
	}

	/** Sets the EAR project. */
	public void setProject(IProject project) {
		this.project = project;
	}
}
