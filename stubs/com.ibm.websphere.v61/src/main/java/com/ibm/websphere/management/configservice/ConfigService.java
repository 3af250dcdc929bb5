/* Stand-in for WebSphere 6.1's com.ibm.websphere.management.configservice.ConfigService (config service API). */
package com.ibm.websphere.management.configservice;

import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.QueryExp;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;

/** The config objects of a profile's XML files. A config object's name is
 *  WebSphere:_Websphere_Config_Data_Type=&lt;type&gt;,_Websphere_Config_Data_Id=&lt;file under config&gt;#&lt;xmi:id&gt;
 *  (+ _Websphere_Config_Data_Display_Name=&lt;name&gt; when it has one). Changes go to the session's working copy until saved. */
public interface ConfigService {
	/** @param scope null for the whole cell, else a config object: its subtree and, for a Cell, Node or Server, the
	 *  files of its folder and below, its own folder's files first
	 *  @return the config objects in scope whose names match the pattern, in file order */
	ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query) throws ConfigServiceException, ConnectorException;

	/** @return the attribute: String, Boolean for "true"/"false", Integer for a port (String for a HostAlias port),
	 *  ObjectName for an id of the same file; children as (List of) ObjectName, or AttributeList when they have no id */
	Object getAttribute(Session session, ObjectName object, String name) throws ConfigServiceException, ConnectorException;

	/** @return the named attributes as by {@link #getAttribute} */
	AttributeList getAttributes(Session session, ObjectName object, String[] names, boolean all) throws ConfigServiceException, ConnectorException;

	/** Sets attributes in the session's working copy. */
	void setAttributes(Session session, ObjectName object, AttributeList attributes) throws ConfigServiceException, ConnectorException;

	/** Writes the session's changed files and ends its working copy. */
	void save(Session session, boolean overwrite) throws ConfigServiceException, ConnectorException;

	/** Drops the session's changes. */
	void discard(Session session) throws ConfigServiceException, ConnectorException;
}
