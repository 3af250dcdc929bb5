package com.ibm.ws.ast.st.core.model;

/**
 * The behaviour of a WebSphere server.
 */
public interface IWebSphereServerBehaviour {
}
