package com.ibm.ws.ast.st.v61.example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jst.server.core.FacetUtil;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.environment.EnvironmentService;
import org.eclipse.wst.common.internal.emf.resource.RendererFactory;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.osgi.framework.FrameworkUtil;

import com.ibm.ast.ws.v61.consumption.j2ee14.command.EndpointEnablerCommand;
import com.ibm.ast.ws.v61.consumption.j2ee14.command.WSDL2JavaCommand;
import com.ibm.ast.ws.v61.emitterdata.j2ee14.JavaWSDLParameter;
import com.ibm.etools.webservice.was.emitterdata.EndpointEnablerInput;

/**
 * Commands of the web service emitters, run as the web service wizard runs them, on projects targeted to a WAS
 * 6.1 runtime on the stand-in install: <code>wsdl2java [wsdl-location] [output-folder]</code> (default: the sample
 * ws/Calc.wsdl, two operations, into project WSClient's gen folder) prints the status and the Java files written;
 * <code>xml-name-to-java &lt;name&gt;</code> prints the Java identifier; <code>endpoint-enabler</code> enables the sample
 * EAR project WSSampleEAR (a web service EJB jar CalcEJB.jar) and prints the router modules added and application.xml.
 */
public class WebServiceCommands implements ExampleApplication.Command {
	private static final NullProgressMonitor MONITOR = new NullProgressMonitor();

	public void run(String name, List args) throws Exception {
		// The endpoint enabler works on its own EAR project, so it returns before the WSClient
		// project is created.
		if (name.equals("endpoint-enabler")) {
			IProject ear = sampleEar("WSSampleEAR");
			EndpointEnablerCommand c = endpointEnabler(ear);
			System.out.println("status: " + c.execute(MONITOR, null));
			System.out.println("router modules added: " + c.getOutput().getRouterModules());
			System.out.println(read(content(ear).getFile("META-INF/application.xml")));
			return;
		}
		// WSClient is created and targeted to the WAS 6.1 runtime on the first run only, and
		// reused afterwards.
		IProject p = project("WSClient", false);
		if (name.equals("xml-name-to-java")) {
			// Converting a name needs no WSDL and no output folder, so both are null.
			System.out.println(args.get(0) + " -> " + wsdl2Java(p, null, null).xmlNameToJava((String) args.get(0)));
			return;
		}
		// toFileURL turns the bundle entry into a file: URL, extracting it when the bundle is a
		// jar, so the emitter gets a location it can open.
		String wsdl = args.size() > 0 ? (String) args.get(0) : FileLocator.toFileURL(FrameworkUtil.getBundle(getClass()).getEntry("ws/Calc.wsdl")).toString();
		// The default output is the project's gen folder. Nothing clears it, so files from an
		// earlier run are listed too.
		File out = new File(args.size() > 1 ? (String) args.get(1) : p.getLocation().append("gen").toOSString());
		IStatus s = wsdl2Java(p, wsdl, out.getPath()).execute(MONITOR, null);
		System.out.println("status: " + s);
		// Files are listed only on an OK status.
		if (s.isOK())
			print(out, "");
	}

	/** Prints the files under a folder, one path a line. */
	private static void print(File dir, String prefix) {
		File[] f = dir.listFiles();
		// listFiles returns null for a missing folder, so a missing output prints nothing instead
		// of failing.
		for (int i = 0; f != null && i < f.length; i++) {
			if (f[i].isDirectory())
				print(f[i], prefix + f[i].getName() + "/");
			else
				System.out.println(prefix + f[i].getName());
		}
	}

	/** Returns the WAS 6.1 runtime "was61-ws" on the stand-in install, created and saved the first time. */
	public static IRuntime runtime() throws Exception {
		// The runtime is looked up by id, so it is created and saved once per workspace.
		IRuntime r = ServerCore.findRuntime("was61-ws");
		if (r != null)
			return r;
		IRuntimeWorkingCopy wc = ServerCore.findRuntimeType("com.ibm.ws.ast.st.runtime.v61").createRuntime("was61-ws", MONITOR);
		// The runtime's location is the assembled install beside this bundle.
		wc.setLocation(new Path(WasInstall.home().getAbsolutePath()));
		return wc.save(true, MONITOR);
	}

