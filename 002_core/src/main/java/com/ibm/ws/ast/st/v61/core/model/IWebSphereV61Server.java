/*
 * Adds no members of its own; it only gives the common server contract a distinct subtype.
 */
package com.ibm.ws.ast.st.v61.core.model;

import com.ibm.ws.ast.st.common.core.internal.provisional.IWebSphereCommonServer;

public interface IWebSphereV61Server extends IWebSphereCommonServer {

}
