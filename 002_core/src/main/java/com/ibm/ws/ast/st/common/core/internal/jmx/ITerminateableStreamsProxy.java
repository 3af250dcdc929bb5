package com.ibm.ws.ast.st.common.core.internal.jmx;

import org.eclipse.debug.core.model.IStreamsProxy;

/**
 * Streams of a server process that can be ended.
 */
public interface ITerminateableStreamsProxy extends IStreamsProxy {
	/** Returns whether the streams have been ended. */
	public boolean isTerminated();

	/** Ends the streams. */
	public void terminate();
}