	/**
	 * Returns the faceted project of that name, created the first time (with facet jst.ear 1.4 when ear is true) and
	 * targeted to the WAS 6.1 runtime.
	 */
	public static IProject project(String name, boolean ear) throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// An existing project is returned as it is, whatever ear says and whatever runtime it
		// targets.
		if (p.exists())
			return p;
		// A null location puts the project in the workspace's default location.
		IFacetedProject fp = ProjectFacetsManager.create(name, null, MONITOR);
		if (ear) {
			IProjectFacetVersion v = ProjectFacetsManager.getProjectFacet("jst.ear").getVersion("1.4");
			fp.installProjectFacet(v, v.createActionConfig(IFacetedProject.Action.Type.INSTALL, name), MONITOR);
		}
		// The server runtime has to be converted to its facet runtime before the project can be
		// targeted.
		org.eclipse.wst.common.project.facet.core.runtime.IRuntime r = FacetUtil.getRuntime(runtime());
		fp.setTargetedRuntimes(Collections.singleton(r), MONITOR);
		fp.setPrimaryRuntime(r, MONITOR);
		return fp.getProject();
	}

	/** Returns a WSDL2JavaCommand of the project, with the console environment, ready to execute. */
	public static WSDL2JavaCommand wsdl2Java(IProject p, String wsdl, String out) {
		JavaWSDLParameter param = new JavaWSDLParameter();
		param.setProject(p);
		param.setInputWsdlLocation(wsdl);
		param.setJavaOutput(out);
		WSDL2JavaCommand c = new WSDL2JavaCommand();
		c.setEnvironment(EnvironmentService.getEclipseConsoleEnvironment());
		c.setJavaWSDLParam(param);
		return c;
	}

	/** Returns an EndpointEnablerCommand of the EAR project, with the console environment, ready to execute. */
	public static EndpointEnablerCommand endpointEnabler(IProject ear) {
		EndpointEnablerInput input = new EndpointEnablerInput();
		input.setProject(ear);
		EndpointEnablerCommand c = new EndpointEnablerCommand();
		c.setEnvironment(EnvironmentService.getEclipseConsoleEnvironment());
		c.setEmitterData(input);
		return c;
	}

	/**
	 * Returns the EAR project of that name, created the first time with an EJB jar CalcEJB.jar that has web services
	 * (META-INF/webservices.xml) in its content, listed in application.xml. J2EE models load without schema
	 * validation (no XML catalog here).
	 */
	public static IProject sampleEar(String name) throws Exception {
		// Validation is turned off before project() creates the EAR, so every J2EE model load,
		// including the first one, skips it.
		RendererFactory.getDefaultRendererFactory().setValidating(false);
		// This is checked before project() creates the project. Because of that, the jar and the
		// application.xml entry are added only on creation, never twice.
		boolean exists = ResourcesPlugin.getWorkspace().getRoot().getProject(name).exists();
		IProject ear = project(name, true);
		if (exists)
			return ear;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(b);
		zip.putNextEntry(new ZipEntry("META-INF/ejb-jar.xml"));
		// Minimal descriptors: an empty webservices.xml is enough to mark the jar as having web
		// services.
		zip.write("<ejb-jar xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.1\"/>".getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("META-INF/webservices.xml"));
		zip.write("<webservices xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"1.1\"/>".getBytes("UTF-8"));
		// close writes the zip's central directory, so the bytes only form a complete jar after
		// it.
		zip.close();
		content(ear).getFile("CalcEJB.jar").create(new ByteArrayInputStream(b.toByteArray()), true, MONITOR);
		IFile app = content(ear).getFile("META-INF/application.xml");
		// Only the first closing tag is replaced. If application.xml has no </application>, the
		// module is not listed.
		String xml = read(app).replaceFirst("</application>", "<module><ejb>CalcEJB.jar</ejb></module></application>");
		app.setContents(new ByteArrayInputStream(xml.getBytes("UTF-8")), true, false, MONITOR);
		return ear;
	}

	/** Returns the content folder of an EAR project. */
	public static IFolder content(IProject ear) {
		// This assumes the component's root folder is a workspace folder. Any other resource type
		// fails the cast.
		return (IFolder) ComponentCore.createComponent(ear).getRootFolder().getUnderlyingFolder();
	}

	/** Returns the text of a file. */
	public static String read(IFile f) throws Exception {
		// getContents(true) reads the file even when the workspace is out of sync with the file
		// system.
		Scanner s = new Scanner(f.getContents(true), "UTF-8");
		try {
			// With \A as delimiter the whole stream is one token. An empty file makes next() throw
			// NoSuchElementException.
			return s.useDelimiter("\\A").next();
		} finally {
			s.close();
		}
	}
}
