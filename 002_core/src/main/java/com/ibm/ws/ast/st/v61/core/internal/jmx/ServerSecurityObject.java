/*
 * Reads security settings from a WebSphere configuration repository through the config service and
 * session fixed at construction. getSecurityEntry finds the cell's Security object, and callers
 * pass that name to the other getters. Those getters either read "enabled" directly or first
 * resolve the active user registry and then read its server id or password. The getters return
 * null on a null argument, an empty result or a failed config call, and log failures at level 2.
 * getSecurityEntry catches Exception; the others catch Throwable.
 */
package com.ibm.ws.ast.st.v61.core.internal.jmx;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.ws.ast.st.v61.core.internal.util.Logger;

import javax.management.ObjectName;

public class ServerSecurityObject {
	
	private ConfigService configService;
	private Session session;
	private ObjectName cellObjName;
	
	/**
	 * Package-private constructor; the three values are shared by every lookup, so all reads go
	 * through the same config session and cell.
	 */
	ServerSecurityObject( ConfigService configService, Session session, ObjectName cellObjName ) {
		this.configService = configService;
		this.session = session;
		this.cellObjName = cellObjName;
	}
	
	/**
	 * Return the active UserRegistry object.
	 */
	private ObjectName getActiveUserRegistry(ObjectName secObj) {
		ObjectName uReg = null;
		
		if (secObj == null)
			return uReg;
		
		try {
			// The Security object's "activeUserRegistry" attribute is a reference to the
			// registry's own config object, which is why the cast is to ObjectName.
			uReg = (ObjectName) configService.getAttribute(session, secObj, "activeUserRegistry");
		}
		catch (Throwable e) {
			Logger.println(2, this, "getActiveUserRegistry()", "Cannot get the active user registry.", e);
		}
		return uReg;
	}
	
	/**
	 * Getter for the security-enabled flag.
	 */
	public Boolean getIsSecurityEnabled(ObjectName security) {
		Boolean isEnabled = null;
		
		if (security == null)
			return isEnabled;
		
		try {
			isEnabled = (Boolean) configService.getAttribute(session, security, "enabled");
		}
		catch (Throwable e) {
			Logger.println(2, this, "getIsSecurityEnabled()", "Cannot get the security flag.", e);
		}
		return isEnabled;
	}
	
	/**
	 * Getter for the server user id of the active user registry.
	 */
	public String getSecurityUserID(ObjectName security) {
		String userID = null;
		ObjectName uReg = getActiveUserRegistry(security);
		
		if (uReg == null)
			return userID;
		
		try {
			// serverId is read from the registry object, not from the Security object, so a
			// missing active registry yields null here without a config call.
			userID = (String) configService.getAttribute(session, uReg, "serverId");
		}
		catch (Throwable e) {
			Logger.println(2, this, "getIsSecurityEnabled()", "Cannot get the security user id.", e);
		}
		return userID;
	}
	
	/**
	 * Getter for the current user password for security.
	 */
	public String getSecurityUserPasswd(ObjectName security) {
		String passwd = null;
		ObjectName uReg = getActiveUserRegistry(security);
		
		if (uReg == null)
			return passwd;
		
		try {
			passwd = (String) configService.getAttribute(session, uReg, "serverPassword");
		}
		catch (Throwable e) {
			Logger.println(2, this, "getIsSecurityEnabled()", "Cannot get the security user password.", e);
		}
		return passwd;
	}
	
	/**
	 * Getter for the security object.
	 */
	public ObjectName getSecurityEntry() {
		ObjectName obj = null;
		try {
			// A template naming only the type "Security", with no name or scope, matches any
			// Security config object.
			ObjectName template = ConfigServiceHelper.createObjectName(null, "Security", null);
			// take the first Security entry found under the cell
			ObjectName[] wsSecObjs = configService.queryConfigObjects(session, cellObjName, template, null);
			// A null or empty query result leaves obj null, which the other getters then turn into
			// null results.
			if (wsSecObjs != null && wsSecObjs.length > 0)
				obj = wsSecObjs[0];
			
			Logger.println(2, this, "getSecurityEntry()", "Security entry object: " + obj);
		}
		catch (Exception e) {
			Logger.println(2, this, "getSecurityEntry()", "Error in JMX: " + e);
		}
		return obj;
	}
}
