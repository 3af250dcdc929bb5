/*
 * Loads the WASServer adapter of the test server, checks its profile names and location, saves a
 * working copy with a new security password and reads it back, then saves an earlier working copy
 * to put the attributes back, and checks which modules isEarSupported accepts.
 */
package com.ibm.ws.ast.st.v61.example.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.internal.Module;
import org.eclipse.wst.server.core.internal.Server;
import org.junit.Test;

import com.ibm.ws.ast.st.v61.core.internal.WASServer;
import com.ibm.ws.ast.st.v61.example.ServerCommands;

/**
 * The WAS 6.1 server's definition (WASServer).
 */
public class WASServerTest {
	/** Profiles come from the install; the password is stored {xor}-encoded and read back decoded; J2EE 1.2-1.4 EARs only. */
	@Test
	public void define() throws Exception {
		IServer server = ServerCommands.server();
		WASServer was = (WASServer) server.loadAdapter(WASServer.class, null);
		assertEquals("[AppSrv01]", Arrays.asList(was.getProfileNames()).toString());
		assertEquals(server.getRuntime().getLocation().append("profiles/AppSrv01").toString(), was.getProfileLocation("AppSrv01"));
		// Both copies are taken before any change; saving before at the end writes back the
		// attributes read here.
		IServerWorkingCopy before = server.createWorkingCopy(), wc = server.createWorkingCopy();
		((WASServer) wc.loadAdapter(WASServer.class, null)).setSecurityPasswd("p4ss");
		wc.save(true, null);
		// The raw attribute holds the encoded form, while getSecurityPasswd returns the plain
		// text.
		assertEquals("{xor}L2ssLA==", ((Server) server).getAttribute("securityPasswd", ""));
		assertEquals("p4ss", was.getSecurityPasswd());
		before.save(true, null);
		assertTrue(was.isEarSupported(new Module(null, "ear", "ear", "jst.ear", "1.2", null)));
		// Version decides for jst.ear; the jst.web case shows module type counts too.
		assertFalse(was.isEarSupported(new Module(null, "ear", "ear", "jst.ear", "5.0", null)));
		assertFalse(was.isEarSupported(new Module(null, "web", "web", "jst.web", "2.4", null)));
	}
}
