/*
 * Reads and edits one WebSphere server's configuration through a ConfigService session held for
 * the life of the object. Each lookup takes the first Server, Node or Cell object that the session
 * returns, then queries child objects such as JavaVirtualMachine, DebugService, OutputRedirect and
 * the log settings under that Server. Setters change flag tokens inside JVM argument strings and
 * write only changed attributes back to the session. Nothing is persisted until save() is called,
 * and release() discards the session and, for a local model, restores the two system properties.
 * Strings with ${NAME} variables are expanded from server, node and cell variable maps, which are
 * built once on first use.
 */
package com.ibm.ws.ast.st.v61.core.internal.jmx;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.ws.ast.st.v61.core.internal.util.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;

/**
 * This class represents the WebSphere configuration model
 * and encapsulates the Config Service session.
 */
public class WASConfigModel {
	/**
	 * Indexes into variableMapTable, and also the search order used by mapKeyValue: lookups start
	 * at a given level and go up to CELL_LEVEL_VARIABLE_MAP, so a server entry hides a node or
	 * cell entry with the same name.
	 */
	static final int SERVER_LEVEL_VARIABLE_MAP = 0;
	static final int NODE_LEVEL_VARIABLE_MAP = 1;
	static final int CELL_LEVEL_VARIABLE_MAP = 2;
	
	/**
	 * Null until the first variable lookup, then three tables of symbolicName to value, indexed by
	 * the level constants, and kept for the rest of this object's life.
	 */
	private  Hashtable[] variableMapTable = null;
	// Pointer to Config Service
	private ConfigService configService; 
	// Pointer to config session
	private Session session;
	/**
	 * Both cached objects are created on first request from the same session and then reused, so
	 * later changes to the server name or cell are not picked up.
	 */
	private ServerIndexObject serverIndexObject;
	private ServerSecurityObject serverSecurityObject;
	
	/**
	 * True only for models built with the four-argument constructor, and it tells release() to
	 * restore the two system properties below.
	 */
	private boolean isLocal;
	/**
	 * The values that release() puts back for com.ibm.ws.management.standalone and
	 * was.repository.root. A null value means the property is removed instead.
	 */
	private String orgStandaloneFlag = null;
	private String orgRepositoryRoot = null;

	/**
	 * Tokens that the setters add to or remove from argument strings with ensureFlagString, and
	 * that the isJvm... checks look for by substring.
	 */
	private static final String J9_ENABLED_FLAG = "-Xj9";
	private static final String J9_CLASSLOADER_FLAG = "-Dcom.ibm.ws.classloader.j9enabled=true";
	private static final String PROFILE_ENABLED_FLAG = "-XrunpiAgent:server=enabled";
	private static final String J2EE_REQUEST_PROFILER_FLAG = "-DPD_DT_ENABLED=true";
	private static final String JIT_DISABLED_FLAG = "-Djava.compiler=NONE";
	private static final String OPTIMIZIED_FOR_DEV_ENV_FLAG = "-Xquickstart";

	/**
	 * Builds a non-local model, so release() only discards the session and leaves system
	 * properties alone.
	 */
	public WASConfigModel(ConfigService configService, Session session) {
		this(configService, session, false);
	}
	
	private WASConfigModel(ConfigService configService, Session session, boolean isLocal) {
		this.configService = configService;
		this.session = session;
		this.isLocal = isLocal;	
	}
	
	/**
	 * Builds a local model, whose release() restores both system properties from the given values.
	 */
	public WASConfigModel(ConfigService configService, Session session, 
			String orgStandaloneFlag, String orgRepositoryRoot) {
		this(configService, session, true);
		this.orgStandaloneFlag = orgStandaloneFlag;
		this.orgRepositoryRoot = orgRepositoryRoot; 
	}

