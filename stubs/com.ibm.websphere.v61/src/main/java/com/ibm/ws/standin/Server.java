/* Part of the stand-in for WebSphere 6.1: the server process (WsServer) and what bin/startServer.sh and
 * bin/stopServer.sh run. It serves the MBeans the tools use; it runs no application code. */
package com.ibm.ws.standin;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.ws.security.util.WSEncoderDecoder;
import com.ibm.wsspi.profile.WSProfile;

/** A server of a profile. Main arguments: {@code start|stop|run <server> [-username u -password p]}, with system
 *  properties was.install.root and user.install.root (the profile; else the install's default profile).
 *  start launches {@code run} in a new JVM (working directory the profile, output appended to the OutputRedirect
 *  files, the JDWP agent from debugArgs when debugMode is true), waits for it and prints its process id; stop asks
 *  the running server to stop. */
public class Server {
	private final File profile;
	private final String name, cell, node;
	private final LocalConfigService config;
	private final Session session = new Session();
	private final ObjectName server;
	private final Map variables = new HashMap();
	private MBeanServer mbs;
	private AppManager apps;
	private final List connectors = new ArrayList(), registries = new ArrayList();
	/** Running application → the names of its MBeans, the Application's first. */
	private final Map running = new HashMap();
	/** MBean name → MBean. */
	private final Map beans = new HashMap();

	/** Reads the server's config. */
	private Server(File profile, String name) throws Exception {
		this.profile = profile;
		this.name = name;
		config = new LocalConfigService(new File(profile, "config").getPath());
		server = one(null, "Server", name);
		String[] path = server.getKeyProperty("_Websphere_Config_Data_Id").split("/");
		cell = path[1];
		node = path[3];
		String[] scopes = { "Server", name, "Node", node, "Cell", cell };
		for (int i = 0; i < scopes.length; i += 2) {
			ObjectName[] entries = config.queryConfigObjects(session, one(null, scopes[i], scopes[i + 1]), pattern("VariableSubstitutionEntry"), null);
			for (int j = 0; j < entries.length; j++)
				if (!variables.containsKey(attr(entries[j], "symbolicName")))
					variables.put(attr(entries[j], "symbolicName"), attr(entries[j], "value"));
		}
	}

	public static void main(String[] args) throws Exception {
		String home = System.getProperty("was.install.root"), root = System.getProperty("user.install.root");
		System.setProperty("WAS_HOME", home);
		File profile = root != null ? new File(root) : WSProfile.getDefaultProfile().getPath();
		Server s = new Server(profile.getAbsoluteFile(), args.length > 1 ? args[1] : "server1");
		if (args[0].equals("run"))
			s.run();
		else
			System.exit(args[0].equals("start") ? s.start() : s.stop(args));
	}

	/** Launches the server JVM and waits until it is open. @return 0 when open */
	private int start() throws Exception {
		ObjectName jvm = one(server, "JavaVirtualMachine", null);
		String debug = Boolean.TRUE.equals(attr(jvm, "debugMode")) ? (String) attr(jvm, "debugArgs") : "";
		List ports = new ArrayList(Arrays.asList(new Object[] { port("SOAP_CONNECTOR_ADDRESS"), port("BOOTSTRAP_ADDRESS") }));
		if (debug.indexOf("address=") >= 0)
			ports.add(Integer.valueOf(debug.substring(debug.indexOf("address=") + 8).split("[ ,]")[0]));
		for (int i = 0; i < ports.size(); i++)
			for (int t = 0;; t++)
				try {
					new ServerSocket(((Integer) ports.get(i)).intValue()).close();
					break;
				} catch (Exception e) {
					if (t == 150) {
						System.out.println("ADMU3027E: An instance of the server may already be running: " + name + " (port " + ports.get(i) + " in use)");
						return 1;
					}
					Thread.sleep(200);
				}
		ObjectName redirect = one(server, "OutputRedirect", null);
		File out = file((String) attr(redirect, "stdoutFilename")), err = file((String) attr(redirect, "stderrFilename")), pid = pidFile();
		out.getParentFile().mkdirs();
		err.getParentFile().mkdirs();
		pid.delete();
		System.out.println("ADMU3100I: Reading configuration for server: " + name);
		Process p = new ProcessBuilder(command("run", debug)).directory(profile).redirectOutput(ProcessBuilder.Redirect.appendTo(out))
				.redirectError(ProcessBuilder.Redirect.appendTo(err)).start();
		System.out.println("ADMU3200I: Server launched. Waiting for initialization status.");
		while (!pid.exists()) {
			Thread.sleep(200);
			try {
				System.out.println("ADMU3011E: Server launched but failed initialization (exit " + p.exitValue() + "); see " + err);
				return 1;
			} catch (IllegalThreadStateException running) {
			}
		}
		Thread.sleep(100);
		System.out.println("ADMU3000I: Server " + name + " open for e-business; process id is " + new String(Files.readAllBytes(pid.toPath())).trim());
		return 0;
	}

