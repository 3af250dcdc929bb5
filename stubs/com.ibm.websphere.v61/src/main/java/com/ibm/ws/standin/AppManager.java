/* Part of the stand-in for WebSphere 6.1: the application management behind the stand-in server's AppManagement MBean. */
package com.ibm.ws.standin;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.websphere.management.application.AppManagement;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.ws.management.application.client.ListModules;

/** {@link AppManagement} over &lt;profile&gt;/installedApps/&lt;cell&gt;; starts and stops applications through the server. */
public class AppManager implements AppManagement {
	/** Per module kind of application.xml: its tag, module type, deployment descriptor. */
	private static final String[] KINDS = { "web", "WebModule", "WEB-INF/web.xml", "ejb", "EJBModule", "META-INF/ejb-jar.xml",
			"connector", "ConnectorModule", "META-INF/ra.xml", "java", "AppClientModule", "META-INF/application-client.xml" };
	private final Server server;
	private final File dir;

	AppManager(Server server, File dir) {
		this.server = server;
		this.dir = dir;
	}

	public Vector listApplications(Hashtable prefs, String workspaceId) {
		Vector apps = new Vector();
		String[] names = dir.list();
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].endsWith(".ear"))
				apps.add(names[i].substring(0, names[i].length() - 4));
		return apps;
	}

	public ListModules listModules(String appName, Hashtable prefs, String workspaceId) throws AdminException {
		Vector rows = new Vector();
		rows.add(new String[] { "Module", "URI", "Module type" });
		File xml = new File(ear(appName), "META-INF/application.xml");
		try {
			NodeList modules = xml.exists() ? Xml.load(xml).getElementsByTagName("module") : null;
			for (int i = 0; modules != null && i < modules.getLength(); i++) {
				NodeList c = ((Element) modules.item(i)).getElementsByTagName("*");
				int k = Arrays.asList(KINDS).indexOf(c.item(0).getNodeName());
				String uri = (k == 0 ? c.item(1) : c.item(0)).getTextContent().trim();
				rows.add(new String[] { uri, uri + "+" + KINDS[k + 2], KINDS[k + 1] });
			}
		} catch (Exception e) {
			throw new AdminException("Cannot read " + xml, e);
		}
		return new ListModules((String[][]) rows.toArray(new String[rows.size()][]));
	}

	/**
	 * Unlike WebSphere's AppManagement, which runs an install as an asynchronous task and reports
	 * its end through notifications, this stub copies or unzips the files and starts the
	 * application before the call returns, and any failure comes back as an AdminException.
	 */
	public void installApplication(String earPath, String appName, Hashtable prefs, String workspaceId) throws AdminException {
		uninstallApplication(appName, prefs, workspaceId);
		File from = new File(earPath), to = ear(appName);
		try {
			if (from.isDirectory())
				copy(from, to);
			else {
				ZipInputStream zip = new ZipInputStream(new FileInputStream(from));
				try {
					for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
						File f = new File(to, e.getName());
						f.getParentFile().mkdirs();
						if (!e.isDirectory())
							Files.copy(zip, f.toPath());
					}
				} finally {
					zip.close();
				}
			}
			server.startApplication(appName);
		} catch (Exception e) {
			throw new AdminException("Cannot install " + appName + " from " + earPath, e);
		}
	}

	public void uninstallApplication(String appName, Hashtable prefs, String workspaceId) throws AdminException {
		try {
			server.stopApplication(appName);
		} catch (Exception e) {
			throw new AdminException("Cannot stop " + appName, e);
		}
		Xml.delete(ear(appName));
	}

	public void updateApplicationFile(String appName, String earPath, byte[] content) throws AdminException {
		File f = new File(ear(appName), earPath);
		try {
			if (content == null)
				Xml.delete(f);
			else {
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), content);
			}
		} catch (Exception e) {
			throw new AdminException("Cannot update " + f, e);
		}
	}

	private File ear(String appName) {
		return new File(dir, appName + ".ear");
	}

	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			String[] names = from.list();
			for (int i = 0; i < names.length; i++)
				copy(new File(from, names[i]), new File(to, names[i]));
		} else
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