	// Adds or removes the given flag in a space-separated flag string.
	private String ensureFlagString(String origFlags, boolean flagOn, String flagString) {
		int index, origLength, flagLength;
		if (origFlags != null && flagString != null) {
			if (flagOn) {
				index = origFlags.indexOf(flagString);
				if (index == -1)
					if (origFlags.length() == 0)
						origFlags = flagString;
					else
						origFlags = flagString + " " + origFlags;
			} else {
				index = origFlags.indexOf(flagString);
				origLength = origFlags.length();
				flagLength = flagString.length();
				// When the flag starts the string, the space after it is dropped too, so "-Xj9
				// -Xms" (length 9, flag 4) becomes substring(5) = "-Xms".
				if (index == 0) {
					if (origLength > flagLength) {
						if (origLength > flagLength + 1 && origFlags.charAt(flagLength) == ' ')
							flagLength ++;
						origFlags = origFlags.substring(flagLength);
					} else if (origLength == flagLength)
						origFlags = "";
				} else if (index > 0 && origLength >= flagLength + index) {
					// When the flag is inside the string, the space before it is dropped instead,
					// so "-Xms -Xj9" (index 5) becomes "-Xms" plus "" = "-Xms".
					if (origFlags.charAt(index-1) == ' ')
						origFlags = origFlags.substring(0, index-1) + origFlags.substring(index + flagLength);
					else
						origFlags = origFlags.substring(0, index) + origFlags.substring(index + flagLength);
				}
			}
		}
		return origFlags;
	}
	
	/**
	 * Returns the first DebugService under the server, or null if none is found or the query
	 * fails. getJavaVirtualMachine, getOutputRedirect, getTraceLog and getActivityLogObjectname
	 * repeat this pattern for other types.
	 */
	private ObjectName getDebugService()  {
		ObjectName debugService = null, type = null, server=null;
		try {
			type = ConfigServiceHelper.createObjectName(null, "DebugService");
			server = getServerObjectName();
			ObjectName[] debugServiceObjects = 
				configService.queryConfigObjects(session, server, type, null);
			if (debugServiceObjects != null && debugServiceObjects.length > 0)
				debugService = debugServiceObjects[0];
		} catch (Throwable throwable) {
			Logger.println(2, this, "getDebugService()", "Error in JMX: " + throwable);
			return debugService;
		}
		return debugService;
	}
	
	private ObjectName getJavaVirtualMachine() {
		ObjectName javaVitualMachine = null, type = null, server=null;
		try {
			type = ConfigServiceHelper.createObjectName(null, "JavaVirtualMachine");
			server = getServerObjectName();
			ObjectName[] javaVitualMachineObjects = 
				configService.queryConfigObjects(session, server, type, null);
			if (javaVitualMachineObjects != null && javaVitualMachineObjects.length > 0)
				javaVitualMachine = javaVitualMachineObjects[0];
		} catch (Throwable throwable) {
			Logger.println(2, this, "getJavaVirtualMachine()", "Error in JMX: " + throwable);
			return javaVitualMachine;
		}
		return javaVitualMachine;
	}
	
	private ObjectName getNodeObjectName() {
		return queryConfigObject(null, "Node");
	}
	
	private ObjectName getOutputRedirect()  {
		ObjectName outputRedirect = null, type=null, server = null;
		try {
			type = ConfigServiceHelper.createObjectName(null, "OutputRedirect");
			server = getServerObjectName();
			ObjectName[] outputRedirectObjects = 
				configService.queryConfigObjects(session, server, type, null);
			if (outputRedirectObjects != null && outputRedirectObjects.length > 0) {
				outputRedirect = outputRedirectObjects[0];
			}
		} catch (Exception e) {
			Logger.println(2, this, "getOutputRedirect()", "Error in JMX: " + e);
			return outputRedirect;
		}
		return outputRedirect;
	} 

	/**
	 * Passing a null parent means the first Server object in the session's result is used. Every
	 * server-scoped lookup in this class depends on it.
	 */
	private ObjectName getServerObjectName() {
		return queryConfigObject(null, "Server");
	}
	
	/**
	 * The server name is read from the Server object, and the ServerIndexObject is scoped to the
	 * first Node found.
	 */
	public ServerIndexObject getServerIndexObject() {
		if (serverIndexObject == null) {
			String serverName = getStringAttributeValue(
					getServerObjectName(), "name");
			serverIndexObject =
				new ServerIndexObject(configService, session, getNodeObjectName(), serverName);
		}
		return serverIndexObject;
	}
	
	public ServerSecurityObject getServerSecurityObject() {
		if (serverSecurityObject == null) {
			serverSecurityObject =
				new ServerSecurityObject(configService, session, getCellObjectName());
		}
		return serverSecurityObject;
	}
	
