package com.ibm.ws.ast.st.v61.example.tests;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.Suite;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.ibm.ws.ast.st.v61.example.Launcher;

/**
 * Runs the tests inside Equinox: boots it once on a fresh temporary workspace with every bundle of the class path
 * (jars, target/classes = the example bundle, target/test-classes = the test bundle; JUnit comes from the system
 * bundle), then runs every *Test class of the test bundle, loaded through that bundle.
 */
public class OsgiSuite extends Suite {
	/**
	 * Static because runners() sets it while the constructor runs, and run() needs it later to
	 * find the pid file.
	 */
	private static File workspace;

	/**
	 * Boots the framework and collects the tests.
	 */
	public OsgiSuite(Class suite) throws Exception {
		// runners() boots Equinox before the suite exists, so the framework is up as soon as the
		// suite is built.
		super(suite, runners());
	}

	private static List runners() throws Exception {
		List files = new ArrayList();
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		for (int i = 0; i < path.length; i++)
			files.add(new File(path[i]));
		// A new temporary workspace on every run means no project from an earlier run exists.
		workspace = Files.createTempDirectory("ws").toFile();
		Map p = Launcher.properties(files, workspace);
		// ignoreApp makes startup return without running an application; noShutdown keeps the
		// framework up after it returns.
		p.put("eclipse.ignoreApp", "true");
		p.put("osgi.noShutdown", "true");
		// JUnit comes from the system bundle, so the test classes and this runner share the same
		// org.junit classes and annotations.
		p.put("org.osgi.framework.system.packages.extra", "org.junit,org.junit.runners");
		EclipseStarter.setInitialProperties(p);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		Bundle[] bundles = context.getBundles();
		List runners = new ArrayList();
		for (int i = 0; i < bundles.length; i++) {
			if (!"com.ibm.ws.ast.st.v61.example.tests".equals(bundles[i].getSymbolicName()))
				continue;
			// A TreeSet keeps the test classes in name order, so every run goes through them in
			// the same order.
			TreeSet names = new TreeSet();
			for (Enumeration e = bundles[i].findEntries("/", "*Test.class", true); e.hasMoreElements();) {
				String n = ((URL) e.nextElement()).getPath();
				// "/a/b/XTest.class" becomes "a.b.XTest": the leading slash and the 6 characters
				// of ".class" are dropped.
				names.add(n.substring(1, n.length() - 6).replace('/', '.'));
			}
			for (Iterator n = names.iterator(); n.hasNext();)
				runners.add(new BlockJUnit4ClassRunner(bundles[i].loadClass((String) n.next())));
		}
		return runners;
	}

	/**
	 * Runs the tests, ends the workspace's stand-in server if one runs, then shuts the framework down.
	 */
	public void run(RunNotifier notifier) {
		try {
			super.run(notifier);
		} finally {
			try { // a failed test may leave the workspace's stand-in server running
				// $0 is the pid file. If it is missing, kill gets no pid and its error is
				// discarded, so this never fails the run.
				Runtime.getRuntime().exec(new String[] { "sh", "-c", "kill $(cat \"$0\" 2>/dev/null) 2>/dev/null", workspace + "/was61/profiles/AppSrv01/logs/server1/server1.pid" }).waitFor();
				EclipseStarter.shutdown();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
