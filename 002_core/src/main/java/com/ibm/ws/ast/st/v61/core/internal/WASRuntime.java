package com.ibm.ws.ast.st.v61.core.internal;

import org.eclipse.wst.server.core.model.RuntimeDelegate;

/**
 * The WebSphere Application Server v6.1 runtime: its location is the install folder.
 */
public class WASRuntime extends RuntimeDelegate {
}
