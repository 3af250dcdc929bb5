package com.ibm.etools.webservice.was.consumption.command;

import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelOperation;

/**
 * An emitter operation run with its emitter data (the commands and the stubs they load share it).
 */
public abstract class AbstractEmitterCommand extends AbstractDataModelOperation {
	/** The emitter data: a JavaWSDLParameter or an EndpointEnablerInput. */
	protected Object emitterData_;

	/** Sets the emitter data. */
	public void setEmitterData(Object emitterData) {
		// Stubs cast this to the type they expect, so it must be set, with that type, before
		// execute runs.
		emitterData_ = emitterData;
	}
}