	/** Asks the running server to stop and waits until it has. @return 0 when stopped */
	private int stop(String[] args) throws Exception {
		Properties props = new Properties();
		props.setProperty("host", "localhost");
		props.setProperty("port", "" + port("SOAP_CONNECTOR_ADDRESS"));
		for (int i = 2; i + 1 < args.length; i += 2)
			props.setProperty(args[i].substring(1), args[i + 1]);
		props.setProperty("securityEnabled", "" + props.containsKey("username"));
		AdminClient client = AdminClientFactory.createAdminClient(props);
		client.invoke((ObjectName) client.queryNames(new ObjectName("WebSphere:type=Server,*"), null).iterator().next(), "stop", null, null);
		while (pidFile().exists())
			Thread.sleep(200);
		System.out.println("ADMU4000I: Server " + name + " stop completed.");
		return 0;
	}

	/** The server process: registers the MBeans, starts the installed applications, serves JMX. */
	private void run() throws Exception {
		mbs = MBeanServerFactory.newMBeanServer();
		String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		Map attrs = new HashMap();
		// The version, build and product values are fixed, so every server reports them the same,
		// unlike WebSphere, which reports its installed level.
		String[] values = { "name", name, "state", "STARTED", "pid", pid, "cellName", cell, "nodeName", node, "processType", "UnManagedProcess",
				"releaseVersion", "6.1.0.0", "buildVersion", "cf000000.00", "productId", "BASE" };
		for (int i = 0; i < values.length; i += 2)
			attrs.put(values[i], values[i + 1]);
		register("type=Server,name=" + name + ",processType=UnManagedProcess", this, attrs);
		register("type=JVM,j2eeType=JVM,name=JVM", this, null);
		register("type=ApplicationManager,name=ApplicationManager", this, null);
		register("type=AppManagement,name=AppManagement", apps = new AppManager(this, new File(profile, "installedApps/" + cell)), null);
		register("type=ConfigService,name=ConfigService", config, null);
		for (Iterator i = apps.listApplications(null, null).iterator(); i.hasNext();)
			startApplication((String) i.next());
		ObjectName sec = one(null, "Security", null);
		ObjectName registry = (ObjectName) attr(sec, "activeUserRegistry");
		final String user = (String) attr(registry, "serverId"), password = new WSEncoderDecoder().decode((String) attr(registry, "serverPassword"));
		Map env = new HashMap();
		if (Boolean.TRUE.equals(attr(sec, "enabled")))
			env.put(JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticator() {
				public Subject authenticate(Object credentials) {
					String[] c = credentials instanceof String[] ? (String[]) credentials : new String[2];
					if (user.equals(c[0]) && password.equals(new WSEncoderDecoder().decode(c[1])))
						return new Subject();
					throw new SecurityException("ADMN0022E: Access is denied for " + c[0]);
				}
			});
		System.setProperty("java.rmi.server.hostname", "localhost");
		// Both end points serve an RMI registry and a JMX RMI connector here, the SOAP port too,
		// unlike WebSphere, whose SOAP connector speaks SOAP over HTTP.
		String[] endpoints = { "SOAP_CONNECTOR_ADDRESS", "BOOTSTRAP_ADDRESS" };
		for (int i = 0; i < endpoints.length; i++) {
			int port = port(endpoints[i]);
			registries.add(LocateRegistry.createRegistry(port));
			String at = "localhost:" + port;
			JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://" + at + "/jndi/rmi://" + at + "/jmxrmi"), env, mbs);
			cs.start();
			connectors.add(cs);
		}
		System.out.println("WSVR0001I: Server " + name + " open for e-business");
		Files.write(pidFile().toPath(), pid.getBytes());
	}