	/**
	 * Any failure, including a missing OutputRedirect, is logged and returns null rather than
	 * throwing.
	 */
	public String getStdErrFilename() {
		String errName = null;
		try {
			ObjectName outputRedirect = getOutputRedirect(); 
			Object attribute = configService.getAttribute(session, outputRedirect, "stderrFilename");
			errName = (String) attribute;
		} catch (Exception e) {
			Logger.println(2, this, "getStdErrFilename()", "Error in JMX: " + e);
			return errName;
		}
		return errName;
	}
	
	public String getStdOutFilename() {
		String outName = null;
		try {
			ObjectName outputRedirect = getOutputRedirect(); 
			Object attribute = configService.getAttribute(session, outputRedirect, "stdoutFilename");
			outName = (String)attribute;
		} catch (Exception e) {
			Logger.println(2, this, "getStdOutFilename()","Error in JMX: " + e);
		return outName;
		}
		return outName;
	}

	/**
	 * The three catch blocks log the same message, so a caller only ever sees null on failure or
	 * when no object of that type exists.
	 */
	private ObjectName queryConfigObject(ObjectName parentObj, String configObjName) {	
		if (configObjName == null)
			return null;
		ObjectName configObj = null;
		ObjectName configObjType = ConfigServiceHelper.createObjectName(null, configObjName);
		try {
			ObjectName[] configObjs = 
				configService.queryConfigObjects(session, parentObj, configObjType, null);
			if (configObjs != null && configObjs.length > 0)
				configObj = configObjs[0];           
		} catch (ConfigServiceException cfex) {
			Logger.println(2, this, "queryConfigObject()", "Cannot get the config object: parentObj= " + parentObj + ", configObjName=" + configObjName, cfex);  
		} catch (ConnectorException cnex) {
			Logger.println(2, this, "queryConfigObject()", "Cannot get the config object: parentObj= " + parentObj + ", configObjName=" + configObjName, cnex);
		} catch (Throwable ex) {
			Logger.println(2, this, "queryConfigObject()", "Cannot get the config object: parentObj= " + parentObj + ", configObjName=" + configObjName, ex);
		}
		return configObj;
	}
	
	/**
	 * Returns null for a null object or an empty attribute name without calling the service. A
	 * non-String value fails the cast, which is caught, and null is returned.
	 */
	private String getStringAttributeValue(ObjectName curObj, String attribName) {
		if (curObj == null || attribName == null || attribName.length() == 0)
			return null;
		Object value = null;
		try {
			value = configService.getAttribute(session, curObj, attribName); 
			return (String) value;
		} catch (Exception cfex) {
			Logger.println(2, this,
				"getStringAttribute()", "Cannot get the string attribute: "
				+ "curObj=" + curObj + ", attribName=" + attribName);
		}
		return null;
	}
	
	/**
	 * The DebugService "enable" attribute is not read here: the result is false whatever the
	 * configuration holds.
	 */
	public boolean isDebugServiceDebugModeOn() {
		return false;
	}
		
	/**
	 * A null debugMode value, or any failure, leaves the result false.
	 */
	public boolean isJvmDebugModeOn() {
		boolean isJvmDebugEnabled = false;
		try {
			ObjectName javaVirtualMachine = getJavaVirtualMachine();
			Object value = configService.getAttribute(session, javaVirtualMachine, "debugMode");
			Boolean booleanValue = (Boolean)value;
			if (booleanValue != null)
				isJvmDebugEnabled = booleanValue.booleanValue();
		} catch (Throwable throwable) {
			Logger.println(2, this,
				"isJvmDebugModeOn()", "Error in JMX: " + throwable);
		}
		return isJvmDebugEnabled;
	}
	
	/**
	 * True when genericJvmArguments contains the profiler agent token anywhere, by substring
	 * match.
	 */
	public boolean isJvmProfileModeOn() {
		boolean isJvmProfileEnabled = false;
		try {
			ObjectName javaVirtualMachine = getJavaVirtualMachine();
			Object value = configService.getAttribute(session, javaVirtualMachine, "genericJvmArguments");
			String stringValue = (String)value;
			if (stringValue != null && stringValue.indexOf(PROFILE_ENABLED_FLAG) != -1)
				isJvmProfileEnabled = true;
		} catch (Throwable throwable) {
			Logger.println(2, this,
				"isJvmProfileModeOn()", "Error in JMX: " + throwable);
		}
		return isJvmProfileEnabled;
	}
	
