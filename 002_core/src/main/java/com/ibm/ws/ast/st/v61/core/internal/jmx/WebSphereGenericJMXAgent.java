/*
 * Stops a named WebSphere server over JMX without blocking the caller. The three-argument stop
 * starts a daemon thread that points the was.install.root system property at the plug-in bundle's
 * location and swaps in this code's context class loader. The thread then builds an admin client
 * from the given properties, finds the server's MBean and invokes its no-argument stop operation.
 * Afterwards it restores the class loader and the SOAP config URL property. The other three
 * methods return at once.
 */
package com.ibm.ws.ast.st.v61.core.internal.jmx;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.ws.ast.st.core.internal.provisional.IWebSphereGenericJMXAgent;
import com.ibm.ws.ast.st.core.internal.util.FileUtil;
import com.ibm.ws.ast.st.v61.core.internal.util.Logger;

import java.util.Iterator;
import java.util.Properties;

import javax.management.ObjectName;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;

/**
 * A lightweight JMX Client.
 */
public class WebSphereGenericJMXAgent implements IWebSphereGenericJMXAgent {
    /** 
     * Stop the server
     * @param name java.lang.String - the server name
     * @param clientProperties java.util.Properties
     * @param isSecurityOn boolean 
     */
    public void stop(final String name, final Properties clientProperties, boolean isSecurityOn) {
        final String fakeWasInstallRoot = FileUtil.getBundleFullLocationPath(Platform.getBundle("com.ibm.websphere.v61"));
        Thread thread = new Thread() {
            public void run() {
                Thread currentThread = null;
                ClassLoader currentClassLoader = null;
                String originalConfigUrl = null;
                final Properties props = System.getProperties();
                props.setProperty("was.install.root", fakeWasInstallRoot);
                try {
                    currentThread = Thread.currentThread();
                    currentClassLoader = currentThread.getContextClassLoader();
                    // The admin client is created while this loader is the context loader; the
                    // caller's loader is restored in the finally block.
                    currentThread.setContextClassLoader(getClass().getClassLoader());
                    // Saved before the client is created so the property can be put back
                    // afterwards.
                    originalConfigUrl = props.getProperty("com.ibm.SOAP.ConfigURL");
                    AdminClient adminCli = AdminClientFactory.createAdminClient(clientProperties);
                    
                    ObjectName serverName = null;

                    // The trailing wildcard lets other key properties match, e.g. name "server1"
                    // gives "WebSphere:type=Server,name=server1,*".
                    String sName = "WebSphere:type=Server,name=" + name + ",*";
                    ObjectName server = new ObjectName(sName);
                    Iterator it = adminCli.queryNames(server,null).iterator();
                
                    // Only the first match is used; with no match serverName stays null, and the
                    // invoke failure is logged by the inner catch.
                    if(it.hasNext())
                    	serverName = (ObjectName) it.next();
                    
                    String methodName = "stop";
                    // Null params and signature invoke the operation with no arguments.
                    String[] signature = null;
                    String[] params = null;
                    try {
                	adminCli.invoke(serverName, methodName, params, signature);
                    } catch (Exception ex) {
                        Logger.println(0, this, "stop()", "Error in JMX stop", ex);
                    }
                } catch (Exception e) {
                    Logger.println(0, this, "stop()", "Error in JMX", e);
                } finally {
                    // Restoration runs only when both the thread and its loader were captured, and
                    // the config URL is put back only if it was set before.
                    if (currentThread != null && currentClassLoader != null) {
                        try {
                            currentThread.setContextClassLoader(currentClassLoader);
                        } catch (Exception ex) {
                            Logger.println(0, this, "stop()", "Could not revert classloader", ex);
                        }
                        if (originalConfigUrl != null)
                            props.setProperty("com.ibm.SOAP.ConfigURL", originalConfigUrl);
                    }
                }
            }
        };
        // As a daemon, the thread does not keep the JVM alive, and stop returns without waiting
        // for it.
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY +1);
        thread.start();
    }

    public void stop(boolean immediate) {
        return;
    }

    /** {@inheritDoc} */
    public void restart(String mode) throws CoreException {
        return;
    }

    /** {@inheritDoc} */
    public void restartApplication(String appName, Properties clientProperties)
            throws CoreException {
        return;
    }
}
