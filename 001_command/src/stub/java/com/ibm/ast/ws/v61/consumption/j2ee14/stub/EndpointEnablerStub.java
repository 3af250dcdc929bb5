package com.ibm.ast.ws.v61.consumption.j2ee14.stub;

import com.ibm.etools.webservice.was.consumption.command.AbstractEmitterCommand;
import com.ibm.etools.webservice.was.emitterdata.EndpointEnablerInput;
import com.ibm.etools.webservice.was.emitterdata.EndpointEnablerOutput;
import com.ibm.etools.webservice.was.utils.StatusUtils;
import com.ibm.ws.webservices.enabler.EndpointEnabler;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.componentcore.ComponentCore;

/**
 * Runs the WAS runtime's endpoint enabler for EndpointEnablerCommand on the EAR project's content. Loaded by name from
 * the command bundle's /lib/stub.jar in a class loader that also holds the WAS libraries.
 */
public class EndpointEnablerStub extends AbstractEmitterCommand {
	private EndpointEnablerOutput output_ = new EndpointEnablerOutput();

	/** Adds an HTTP router web module for each EJB jar of the EAR that has web services, then refreshes the project. */
	@SuppressWarnings("unchecked")
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
		try {
			// Input of another type, or a missing project, ends in the catch below as an error
			// status.
			IProject ear = ((EndpointEnablerInput) emitterData_).getProject();
			IResource content = ComponentCore.createComponent(ear).getRootFolder().getUnderlyingFolder();
			// The enabler works on the folder's file system location, so the workspace does not
			// see its changes until the refresh below.
			output_.getRouterModules().addAll(EndpointEnabler.enable(content.getLocation().toFile()));
			// The output is filled before the refresh, so a failed refresh still leaves the added
			// module URIs.
			ear.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			return Status.OK_STATUS;
		} catch (Exception e) {
			return StatusUtils.errorStatus(e);
		}
	}

	/** Returns what the run added. */
	public EndpointEnablerOutput getOutput() {
		return output_;
	}
}
