package com.ibm.etools.webservice.was.emitterdata;

import java.util.ArrayList;
import java.util.List;

/**
 * What an endpoint enabler run added to the EAR.
 */
public class EndpointEnablerOutput {
	/**
	 * Never replaced, so callers may keep the list. Each run only adds to it.
	 */
	private List routerModules = new ArrayList();

	/** Returns the URIs (String) of the HTTP router web modules added; the enabler adds to it. */
	public List getRouterModules() {
		return routerModules;
	}
}
