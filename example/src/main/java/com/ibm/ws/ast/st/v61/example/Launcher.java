package com.ibm.ws.ast.st.v61.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Main-Class of example.jar: <code>java -jar example.jar &lt;workspace-dir&gt; &lt;command&gt; [args] [, &lt;command&gt; [args]]...</code>
 * boots Equinox headless with every bundle of plugins/ beside the jar plus the jar itself, runs the application
 * com.ibm.ws.ast.st.v61.example.app with the commands and exits with the Integer it returns.
 */
public class Launcher {
	/**
	 * Starts the example.
	 * 
	 * @param args the workspace folder, then the commands
	 */
	public static void main(String[] args) throws Exception {
		// Without args[0] there is no workspace folder. The exit code 2 matches the application's
		// usage exit.
		if (args.length == 0) {
			System.out.println("usage: java -jar example.jar <workspace-dir> <command> [args] [, <command> [args]]...");
			System.exit(2);
		}
		// toURI turns the code-source URL into a file path, decoding escapes such as %20 for
		// spaces.
		File jar = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// plugins/ must exist beside the jar. If it is missing, listFiles returns null and
		// Arrays.asList throws.
		List files = new ArrayList(Arrays.asList(new File(jar.getParentFile(), "plugins").listFiles()));
		// The jar itself is installed as a bundle, since it carries the application.
		files.add(jar);
		Map p = properties(files, new File(args[0]).getAbsoluteFile());
		p.put("eclipse.application", "com.ibm.ws.ast.st.v61.example.app");
		EclipseStarter.setInitialProperties(p);
		// The workspace argument is dropped; the rest become the application's arguments.
		Object r = EclipseStarter.run((String[]) Arrays.asList(args).subList(1, args.length).toArray(new String[0]), null);
		// Any result that is not an Integer, null included, exits with 1.
		System.exit(r instanceof Integer ? ((Integer) r).intValue() : 1);
	}

	/**
	 * Returns the framework properties that install the given bundles (jars or folders; those without
	 * Bundle-SymbolicName and the framework itself are skipped) with the workspace as instance area.
	 * 
	 * @param files the bundle jars or folders (Files)
	 * @param workspace the workspace folder; the configuration area is its .config folder
	 * @return the properties for EclipseStarter.setInitialProperties
	 */
	public static Map properties(List files, File workspace) throws IOException {
		StringBuffer b = new StringBuffer();
		for (Iterator i = files.iterator(); i.hasNext();) {
			File f = (File) i.next();
			String n = symbolicName(f);
			// The framework is already running under EclipseStarter, so it is not installed again.
			if (n == null || n.equals("org.eclipse.osgi"))
				continue;
			// "reference:" installs each bundle in place without copying it. Entries are
			// comma-separated, e.g.
			// "reference:file:/x/plugins/a.jar,reference:file:/x/example.jar".
			b.append(b.length() > 0 ? ",reference:" : "reference:").append(f.toURI());
			// equinox.common gets start level 2 and is started; core.runtime is started at the
			// default level.
			b.append(n.equals("org.eclipse.core.runtime") ? "@start" : n.equals("org.eclipse.equinox.common") ? "@2:start" : "");
		}
		Map p = new HashMap();
		p.put("osgi.bundles", b.toString());
		p.put("osgi.instance.area", workspace.toURI().toString());
		// The install area is the workspace too, so nothing is written beside the jar.
		p.put("osgi.install.area", workspace.toURI().toString());
		p.put("osgi.configuration.area", new File(workspace, ".config").toURI().toString());
		// The cached configuration is dropped on every run, so changes in plugins/ take effect.
		p.put("osgi.clean", "true");
		p.put("eclipse.consoleLog", "true");
		// Parent delegation goes to the extension loader, not the classpath that loaded this
		// launcher.
		p.put("osgi.parentClassloader", "ext");
		return p;
	}

	/**
	 * Returns the Bundle-SymbolicName of a jar or folder, or null.
	 */
	private static String symbolicName(File f) throws IOException {
		Manifest m = null;
		if (f.isFile()) {
			JarFile j = new JarFile(f);
			m = j.getManifest();
			j.close();
		} else if (new File(f, "META-INF/MANIFEST.MF").isFile()) {
			InputStream in = new FileInputStream(new File(f, "META-INF/MANIFEST.MF"));
			m = new Manifest(in);
			in.close();
		}
		String n = m == null ? null : m.getMainAttributes().getValue("Bundle-SymbolicName");
		// Directives after the name are cut off: "a.b; singleton:=true" gives "a.b".
		return n == null ? null : n.split(";")[0].trim();
	}
}
