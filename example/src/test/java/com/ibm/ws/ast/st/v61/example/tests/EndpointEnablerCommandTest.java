package com.ibm.ws.ast.st.v61.example.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.junit.AfterClass;
import org.junit.Test;

import com.ibm.ast.ws.v61.consumption.j2ee14.command.EndpointEnablerCommand;
import com.ibm.ws.ast.st.v61.example.WebServiceCommands;

/**
 * EndpointEnablerCommand runs the endpoint enabler of the EAR project's WAS 6.1 runtime.
 */
public class EndpointEnablerCommandTest {
	/** Deletes the sample EAR project. */
	@AfterClass
	public static void delete() throws Exception {
		// Deleting the project with its content lets the next run create the EAR anew through
		// sampleEar.
		ResourcesPlugin.getWorkspace().getRoot().getProject("WSEnablerEAR").delete(true, null);
	}

	/** The sample EAR gets a router module for its web service EJB jar, listed in application.xml; once only. */
	@Test
	public void addsRouterModule() throws Exception {
		IProject ear = WebServiceCommands.sampleEar("WSEnablerEAR");
		EndpointEnablerCommand c = WebServiceCommands.endpointEnabler(ear);
		assertEquals(IStatus.OK, c.execute(null, null).getSeverity());
		// The router module is named after the jar: CalcEJB.jar gives CalcEJB_HTTPRouter.war, with
		// context root CalcEJB.
		assertEquals("[CalcEJB_HTTPRouter.war]", c.getOutput().getRouterModules().toString());
		assertTrue(WebServiceCommands.content(ear).getFile("CalcEJB_HTTPRouter.war").exists());
		String app = WebServiceCommands.read(WebServiceCommands.content(ear).getFile("META-INF/application.xml"));
		assertTrue(app, app.contains("<web><web-uri>CalcEJB_HTTPRouter.war</web-uri><context-root>CalcEJB</context-root></web>"));
		// A second, fresh command on the same EAR must add nothing, since the router module
		// already exists.
		c = WebServiceCommands.endpointEnabler(ear);
		assertEquals(IStatus.OK, c.execute(null, null).getSeverity());
		assertEquals("[]", c.getOutput().getRouterModules().toString());
	}
}