	/** MBean operation (Server): the process ends. */
	public void stop() {
		end(false);
	}

	/** MBean operation (Server): a new server process starts with the config as it is then; this one ends. */
	public void restart() {
		end(true);
	}

	/** MBean operation (JVM). @return the server JVM's system property */
	public String getProperty(String key) {
		return System.getProperty(key);
	}

	/** MBean operation (ApplicationManager): registers the Application MBean and its modules' MBeans of an installed
	 *  application that is not running, then sends j2ee.state.running. */
	public synchronized void startApplication(String app) throws Exception {
		if (running.containsKey(app) || !apps.listApplications(null, null).contains(app))
			return;
		List names = new ArrayList();
		Map state = new HashMap();
		state.put("state", Integer.valueOf(1));
		names.add(register("type=Application,name=" + app + ",J2EEName=" + app, null, state));
		String[][] modules = apps.listModules(app, null, null).getTaskData();
		for (int i = 1; i < modules.length; i++)
			names.add(register("type=" + modules[i][2] + ",name=" + modules[i][0] + ",J2EEApplication=" + app + ",J2EEName=" + app + "#" + modules[i][0], null, state));
		running.put(app, names);
		notify((ObjectName) names.get(0), "j2ee.state.running");
		System.out.println("WSVR0221I: Application started: " + app);
	}

	/** MBean operation (ApplicationManager): sends j2ee.state.stopped, then unregisters the application's MBeans. */
	public synchronized void stopApplication(String app) throws Exception {
		List names = (List) running.remove(app);
		if (names == null)
			return;
		notify((ObjectName) names.get(0), "j2ee.state.stopped");
		for (int i = 0; i < names.size(); i++) {
			mbs.unregisterMBean((ObjectName) names.get(i));
			beans.remove(names.get(i));
		}
		System.out.println("WSVR0217I: Stopping application: " + app);
	}

	private void notify(ObjectName source, String type) {
		((Bean) beans.get(source)).sendNotification(new Notification(type, source, System.nanoTime(), source.getKeyProperty("J2EEName")));
	}

