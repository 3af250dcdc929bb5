package com.ibm.ws.ast.st.v61.example.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.ibm.ast.ws.v61.consumption.j2ee14.command.ActiveBundleDirectoryFilter;
import com.ibm.ws.ast.st.v61.example.WasInstall;
import com.ibm.ws.ast.st.v61.example.WebServiceCommands;

/**
 * The rules the emitter commands' stub class loading rests on (GAPS F8.7).
 */
public class StubClassLoadingTest {
	/** The stubs are off the command bundle's class path, and every folder the commands read holds an entry. */
	@Test
	public void bundleLayout() throws Exception {
		Bundle b = Platform.getBundle("com.ibm.ast.ws.v61.consumption.j2ee14");
		try {
			b.loadClass("com.ibm.ast.ws.v61.consumption.j2ee14.stub.WSDL2JavaStub");
			fail("stub on the bundle class path");
		} catch (ClassNotFoundException e) {
			// the stub loads beside the WAS libraries only
		}
		assertNotNull(b.getEntry("/runtime/stub.jar"));
		String[] dirs = { "/commonlib", "/lib3.1", "/lib3.2", "/lib" };
		for (int i = 0; i < dirs.length; i++)
			assertNotNull(dirs[i], b.getEntryPaths(dirs[i]));
	}

	/** Every waslibs contribution is a file of the stand-in install. */
	@Test
	public void wasLibsInInstall() throws Exception {
		IConfigurationElement[] c = Platform.getExtensionRegistry().getConfigurationElementsFor("com.ibm.ast.ws.v61.consumption.j2ee14", "waslibs");
		assertEquals(7, c.length);
		for (int i = 0; i < c.length; i++) {
			File dir = new File(WasInstall.home(), "plugins");
			String bundle = c[i].getAttribute("bundle");
			File f = new File(bundle == null ? WasInstall.home() : new File(dir, new ActiveBundleDirectoryFilter(dir, bundle).getActiveBundleDirectoryName()), c[i].getAttribute("library"));
			assertTrue(f.toString(), f.isFile());
		}
	}

	/** The highest version of a bundle folder wins; other names and a missing folder give none. */
	@Test
	public void activeBundleDirectory() throws Exception {
		File dir = Files.createTempDirectory("plugins").toFile();
		new File(dir, "com.ibm.ws.webservices_6.0.0").mkdir();
		new File(dir, "com.ibm.ws.webservices_6.1.0").mkdir();
		new File(dir, "com.ibm.ws.webservices.thinclient_6.1.1").mkdir();
		assertEquals("com.ibm.ws.webservices_6.1.0", new ActiveBundleDirectoryFilter(dir, "com.ibm.ws.webservices").getActiveBundleDirectoryName());
		assertNull(new ActiveBundleDirectoryFilter(new File(dir, "none"), "com.ibm.ws.webservices").getActiveBundleDirectoryName());
	}

	/** A WAS install with an EMF 3.2 bundle makes the stub loader take /lib3.2; the emitter still runs. */
	@Test
	public void emf32Install() throws Exception {
		File emf = new File(WasInstall.home(), "plugins/org.eclipse.emf.ecore_2.2.0");
		emf.mkdir();
		IProject p = WebServiceCommands.project("WSClient", false);
		try {
			assertEquals("myName", WebServiceCommands.wsdl2Java(p, null, null).xmlNameToJava("my-name"));
		} finally {
			emf.delete();
			p.delete(true, null);
		}
	}
}
