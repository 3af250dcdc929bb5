// Stand-in for IBM's WebSphere Rapid Deployment class com.ibm.etools.wrd.websphere.WASPublisherFactory (written from its callers).
package com.ibm.etools.wrd.websphere;

/**
 * Gives the publisher.
 */
public class WASPublisherFactory
{
	private static final WASPublisher PUBLISHER = new WASPublisher();

	/** @return the one publisher */
	public static WASPublisher getPublisher()
	{
		return PUBLISHER;
	}
}