	/** Releases the ports, then (after the caller has its answer) starts the next server if asked, and exits. */
	private void end(final boolean restart) {
		Thread t = new Thread() {
			public void run() {
				try {
					Thread.sleep(300);
					for (int i = 0; i < connectors.size(); i++)
						((JMXConnectorServer) connectors.get(i)).stop();
					for (int i = 0; i < registries.size(); i++)
						UnicastRemoteObject.unexportObject((java.rmi.Remote) registries.get(i), true);
					pidFile().delete();
					System.out.println("WSVR0024I: Server " + name + " stopped");
					if (restart) {
						Thread.sleep(4000); // down a while, as WAS is: the tools' state monitor (3 s poll) must see it go
						new ProcessBuilder(command("start", "")).inheritIO().start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.exit(0);
			}
		};
		t.setDaemon(false); // the JVM must not end with the last RMI export, before this thread is done
		t.start();
	}

	/** @return the java command running this class in the given mode for this server, with the given JVM options */
	private List command(String mode, String options) {
		List cmd = new ArrayList(Arrays.asList(options.trim().split("\\s+")));
		cmd.remove("");
		cmd.add(0, new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.addAll(Arrays.asList(new String[] { "-cp", System.getProperty("java.class.path"), "-Dwas.install.root=" + System.getProperty("was.install.root"),
				"-Duser.install.root=" + profile, Server.class.getName(), mode, name }));
		return cmd;
	}

	private ObjectName register(String key, Object target, Map attrs) throws Exception {
		ObjectName on = new ObjectName("WebSphere:" + key + ",process=" + name + ",node=" + node + ",cell=" + cell);
		Bean bean = new Bean(target, attrs);
		mbs.registerMBean(bean, on);
		beans.put(on, bean);
		return on;
	}

	private File pidFile() {
		return file("${SERVER_LOG_ROOT}/" + name + ".pid");
	}

	/** @return a path with its ${variables} substituted, relative to the profile */
	private File file(String path) {
		for (int i; (i = path.indexOf("${")) >= 0;) {
			int j = path.indexOf('}', i);
			path = path.substring(0, i) + variables.get(path.substring(i + 2, j)) + path.substring(j + 1);
		}
		File f = new File(path);
		return f.isAbsolute() ? f : new File(profile, path);
	}

	/** @return the port of the server's named end point in the node's serverindex.xml */
	private int port(String endPoint) throws Exception {
		ObjectName[] entries = config.queryConfigObjects(session, one(null, "Node", node), pattern("ServerEntry"), null);
		for (int i = 0; i < entries.length; i++)
			if (name.equals(attr(entries[i], "serverName")))
				for (Iterator j = ((List) attr(entries[i], "specialEndpoints")).iterator(); j.hasNext();) {
					ObjectName ep = (ObjectName) j.next();
					if (endPoint.equals(attr(ep, "endPointName")))
						return ((Integer) ((Attribute) ((AttributeList) attr(ep, "endPoint")).asList().get(1)).getValue()).intValue();
				}
		throw new IllegalStateException("No " + endPoint + " of " + name);
	}

	private ObjectName one(ObjectName scope, String type, String name) throws Exception {
		ObjectName[] found = config.queryConfigObjects(session, scope, name == null ? pattern(type) : ConfigServiceHelper.createObjectName(null, type, name), null);
		if (found.length == 0)
			throw new IllegalStateException("No config object " + type + " " + name);
		return found[0];
	}

	private static ObjectName pattern(String type) {
		return ConfigServiceHelper.createObjectName(null, type);
	}

	private Object attr(ObjectName o, String a) throws Exception {
		return config.getAttribute(session, o, a);
	}

	/** An MBean: operations are the target's public methods of the same name and number of parameters, attributes
	 *  the map's entries. */
	static class Bean extends NotificationBroadcasterSupport implements DynamicMBean {
		private final Object target;
		private final Map attrs;

		Bean(Object target, Map attrs) {
			this.target = target;
			this.attrs = attrs == null ? new HashMap() : attrs;
		}

		public Object getAttribute(String attribute) throws AttributeNotFoundException {
			if (!attrs.containsKey(attribute))
				throw new AttributeNotFoundException(attribute);
			return attrs.get(attribute);
		}

		public AttributeList getAttributes(String[] names) {
			AttributeList list = new AttributeList();
			for (int i = 0; i < names.length; i++)
				if (attrs.containsKey(names[i]))
					list.add(new Attribute(names[i], attrs.get(names[i])));
			return list;
		}

		public void setAttribute(Attribute attribute) {
		}

		public AttributeList setAttributes(AttributeList attributes) {
			return new AttributeList();
		}

		public Object invoke(String op, Object[] params, String[] signature) throws MBeanException, ReflectionException {
			Method[] methods = target == null ? new Method[0] : target.getClass().getMethods();
			for (int i = 0; i < methods.length; i++)
				if (methods[i].getName().equals(op) && methods[i].getParameterTypes().length == (params == null ? 0 : params.length))
					try {
						return methods[i].invoke(target, params);
					} catch (InvocationTargetException e) {
						throw new MBeanException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
					} catch (Exception e) {
						throw new ReflectionException(e);
					}
			throw new ReflectionException(new NoSuchMethodException(op));
		}

		public MBeanInfo getMBeanInfo() {
			// The info names no attributes, operations or notifications, so a generic JMX console
			// lists none, though invoke and getAttribute still answer.
			return new MBeanInfo(getClass().getName(), null, null, null, null, null);
		}
	}
}