	public boolean isOptimizedDevelopmentEnv() {
		boolean isOptimizedForDevelopment = false;
		try {
			ObjectName javaVirtualMachine = getJavaVirtualMachine();
			Object value = configService.getAttribute(session, javaVirtualMachine, "genericJvmArguments");
			String stringValue = (String)value;
			if (stringValue != null && stringValue.indexOf(OPTIMIZIED_FOR_DEV_ENV_FLAG) != -1)
				isOptimizedForDevelopment = true;
		} catch (Exception e) {
			Logger.println(2, this, "isOptimizedDevelopmentEnv()", "Error in JMX: " + e);
		}
		return isOptimizedForDevelopment;
	}
	
	/**
	 * The finally block makes sure the system properties are restored even when discarding the
	 * session throws.
	 */
	public void release() {
		try {
			configService.discard(session);
		} catch (Exception e) {
			Logger.println(1, this, "release()", "Cannot release the config service session.", e);
		} finally {
			if (isLocal) {
				Properties props = System.getProperties();
				if (orgStandaloneFlag == null) {
					props.remove("com.ibm.ws.management.standalone");
				} else {
					props.put("com.ibm.ws.management.standalone", orgStandaloneFlag);
				}
				
				if (orgRepositoryRoot == null) {
					props.remove("was.repository.root");
				} else {
					props.put("was.repository.root", orgRepositoryRoot);
				}
				
			}
		}
	}
	
	/**
	 * Writes the session's pending changes. A failure is logged at level 1 and not reported to the
	 * caller.
	 */
	public void save() {
		try {
			configService.save(session, false);
		} catch (Exception e) {
			Logger.println(1, this, "save()", "Cannot save the configuration changes.", e);
		}
	}
	
	/**
	 * The enable attribute is changed only when it is non-null and differs from debugEnabled. When
	 * debugging is on, both J9 tokens are added to jvmDebugArgs if enabledJIT is true, or removed
	 * if it is false. Returns true when either attribute changed. Errors are logged at level 3 and
	 * return what changed so far.
	 */
	public boolean setIsDebugServiceDebugModeOn(boolean debugEnabled, boolean enabledJIT) {
		boolean changed = false;
		try {
			ObjectName debugService = getDebugService();
			AttributeList newAttrs = new AttributeList();
			Object object;			
			object = configService.getAttribute(session, debugService, "enable");
			Boolean booleanObject = (Boolean)object;
			if (booleanObject != null) {
				boolean enabled = booleanObject.booleanValue();
				if (enabled != debugEnabled) {
					newAttrs.add(new Attribute("enable", Boolean.valueOf(debugEnabled)));
					configService.setAttributes(session, debugService, newAttrs);
					changed = true;
				}
			}
			if (debugEnabled) {
				object = configService.getAttribute(session, debugService, "jvmDebugArgs");
				String stringValue = (String)object;
				if (stringValue != null) {
					// The inner call handles J9_ENABLED_FLAG first. Because each add prepends,
					// enabling on "" gives "-Dcom.ibm.ws.classloader.j9enabled=true -Xj9".
					String newDebugArgs = 
							ensureFlagString(
									ensureFlagString(stringValue, enabledJIT, J9_ENABLED_FLAG), 
									enabledJIT, J9_CLASSLOADER_FLAG);
					if (!stringValue.equals(newDebugArgs)) {
						newAttrs.add(new Attribute("jvmDebugArgs", newDebugArgs));
						configService.setAttributes(session, debugService, newAttrs);
						changed = true;
					}
					
				}
			}
			if (changed) {
				configService.setAttributes(session, debugService, newAttrs);
			}
		} catch (Exception e) {
			Logger.println(3, this,
				"setIsDebugServiceDebugModeOn()", "Error in JMX: " + e);
		}
		return changed;
	}
	
