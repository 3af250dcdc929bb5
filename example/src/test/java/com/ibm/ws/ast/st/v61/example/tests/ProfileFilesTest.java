package com.ibm.ws.ast.st.v61.example.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.ws.ast.st.v61.core.internal.jmx.ServerSecurityObject;
import com.ibm.ws.ast.st.v61.core.internal.jmx.VariableMapFileUtil;
import com.ibm.ws.ast.st.v61.core.internal.jmx.WASConfigModel;
import com.ibm.ws.ast.st.v61.core.internal.jmx.WASConfigModelHelper;
import com.ibm.ws.ast.st.v61.core.internal.util.ServerXmlFileHandler;
import com.ibm.ws.ast.st.v61.example.WasInstall;

/**
 * The profile's files read and changed without a running server, on a fresh copy of the stand-in install.
 */
public class ProfileFilesTest {
	/**
	 * Paths are joined with "/".
	 */
	private String install, profile, server;

	/** Copies the install. */
	@Before
	public void copy() throws Exception {
		// Each test gets a fresh copy, so deleted profiles and edited files never reach another
		// test. The copies are not removed afterwards.
		File dir = Files.createTempDirectory("was61").toFile();
		// No server runs here, so the ports are kept.
		WasInstall.copy(dir, false);
		install = dir.getPath();
		profile = install + "/profiles/AppSrv01";
		server = profile + "/config/cells/localhostNode01Cell/nodes/localhostNode01/servers/server1";
	}

	/** Releases a local config model left by a failed test. */
	@After
	public void release() {
		// Only one local config model can exist at a time. Without this release, the next test's
		// createLocalConfigModel would throw InstantiationException.
		WASConfigModelHelper.releaseLocalConfigModel();
	}

	/** Locations, server.xml modes, variables, the local config model's flags saved to server.xml, security. */
	@Test
	public void profileFiles() throws Exception {
		assertEquals(profile + "/config/cells/localhostNode01Cell", WASConfigModelHelper.getCellLevelLocation(install, "AppSrv01"));
		// The node level is the server path up to "/servers/".
		assertEquals(server.substring(0, server.indexOf("/servers/")), WASConfigModelHelper.getNodeLevelLocation(install, "AppSrv01"));
		assertEquals(server, WASConfigModelHelper.getServerLevelLocation(install, "AppSrv01", "server1"));
		ServerXmlFileHandler h = ServerXmlFileHandler.create(install, "AppSrv01", "server1");
		assertEquals(Boolean.FALSE, h.isJvmDebugModeOn());
		// & instead of && makes all three setters run even if one returns false.
		assertTrue(h.setIsJvmDebugModeOn(true, true, false) & h.setIsJvmProfileModeOn(true) & h.setIsOptimizedForDevelopmentEnv(true));
		// Saved before the config model is created, so the model reads the flags just set.
		h.save();
		// ${SERVER_LOG_ROOT}/SystemOut.log resolves to ./logs/server1/SystemOut.log from the
		// profile's variable files.
		assertEquals("./logs/server1/SystemOut.log", new VariableMapFileUtil(install, "AppSrv01", "server1").substitute("${SERVER_LOG_ROOT}/SystemOut.log"));
		WASConfigModel m = WASConfigModelHelper.createLocalConfigModel(profile);
		assertEquals("./logs/server1/SystemOut.log", m.substituteVariableMap(m.getStdOutFilename()));
		assertTrue(m.isJvmDebugModeOn() && m.isJvmProfileModeOn() && m.isOptimizedDevelopmentEnv());
		// & again, so all three setters run. m.save() writes server.xml, which a fresh handler
		// reads back below.
		assertTrue(m.setIsJvmDebugModeOn(false, true) & m.setIsJvmProfileModeOn(false) & m.setIsOptimizedForDevelopmentEnv(false));
		m.save();
		h = ServerXmlFileHandler.create(install, "AppSrv01", "server1");
		assertFalse(h.isJvmDebugModeOn().booleanValue() || h.isJvmProfileModeOn() || h.isOptimizedDevelopmentEnv());
		ServerSecurityObject security = m.getServerSecurityObject();
		ObjectName entry = security.getSecurityEntry();
		assertEquals(Boolean.FALSE, security.getIsSecurityEnabled(entry));
		assertEquals("wasadmin", security.getSecurityUserID(entry));
		// The stored password is compared as it stands in the file.
		assertEquals("{xor}KD4sPjsyNjE=", security.getSecurityUserPasswd(entry));
	}

	/** One local config model at a time; released unsaved, its changes are dropped. */
	@Test
	public void oneLocalConfigModel() throws Exception {
		// The first model is still held, unsaved and unreleased, when the second is requested.
		WASConfigModelHelper.createLocalConfigModel(profile).setIsJvmDebugModeOn(true, true);
		try {
			WASConfigModelHelper.createLocalConfigModel(profile);
			fail("second local config model");
		} catch (InstantiationException e) {
			// the first one is still in use
		}
		WASConfigModelHelper.releaseLocalConfigModel();
		// The released model was never saved, so a new one reads debug mode off from the files.
		assertFalse(WASConfigModelHelper.createLocalConfigModel(profile).isJvmDebugModeOn());
	}

	/** A server variable hides the node's of the same name; an unknown variable stays as it is. */
	@Test
	public void variableLevels() throws Exception {
		File vars = new File(server, "variables.xml");
		String xml = new String(Files.readAllBytes(vars.toPath()), "UTF-8");
		// Adds a server-level LOG_ROOT entry just before the closing tag. SERVER_LOG_ROOT then
		// resolves through it, giving /var/log/was/server1.
		Files.write(vars.toPath(), xml.replace("</variables:", "<entries xmi:id=\"V9\" symbolicName=\"LOG_ROOT\" value=\"/var/log/was\"/></variables:").getBytes("UTF-8"));
		String s = "${SERVER_LOG_ROOT}/${NONE}/x";
		// ${NONE} is unknown and so left as written.
		assertEquals("/var/log/was/server1/${NONE}/x", new VariableMapFileUtil(install, "AppSrv01", "server1").substitute(s));
		assertEquals("/var/log/was/server1/${NONE}/x", WASConfigModelHelper.createLocalConfigModel(profile).substituteVariableMap(s));
	}

	/** Deleting a profile removes its folder and registry entry; an unknown profile is not deleted. */
	@Test
	public void deleteProfile() throws Exception {
		// 0 means deleted; a second delete of the same profile returns 1.
		assertEquals(0, WASConfigModelHelper.deleteProfile(install, "AppSrv01"));
		assertFalse(new File(profile).exists());
		assertEquals(0, WASConfigModelHelper.getProfiles(install).length);
		assertNull(WASConfigModelHelper.getCellLevelLocation(install, "AppSrv01"));
		assertEquals(1, WASConfigModelHelper.deleteProfile(install, "AppSrv01"));
	}
}
