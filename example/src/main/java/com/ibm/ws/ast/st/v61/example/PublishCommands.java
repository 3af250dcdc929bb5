package com.ibm.ws.ast.st.v61.example;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jst.j2ee.application.internal.operations.AddComponentToEnterpriseApplicationDataModelProvider;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.datamodel.properties.ICreateReferenceComponentsDataModelProperties;
import org.eclipse.wst.common.frameworks.datamodel.DataModelFactory;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.eclipse.wst.common.internal.emf.resource.RendererFactory;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;
import org.eclipse.wst.server.core.model.ModuleDelegate;
import org.eclipse.wst.validation.internal.operations.ValidatorManager;

import com.ibm.ws.ast.st.v61.core.internal.WASServerBehaviour;

/**
 * The commands of publishing, applications and the Universal Test Client, as the J2EE wizards and the
 * Servers view do them: <code>ear &lt;name&gt; [web-name]</code> creates an EAR project (jst.ear 1.4) with a web
 * project (jst.web 2.4, default &lt;name&gt;Web, holding index.html); <code>add-module|remove-module &lt;ear&gt;</code>
 * adds it to or removes it from the server; <code>edit &lt;project&gt; &lt;path&gt; [text]</code> writes a file of a
 * project (deletes it without text); <code>publish [full]</code> publishes; <code>app-start|app-stop|app-restart|app-state
 * &lt;ear&gt;</code> start, stop, restart the application or show its state; <code>utc on|off</code> sets the server's
 * UTC setting and publishes the UTC to match. All but ear and edit wait until the server (started outside, e.g. with
 * the profile's bin/startServer.sh) is seen started.
 */
public class PublishCommands implements ExampleApplication.Command {
	private static final NullProgressMonitor MONITOR = new NullProgressMonitor();
	/**
	 * Indexed by the IServer.STATE_* values 0 to 4.
	 */
	private static final String[] STATES = { "UNKNOWN", "STARTING", "STARTED", "STOPPING", "STOPPED" };
	/**
	 * Indexed by the IServer.PUBLISH_STATE_* values 0 to 3.
	 */
	private static final String[] PUBLISH = { "UNKNOWN", "NONE", "INCREMENTAL", "FULL" };

	static {
		RendererFactory.getDefaultRendererFactory().setValidating(false); // no XML catalog here
		ValidatorManager.getManager().suspendAllValidation(true); // the EAR validator needs JST web parts absent here
	}