	/**
	 * Collects debugMode and debugArgs changes in one list and writes them in a single
	 * setAttributes call only if something changed.
	 */
	public boolean setIsJvmDebugModeOn(boolean jvmDebugEnabled, boolean enableJITDebugger) {
		boolean changed = false;
		try {
			ObjectName javaVirtualMachine = getJavaVirtualMachine();
			AttributeList newAttrs = new AttributeList();
			Object object;			
			object = configService.getAttribute(session, javaVirtualMachine, "debugMode");
			Boolean booleanObject = (Boolean)object;
			if (booleanObject != null) {
				boolean enabled = booleanObject.booleanValue();
				if (enabled != jvmDebugEnabled) {
					newAttrs.add(new Attribute("debugMode", Boolean.valueOf(jvmDebugEnabled)));
					changed = true;
				}
			}
			if (jvmDebugEnabled) {
				object = configService.getAttribute(session, javaVirtualMachine, "debugArgs");
				String stringValue = (String)object;
				if (stringValue != null) {
					// Stays null unless enableJITDebugger is true, so debugArgs are only ever
					// cleaned of the JIT-disabling token here and never given it back.
					String newDebugArgs = null;
					if (enableJITDebugger)
						newDebugArgs = ensureFlagString(stringValue, false, JIT_DISABLED_FLAG);
					if (newDebugArgs != null && !stringValue.equals(newDebugArgs)) {
						newAttrs.add(new Attribute("debugArgs", newDebugArgs));
						changed = true;
					}
					
				}
			}
			if (changed)
				configService.setAttributes(session, javaVirtualMachine, newAttrs);
		} catch (Exception e) {
			Logger.println(2, this,
				"setIsJvmDebugModeOn()", "Error in JMX: " + e);
		}
		return changed;
	}

	/**
	 * Adds both profiling tokens together or removes both together, then writes
	 * genericJvmArguments only if the string differs.
	 */
	public boolean setIsJvmProfileModeOn(boolean jvmProfileEnabled) {
		boolean changed = false;
		try {
			ObjectName javaVirtualMachine = getJavaVirtualMachine();
			AttributeList newAttrs = new AttributeList();
			Object object;			
			object = configService.getAttribute(session, javaVirtualMachine, "genericJvmArguments");
			String jvmArguments = (String)object;
			// A JVM object with no argument string is treated as "", so the tokens can still be
			// added. With no JVM object the string stays null and nothing is written.
			if (javaVirtualMachine != null && jvmArguments == null)
				jvmArguments = "";
			if (jvmArguments != null) {
				// Enabling on "" first gives "-XrunpiAgent:server=enabled", then
				// "-DPD_DT_ENABLED=true -XrunpiAgent:server=enabled", because each add prepends.
				String newJvmArguments = 
						ensureFlagString(
								ensureFlagString(jvmArguments, jvmProfileEnabled, PROFILE_ENABLED_FLAG), 
								jvmProfileEnabled, J2EE_REQUEST_PROFILER_FLAG);
				if (!jvmArguments.equals(newJvmArguments)) {
					newAttrs.add(new Attribute("genericJvmArguments", newJvmArguments));
					changed = true;
				}
			}
			if (changed)
				configService.setAttributes(session, javaVirtualMachine, newAttrs);
		} catch (Exception e) {
			Logger.println(2, this, "setIsJvmProfileModeOn()", "Error in JMX: " + e);
		}
		return changed;
	}
	
	/**
	 * Follows the same pattern as setIsJvmProfileModeOn but with the single quick-start token. For
	 * example, enabling on "-Xms" gives "-Xquickstart -Xms", and disabling turns it back into
	 * "-Xms".
	 */
	public boolean setIsOptimizedForDevelopmentEnv(boolean enabled) {
		boolean changed = false;
		try {
			ObjectName javaVirtualMachine = getJavaVirtualMachine();
			AttributeList newAttrs = new AttributeList();
			Object object;			
			object = configService.getAttribute(session, javaVirtualMachine, "genericJvmArguments");
			String jvmArguments = (String)object;
			if (javaVirtualMachine != null && jvmArguments == null)
				jvmArguments = "";
			if (jvmArguments != null) {
				String newJvmArguments = ensureFlagString(jvmArguments, enabled, OPTIMIZIED_FOR_DEV_ENV_FLAG);
				if (!jvmArguments.equals(newJvmArguments)) {
					newAttrs.add(new Attribute("genericJvmArguments", newJvmArguments));
					changed = true;
				}
			}
			if (changed)
				configService.setAttributes(session, javaVirtualMachine, newAttrs);
		} catch (Exception e) {
			Logger.println(2, this, "setIsOptimizedForDevelopmentEnv()", "Error in JMX: " + e);
		}
		return changed;
	}

