/*
 * Activates both plug-ins by looking up a resource string and the emitter plug-in's default
 * instance, then prints every framework bundle with its version and state name, followed by the
 * looked-up values, a classpath variable and the workspace server count.
 */
package com.ibm.ws.ast.st.v61.example;

import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.server.core.ServerCore;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.ibm.ast.ws.v61.consumption.j2ee14.plugin.EmitterLauncherPlugin;
import com.ibm.ws.ast.st.v61.core.internal.WebSphereV61CorePlugin;

/**
 * Command bundles: activates both plug-ins, prints every bundle with its state, then what their activators did.
 */
public class BundlesCommand implements ExampleApplication.Command {
	/**
	 * OSGi bundle states are single bits (UNINSTALLED 1 up to ACTIVE 32), so numberOfTrailingZeros
	 * turns the state into an index here, e.g. ACTIVE 32 gives 5.
	 */
	private static final String[] STATES = { "UNINSTALLED", "INSTALLED", "RESOLVED", "STARTING", "STOPPING", "ACTIVE" };

	public void run(String name, List args) throws Exception {
		String process = WebSphereV61CorePlugin.getResourceStr("L-WebSphereV61Process", "server1");
		EmitterLauncherPlugin emitter = EmitterLauncherPlugin.getDefault();
		Bundle[] b = FrameworkUtil.getBundle(getClass()).getBundleContext().getBundles();
		for (int i = 0; i < b.length; i++)
			System.out.println(b[i].getSymbolicName() + " " + b[i].getVersion() + " " + STATES[Integer.numberOfTrailingZeros(b[i].getState())]);
		System.out.println("WebSphereV61CorePlugin: L-WebSphereV61Process = " + process);
		System.out.println("WAS_V61_IMPL_FACTORY_PROP = " + JavaCore.getClasspathVariable(WebSphereV61CorePlugin.WAS_V61_IMPL_FACTORY_PROP));
		System.out.println("servers in the workspace: " + ServerCore.getServers().length);
		// getString throws MissingResourceException when the emitter bundle's localization has no
		// pluginName key.
		System.out.println("EmitterLauncherPlugin.getDefault() = " + emitter + ", pluginName = " + Platform.getResourceBundle(emitter.getBundle()).getString("pluginName"));
	}
}
