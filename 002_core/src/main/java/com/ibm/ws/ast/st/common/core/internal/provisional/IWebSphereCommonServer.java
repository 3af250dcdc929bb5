package com.ibm.ws.ast.st.common.core.internal.provisional;

/**
 * A WebSphere server definition.
 */
public interface IWebSphereCommonServer {
}