	private ObjectName getTraceLog() {
		
		ObjectName traceLog = null, type=null, server = null;
		try {
			type = ConfigServiceHelper.createObjectName(null, "TraceLog");
			server = getServerObjectName();
			ObjectName[] traceLogObjects = 
				configService.queryConfigObjects(session, server, type, null);
			if (traceLogObjects != null && traceLogObjects.length > 0) {
				traceLog = traceLogObjects[0];
			}
		} catch (Exception e) {
			Logger.println(2, this," getTraceLog()", "Error in JMX: " + e);
			return traceLog;
		}
		return traceLog;
	} 

	public String getTraceLogFilename() {
		String traceLog = null;
		try {
			ObjectName tl = getTraceLog(); 
			Object attribute = configService.getAttribute(session, tl ,"fileName");
			traceLog = (String)attribute;
		} catch (Exception e) {
			Logger.println(2, this, "getTraceLogFilename()", "Error in JMX: " + e);
		return traceLog;
		}
		return traceLog;
	}
	
	private ObjectName getActivityLogObjectname() {
		
		ObjectName activityLog = null, type=null, server = null;
		try {
			type = ConfigServiceHelper.createObjectName(null, "ServiceLog");
			server = getServerObjectName();
			ObjectName[] traceLogObjects = 
				configService.queryConfigObjects(session, server, type, null);
			if (traceLogObjects != null && traceLogObjects.length > 0) {
				activityLog = traceLogObjects[0];
			}
		} catch (Exception e) {
			Logger.println(2, this," getTraceLog()", "Error in JMX: " + e);
			return activityLog;
		}
		return activityLog;
	} 

	/**
	 * Reads the "name" attribute of the first ServiceLog object under the server. Errors are
	 * logged and return null.
	 */
	public String getActivityLogFilename() 
	{
		String activityLog = null;
		try 
		{
			ObjectName tl = getActivityLogObjectname(); 
			Object attribute = configService.getAttribute(session, tl ,"name");
			activityLog = (String)attribute;
		} 
		catch (Exception e) 
		{
			Logger.println(2, this, "getTraceLogFilename()", "Error in JMX: " + e);
		return activityLog;
		}
		return activityLog;
	}

	/**
	 * Returns an unexpanded ${SERVER_LOG_ROOT} path, which can be resolved against this server's
	 * variables with substituteVariableMap.
	 */
	public String getStartServerLogFilename() 
	{
		return "${SERVER_LOG_ROOT}/startServer.log";
	}

	public String getStopServerLogFilename() 
	{
		return "${SERVER_LOG_ROOT}/stopServer.log";
	}
	
	// Returns the name of the first ${...} variable in the string, or null if there is none.
	private String getNextKey(String absString) {
		String kstr = null;
		for (Enumeration e2 = new StringTokenizer(absString, "${}");
			e2.hasMoreElements(); ) {
			kstr = (String)e2.nextElement();
			int index = absString.indexOf(kstr);
			int nextIndex = index + kstr.length();
			// For a token at index 0 or 1, regionMatches with a negative offset returns false, so
			// such tokens are skipped rather than causing an exception.
			if (absString.regionMatches(index-2, "${", 0, 2) &&
				absString.regionMatches(nextIndex, "}", 0, 1))
				break;
			kstr = null;
		}
		return kstr;
	}
	
	/**
	 * Replaces the whole "${KEY}" around the first occurrence of curKey, from two characters
	 * before it to one after. Example: "${A}/x" with key "A" at 2 is replaced over the range 0 to
	 * 4 with "v", giving "v/x". An out-of-range replace is caught, and the original string is
	 * returned.
	 */
	private String subsituteKey(String fullString, String curKey, String newValue) {
		StringBuffer strBuf = new StringBuffer(fullString);
		int startPos  = fullString.indexOf(curKey);
		if (startPos < 0) {
			return fullString;
		}
		try {
			strBuf.replace(startPos-2, startPos + curKey.length()+1, newValue);
		} catch (Exception e) {
			return fullString;
		}
		
		return strBuf.toString();
	}

	/**
	 * The first call triggers the whole three-level table build through the service. Returns null
	 * when no level from mapLevel up to cell holds the key.
	 */
	private String mapKeyValue(int mapLevel, String key) {
		String keyValue = null;
		if (variableMapTable  == null)
			buildVariableMapTable();
		for (int i=mapLevel; i<CELL_LEVEL_VARIABLE_MAP+1; i++) {
			keyValue = (String)variableMapTable[i].get(key);
			if (keyValue != null)
				break;
		}
		return keyValue;
	}
	
