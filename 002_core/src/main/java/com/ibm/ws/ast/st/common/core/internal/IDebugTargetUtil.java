package com.ibm.ws.ast.st.common.core.internal;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.wst.server.core.IRuntime;

/**
 * Attaches a debugger to a server JVM.
 */
public interface IDebugTargetUtil {
	/** Attaches to the JVM debug port at host:port and returns the debug target, added to the launch. */
	public IDebugTarget createWSADebugTarget(ILaunch launch, String host, String port, String targetName, IRuntime runtime) throws CoreException;
}
