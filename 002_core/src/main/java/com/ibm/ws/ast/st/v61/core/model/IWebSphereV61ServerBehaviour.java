/*
 * Adds to the server behaviour contract a JMX ConfigService and Session, a string server scope id,
 * and a call that reconnects the JMX agent.
 */
package com.ibm.ws.ast.st.v61.core.model;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.ws.ast.st.core.model.IWebSphereServerBehaviour;

public interface IWebSphereV61ServerBehaviour extends IWebSphereServerBehaviour {
    public ConfigService getJmxConfigService();
    
    public Session getJmxSession();
    
    public String getServerScopeId();
    
    public void reconnectJmxAgent();
}