	/**
	 * Expands one variable per recursive call, always searching from server level, and then
	 * rescans the result, so values that hold ${...} are expanded too. It stops at the first key
	 * that has no mapping, logs it, and returns the string with that variable and any later ones
	 * left as they are.
	 */
	public String substituteVariableMap(String sourceString) {
		String newValue = null;
		String curKey;
		String newString = sourceString;
		curKey = getNextKey(newString);
		if (curKey != null) {
			newValue = mapKeyValue(SERVER_LEVEL_VARIABLE_MAP, curKey);
			if (newValue == null) {
				Logger.println(2,  this, "Cannot map key:" + curKey);
				return newString;
			}
			newString = substituteVariableMap(
					subsituteKey(newString, curKey, newValue));
		}
		return newString;
	}
	
	
	/**
	 * Loads every VariableSubstitutionEntry of the first VariableMap under parent into the table
	 * for that level. Hashtable rejects null keys and values, so an entry with a missing name or
	 * value ends the loop, and the error is printed to stderr.
	 */
	private void buildVariableMapTable(int level, ObjectName parent) {
		try {
			ObjectName variableObj = queryVariableMapConfigObject(parent, "VariableMap");
			Logger.println(2, "variableObj = " + variableObj);
	
			ObjectName variableSubstitue = ConfigServiceHelper.createObjectName(null, "VariableSubstitutionEntry");
			Logger.println(2, "variableSubstitue = " + variableSubstitue);
					
			ObjectName[] variableSubstitutionEntries =
				configService.queryConfigObjects(session, variableObj, variableSubstitue, null);
			if (variableSubstitutionEntries != null) {
				for (int i=0; i<variableSubstitutionEntries.length; i++) {
					Object key = 
						configService.getAttribute(
								session, variableSubstitutionEntries[i], "symbolicName");
				
					Object value = 
						configService.getAttribute(
								session, variableSubstitutionEntries[i], "value");
					variableMapTable[level].put(key, value);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same query-and-log logic as queryConfigObject, but catches Exception rather than
	 * Throwable. The log messages use the same method name, so both look the same in the log.
	 */
	private ObjectName queryVariableMapConfigObject(ObjectName parentObj, String configObjName) {	
		if (configObjName == null)
			return null;
		ObjectName configObj = null;
		ObjectName configObjType = ConfigServiceHelper.createObjectName(null, configObjName);
		try {
			ObjectName[] configObjs = 
				configService.queryConfigObjects(session, parentObj, configObjType, null);
			if (configObjs != null && configObjs.length > 0) {
				configObj = configObjs[0];           
			}
		} catch (ConfigServiceException cfex) {
			Logger.println(
					2, this, "queryConfigObject()",
					"Cannot get the config object: parentObj= " + parentObj 
					+ ", configObjName=" + configObjName, cfex);  
		} catch (ConnectorException cnex) {
			Logger.println(
					2, this, "queryConfigObject()",
					"Cannot get the config object: parentObj= " + parentObj 
					+ ", configObjName=" + configObjName, cnex);
		} catch (Exception ex) {
			Logger.println(
					2, this, "queryConfigObject()",
					"Cannot get the config object: parentObj= " + parentObj 
					+ ", configObjName=" + configObjName, ex);
		}
		return configObj;
	}
	
	private ObjectName getCellObjectName() {
		return queryConfigObject(null, "Cell");
	}
	
	/**
	 * The three tables must exist before the per-level loads run, because
	 * buildVariableMapTable(int, ObjectName) writes into them directly. A level whose load fails
	 * stays empty, and lookups then fall through to the next level.
	 */
	private void buildVariableMapTable() {
		variableMapTable = new Hashtable[3];
		variableMapTable[SERVER_LEVEL_VARIABLE_MAP] = new Hashtable();
		variableMapTable[NODE_LEVEL_VARIABLE_MAP] = new Hashtable();
		variableMapTable[CELL_LEVEL_VARIABLE_MAP] = new Hashtable();
		buildVariableMapTable(SERVER_LEVEL_VARIABLE_MAP, getServerObjectName());
		buildVariableMapTable(NODE_LEVEL_VARIABLE_MAP, getNodeObjectName());
		buildVariableMapTable(CELL_LEVEL_VARIABLE_MAP, getCellObjectName());
	}
	
}
