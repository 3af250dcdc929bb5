package com.ibm.ws.ast.st.v61.example.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.ibm.ast.ws.v61.consumption.j2ee14.command.ActiveBundleDirectoryFilter;

/**
 * The rules the emitter commands' stub class loading rests on.
 */
public class StubClassLoadingTest {
	/** The highest version of a bundle folder wins; other names and a missing folder give none. */
	@Test
	public void activeBundleDirectory() throws Exception {
		File dir = Files.createTempDirectory("plugins").toFile();
		new File(dir, "com.ibm.ws.webservices_6.0.0").mkdir();
		new File(dir, "com.ibm.ws.webservices_6.1.0").mkdir();
		new File(dir, "com.ibm.ws.webservices.thinclient_6.1.1").mkdir();
		// 6.1.0 beats 6.0.0. The thinclient folder has a higher version but another bundle name,
		// so it does not count.
		assertEquals("com.ibm.ws.webservices_6.1.0", new ActiveBundleDirectoryFilter(dir, "com.ibm.ws.webservices").getActiveBundleDirectoryName());
		// A folder that does not exist gives null, not an exception.
		assertNull(new ActiveBundleDirectoryFilter(new File(dir, "none"), "com.ibm.ws.webservices").getActiveBundleDirectoryName());
	}
}
