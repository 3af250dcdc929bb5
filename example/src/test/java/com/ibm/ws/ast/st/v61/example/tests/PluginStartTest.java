/*
 * Checks three effects of the core plug-in's start. It formats a plugin.properties string with one
 * argument, it sets a JDT classpath variable to implfactory.jar inside the com.ibm.websphere.v61
 * bundle's own location, and it registers a server listener in WTP's ResourceManager, which is
 * found through that manager's private listener list.
 */
package com.ibm.ws.ast.st.v61.example.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.server.core.internal.ResourceManager;
import org.junit.Test;
import org.osgi.framework.FrameworkUtil;

import com.ibm.ws.ast.st.v61.core.internal.WebSphereV61CorePlugin;

/**
 * What WebSphereV61CorePlugin.start does.
 */
public class PluginStartTest {
	/** Resource strings from plugin.properties, the impl factory classpath variable, the server lifecycle listener. */
	@Test
	public void start() throws Exception {
		assertEquals("WebSphere Application Server v6.1 (server1)", WebSphereV61CorePlugin.getResourceStr("L-WebSphereV61Process", "server1"));
		// The expected path comes from the bundle's file on disk, so it matches wherever that
		// bundle is installed.
		Path jar = new Path(FileLocator.getBundleFile(Platform.getBundle("com.ibm.websphere.v61")).getAbsolutePath());
		assertEquals(jar.append("implfactory.jar"), JavaCore.getClasspathVariable(WebSphereV61CorePlugin.WAS_V61_IMPL_FACTORY_PROP));
		// The private serverListeners field is read by reflection, and setAccessible must come
		// before get.
		Field f = ResourceManager.class.getDeclaredField("serverListeners");
		f.setAccessible(true);
		List listeners = (List) f.get(ResourceManager.getInstance());
		boolean registered = false;
		// A listener counts as the plug-in's when its class comes from the plug-in's bundle, and
		// |= keeps any earlier match.
		for (int i = 0; i < listeners.size(); i++)
			registered |= FrameworkUtil.getBundle(listeners.get(i).getClass()) == WebSphereV61CorePlugin.getInstance().getBundle();
		assertTrue(registered);
	}
}
