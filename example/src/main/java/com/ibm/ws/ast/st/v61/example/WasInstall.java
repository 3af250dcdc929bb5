package com.ibm.ws.ast.st.v61.example;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.FrameworkUtil;

/**
 * The assembled stand-in WAS install: folder was61 beside this bundle's jar or folder (example/target/example.jar or
 * example/target/classes), which the example's pom fills before the tests with stubs/was61 and
 * lib/com.ibm.websphere.v61.jar.
 */
public class WasInstall {
	/**
	 * Group 1 keeps the attribute prefix and only the digits of group 2 are swapped, so
	 * port="9080" becomes port="N" and address=7777 becomes address=N, with N a free port.
	 */
	private static final Pattern PORT = Pattern.compile("(port=\"|address=)(\\d+)");

	/**
	 * Returns the assembled install's folder.
	 */
	public static File home() throws IOException {
		return new File(FileLocator.getBundleFile(FrameworkUtil.getBundle(WasInstall.class)).getParentFile(), "was61");
	}

	/**
	 * Copies the assembled install to target and sets +x on its *.sh files.
	 * 
	 * @param target the folder to create
	 * @param freePorts true to give every port of serverindex.xml, virtualhosts.xml and server.xml's debugArgs
	 *            a free localhost port, the same one for the same old port in all files
	 */
	public static void copy(File target, boolean freePorts) throws IOException {
		// A null map means ports are kept. The map only exists when freePorts is set, which is why
		// the loop below tests freePorts before using its iterator.
		Map ports = freePorts ? new HashMap() : null;
		copy(home(), target, ports);
		// The sockets stay open until every file is written, so two different old ports can never
		// get the same free port. Closing them hands the ports over to the server.
		for (Iterator i = freePorts ? ports.values().iterator() : null; freePorts && i.hasNext();)
			((ServerSocket) i.next()).close();
	}

	/**
	 * Copies a file or folder; ports maps old port Strings to the ServerSockets that hold the new ones (null: keep).
	 */
	private static void copy(File from, File to, Map ports) throws IOException {
		String n = to.getName();
		if (from.isDirectory()) {
			// mkdirs also creates missing parents and does nothing if the folder exists, so
			// copying onto an existing tree works.
			to.mkdirs();
			String[] names = from.list();
			for (int i = 0; i < names.length; i++)
				copy(new File(from, names[i]), new File(to, names[i]), ports);
		} else if (ports != null && (n.equals("serverindex.xml") || n.equals("virtualhosts.xml") || n.equals("server.xml"))) {
			Matcher m = PORT.matcher(new String(Files.readAllBytes(from.toPath()), "UTF-8"));
			StringBuffer b = new StringBuffer();
			while (m.find()) {
				// An old port found again, in this file or another, reuses its socket, so all
				// files agree on the new port.
				if (!ports.containsKey(m.group(2)))
					ports.put(m.group(2), new ServerSocket(0));
				m.appendReplacement(b, m.group(1) + ((ServerSocket) ports.get(m.group(2))).getLocalPort());
			}
			Files.write(to.toPath(), m.appendTail(b).toString().getBytes("UTF-8"));
		} else {
			// REPLACE_EXISTING lets a copy over an earlier copy succeed instead of failing on
			// existing files.
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (n.endsWith(".sh"))
				to.setExecutable(true);
		}
	}
}