	public void run(String name, List args) throws Exception {
		// Null when there are no arguments. module(null) then gives null.
		String arg = args.isEmpty() ? null : (String) args.get(0);
		if (name.equals("ear")) {
			// The web project defaults to the EAR name plus "Web", e.g. "shop" gives "shopWeb".
			IModule ear = ear(arg, args.size() > 1 ? (String) args.get(1) : arg + "Web");
			System.out.println(ear.getId() + " " + ear.getModuleType().getId() + " " + ear.getModuleType().getVersion()
				+ ", children " + Arrays.asList(((ModuleDelegate) ear.loadAdapter(ModuleDelegate.class, MONITOR)).getChildModules()));
			return;
		}
		if (name.equals("edit")) {
			IFile f = ResourcesPlugin.getWorkspace().getRoot().getProject(arg).getFile((String) args.get(1));
			// Without a third argument the file is deleted. With one, it is replaced or created as
			// UTF-8.
			if (args.size() < 3)
				f.delete(true, MONITOR);
			else if (f.exists())
				f.setContents(new ByteArrayInputStream(((String) args.get(2)).getBytes("UTF-8")), true, false, MONITOR);
			else
				f.create(new ByteArrayInputStream(((String) args.get(2)).getBytes("UTF-8")), true, MONITOR);
			System.out.println((f.exists() ? "wrote " : "deleted ") + f.getFullPath());
			return;
		}
		// Every command below needs the server seen as started and throws after 30 s otherwise.
		IServer server = started();
		WASServerBehaviour b = (WASServerBehaviour) server.loadAdapter(WASServerBehaviour.class, MONITOR);
		// An array of one module, because the server APIs take module arrays.
		IModule[] module = { module(arg) };
		if (name.endsWith("-module")) {
			IServerWorkingCopy wc = server.createWorkingCopy();
			// Only add-module and remove-module end in "-module". add passes the module as added,
			// remove as removed.
			wc.modifyModules(name.startsWith("add") ? module : null, name.startsWith("add") ? null : module, MONITOR);
			wc.save(true, MONITOR);
			System.out.println("server modules: " + Arrays.asList(server.getModules()));
		} else if (name.equals("publish")) {
			ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, MONITOR); // WTP's module cache is rebuilt by the build
			// Any argument other than "full", none included, publishes incrementally.
			IStatus s = server.publish("full".equals(arg) ? IServer.PUBLISH_FULL : IServer.PUBLISH_INCREMENTAL, MONITOR);
			System.out.println("status: " + (s.isOK() ? "OK" : s.toString()) + ", server publish state " + PUBLISH[server.getServerPublishState()]);
			IModule[] modules = server.getModules();
			for (int i = 0; i < modules.length; i++) {
				IModule[] children = server.getChildModules(new IModule[] { modules[i] }, MONITOR);
				// j = -1 prints the top module itself. Children are given as the path [parent,
				// child] that getModulePublishState takes.
				for (int j = -1; j < children.length; j++) {
					IModule[] path = j < 0 ? new IModule[] { modules[i] } : new IModule[] { modules[i], children[j] };
					System.out.println("publish state of " + path[path.length - 1].getName() + ": " + PUBLISH[server.getModulePublishState(path)]);
				}
			}
			System.out.println("installed on the server: " + Arrays.asList(installed(server).list()));
		} else if (name.equals("utc")) {
			IServerWorkingCopy wc = server.createWorkingCopy();
			((ServerWorkingCopy) wc).setAttribute("isUTCEnabled", "on".equals(arg));
			wc.save(true, MONITOR);
			// The UTC is published after the save, so it follows the new setting.
			System.out.println("status: " + b.synchronousPublishUTC(MONITOR) + ", IBMUTC installed " + b.isUTCPublished());
		} else {
			if (name.equals("app-start"))
				server.startModule(module, null);
			else if (name.equals("app-stop"))
				server.stopModule(module, null);
			else if (name.equals("app-restart"))
				server.restartModule(module, null);
			// app-state matches none of the three and only prints the state.
			System.out.println(arg + " " + STATES[b.getModuleState(module[0])]);
		}
	}

	/**
	 * Returns the EAR module of that name, creating the EAR project (jst.ear 1.4) and its web project (jst.web 2.4,
	 * with WebContent/index.html) the first time, the web module added to the EAR as the J2EE wizards do.
	 */
	public static IModule ear(String name, String web) throws Exception {
		// Only the EAR project's existence is checked. Once it exists, the web name is ignored and
		// no projects are created.
		if (!ResourcesPlugin.getWorkspace().getRoot().getProject(name).exists()) {
			IProject ear = facet(name, "jst.ear", "1.4"), w = facet(web, "jst.web", "2.4");
			w.getFile("WebContent/index.html").create(new ByteArrayInputStream("<html>Hello</html>".getBytes("UTF-8")), true, MONITOR);
			IDataModel add = DataModelFactory.createDataModel(new AddComponentToEnterpriseApplicationDataModelProvider());
			add.setProperty(ICreateReferenceComponentsDataModelProperties.SOURCE_COMPONENT, ComponentCore.createComponent(ear));
			add.setProperty(ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT_LIST, Collections.singletonList(ComponentCore.createComponent(w)));
			add.getDefaultOperation().execute(MONITOR, null);
		}
		return module(name);
	}

	private static IProject facet(String name, String facet, String version) throws Exception {
		// A null location places the project in the workspace.
		IFacetedProject fp = ProjectFacetsManager.create(name, null, MONITOR);
		IProjectFacetVersion v = ProjectFacetsManager.getProjectFacet(facet).getVersion(version);
		fp.installProjectFacet(v, v.createActionConfig(IFacetedProject.Action.Type.INSTALL, name), MONITOR);
		return fp.getProject();
	}

	/** Returns the module of the workspace project of that name. */
	public static IModule module(String project) {
		// Null for a null name.
		return project == null ? null : ServerUtil.getModule(ResourcesPlugin.getWorkspace().getRoot().getProject(project));
	}

	/** Returns the server's folder of installed applications (&lt;profile&gt;/installedApps/&lt;cell&gt;). */
	public static File installed(IServer server) {
		// The profile and cell names here are the same ones ServerCommands reads serverindex.xml
		// from.
		return server.getRuntime().getLocation().append("profiles/AppSrv01/installedApps/localhostNode01Cell").toFile();
	}

	/**
	 * Returns the workspace's WAS 6.1 server once its state monitor sees it started (up to 30 s), as the Servers view
	 * shows a server started outside Eclipse.
	 */
	public static IServer started() throws Exception {
		IServer server = ServerCommands.server();
		// The behaviour is loaded before the wait, since the wait relies on its state monitor
		// seeing the server.
		server.loadAdapter(WASServerBehaviour.class, MONITOR);
		if (!LifecycleCommands.waitFor(server, IServer.STATE_STARTED, 30))
			throw new IllegalStateException("The server is not started; start it first (" + server.getRuntime().getLocation()
				+ "/profiles/AppSrv01/bin/startServer.sh server1)");
		return server;
	}
}
