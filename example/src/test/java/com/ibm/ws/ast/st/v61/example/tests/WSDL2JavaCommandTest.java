package com.ibm.ws.ast.st.v61.example.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.junit.AfterClass;
import org.junit.Test;
import org.osgi.framework.FrameworkUtil;

import com.ibm.ws.ast.st.v61.example.WebServiceCommands;

/**
 * WSDL2JavaCommand runs the emitter of the project's WAS 6.1 runtime.
 */
public class WSDL2JavaCommandTest {
	/** Deletes the projects. */
	@AfterClass
	public static void delete() throws Exception {
		// Forced deletes; WSNoRuntime is made only by noRuntime.
		ResourcesPlugin.getWorkspace().getRoot().getProject("WSClient").delete(true, null);
		ResourcesPlugin.getWorkspace().getRoot().getProject("WSNoRuntime").delete(true, null);
	}

	/** Runs WSDL2Java on the project with the sample WSDL into a new folder; returns that folder. */
	static File run(IProject p, String wsdl, int severity) throws Exception {
		// A new folder per run, so files of another run can't make a listing pass.
		File out = Files.createTempDirectory("gen").toFile();
		if (wsdl == null)
			wsdl = FileLocator.toFileURL(FrameworkUtil.getBundle(WebServiceCommands.class).getEntry("ws/Calc.wsdl")).toString();
		IStatus s = WebServiceCommands.wsdl2Java(p, wsdl, out.getPath()).execute(null, null);
		// The status text is the failure message, so a wrong severity shows why.
		assertEquals(s.toString(), severity, s.getSeverity());
		return out;
	}

	/** The sample WSDL (operations add and echo-text) gives its Java files in the output folder. */
	@Test
	public void emitsJava() throws Exception {
		File out = new File(run(WebServiceCommands.project("WSClient", false), null, IStatus.OK), "com/example/calc");
		// list gives null if the package folder was not made, which fails at the sort. Its order
		// is not defined, hence the sort.
		String[] files = out.list();
		Arrays.sort(files);
		assertEquals("[Calc.java, CalcBindingStub.java, CalcService.java, CalcServiceLocator.java]", Arrays.asList(files).toString());
		String portType = new String(Files.readAllBytes(new File(out, "Calc.java").toPath()), "UTF-8");
		// The operation echo-text becomes echoText.
		assertTrue(portType, portType.contains(" add(int a, int b)") && portType.contains(" echoText(java.lang.String text)"));
	}

	/** xmlNameToJava maps as the emitter does. */
	@Test
	public void xmlNameToJava() throws Exception {
		// The WSDL and output are null because the name mapping needs neither. "my-name" loses the
		// hyphen and upper-cases the letter after it.
		assertEquals("myName", WebServiceCommands.wsdl2Java(WebServiceCommands.project("WSClient", false), null, null).xmlNameToJava("my-name"));
	}

	/** An empty WSDL location gives an error status, not an exception. */
	@Test
	public void emptyWsdlLocation() throws Exception {
		// An empty location must end in ERROR severity; an exception fails the test.
		run(WebServiceCommands.project("WSClient", false), "", IStatus.ERROR);
	}

	/** A project that targets no runtime has no emitter: an error status, not an exception. */
	@Test
	public void noRuntime() throws Exception {
		// A faceted project made with no runtime.
		run(ProjectFacetsManager.create("WSNoRuntime", null, null).getProject(), null, IStatus.ERROR);
	}
}
