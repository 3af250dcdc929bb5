/* Part of the stand-in for WebSphere 6.1: the config service behind ConfigServiceFactory (in a tool's JVM) and behind
 * the stand-in server's ConfigService MBean, over a profile's config XML files. */
package com.ibm.ws.standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.QueryExp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.ws.sm.workspace.WorkSpace;
import com.ibm.ws.sm.workspace.WorkSpaceManagerFactory;

/** The {@link ConfigService} contract over the XML files under a config folder (cells/&lt;cell&gt;/...). A config object
 *  is an element with an xmi:id. Its type is the local part of xmi:type, else of the tag of a root element, else the
 *  type of its tag in {@link #TAGS}. Reads see the files, or the session's working copy of a changed file. */
public class LocalConfigService implements ConfigService {
	/** Types of child elements without xmi:type, as WebSphere's config model names them. */
	private static final String TAGS = ",jvmEntries=JavaVirtualMachine,serverEntries=ServerEntry,specialEndpoints=NamedEndPoint,"
			+ "endPoint=EndPoint,address=EndPoint,aliases=HostAlias,entries=VariableSubstitutionEntry,ioRedirect=OutputRedirect,"
			+ "systemProperties=Property,traceLog=TraceLog,serviceLog=ServiceLog,";
	/** Child features holding one value, not a list. */
	private static final List SINGLE = Arrays.asList(new String[] { "endPoint", "address" });
	private static final String ID = "xmi:id", DATA_ID = "_Websphere_Config_Data_Id";
	private final String root;
	/** Session → (file path under config → changed document). */
	private final Map copies = new HashMap();

	/** @param root the config folder of sessions without a workspace ("file:" allowed) */
	public LocalConfigService(String root) {
		this.root = root != null && root.startsWith("file:") ? root.substring(5) : root;
	}

	public synchronized ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query) throws ConfigServiceException {
		List docs = new ArrayList(), out = new ArrayList();
		if (scope == null) {
			String[] cells = new File(root(session), "cells").list();
			if (cells != null && cells.length > 0)
				files(session, "cells/" + cells[0], docs);
		} else {
			Element e = find(session, scope);
			String rel = path(e), type = type(e);
			if (type.equals("Cell") || type.equals("Node") || type.equals("Server"))
				files(session, rel.substring(0, rel.lastIndexOf('/')), docs);
			else
				collect(e, pattern, out);
		}
		for (Iterator i = docs.iterator(); i.hasNext();)
			collect(((Document) i.next()).getDocumentElement(), pattern, out);
		return (ObjectName[]) out.toArray(new ObjectName[out.size()]);
	}

	public synchronized Object getAttribute(Session session, ObjectName object, String name) throws ConfigServiceException {
		Element e = find(session, object);
		if (e.hasAttribute(name))
			return value(e, name, e.getAttribute(name));
		List list = new ArrayList();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name)) {
				Element c = (Element) n;
				if (c.hasAttribute(ID)) {
					list.add(name(c));
					continue;
				}
				AttributeList al = new AttributeList();
				NamedNodeMap attrs = c.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++)
					if (!attrs.item(i).getNodeName().startsWith("xm"))
						al.add(new Attribute(attrs.item(i).getNodeName(), value(c, attrs.item(i).getNodeName(), attrs.item(i).getNodeValue())));
				list.add(al);
			}
		return list.isEmpty() ? null : SINGLE.contains(name) ? list.get(0) : list;
	}

	public synchronized AttributeList getAttributes(Session session, ObjectName object, String[] names, boolean all) throws ConfigServiceException {
		AttributeList al = new AttributeList();
		for (int i = 0; i < names.length; i++)
			al.add(new Attribute(names[i], getAttribute(session, object, names[i])));
		return al;
	}

	public synchronized void setAttributes(Session session, ObjectName object, AttributeList attributes) throws ConfigServiceException {
		Element e = find(session, object);
		Map copy = (Map) copies.get(session);
		if (copy == null)
			copies.put(session, copy = new HashMap());
		copy.put(path(e), e.getOwnerDocument());
		for (Iterator i = attributes.iterator(); i.hasNext();) {
			Attribute a = (Attribute) i.next();
			e.setAttribute(a.getName(), String.valueOf(a.getValue()));
		}
	}

	public synchronized void save(Session session, boolean overwrite) throws ConfigServiceException {
		Map copy = (Map) copies.remove(session);
		for (Iterator i = copy == null ? null : copy.entrySet().iterator(); i != null && i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			try {
				Xml.save((Document) entry.getValue(), new File(root(session), (String) entry.getKey()));
			} catch (Exception ex) {
				throw new ConfigServiceException("Cannot save " + entry.getKey(), ex);
			}
		}
	}

	public synchronized void discard(Session session) {
		copies.remove(session);
	}

	/** @return the config folder of the session: its workspace root, else this service's root */
	private File root(Session session) {
		WorkSpace ws = session == null ? null : WorkSpaceManagerFactory.getManager().find(session.getUserName());
		return new File(ws != null ? ws.getRoot() : root);
	}

	/** @return the session's copy of a file under config, else the file as it is now */
	private Document doc(Session session, String rel) throws ConfigServiceException {
		Map copy = (Map) copies.get(session);
		if (copy != null && copy.containsKey(rel))
			return (Document) copy.get(rel);
		try {
			Document d = Xml.load(new File(root(session), rel));
			d.setUserData("path", rel, null);
			return d;
		} catch (Exception e) {
			throw new ConfigServiceException("Cannot read " + rel, e);
		}
	}

	/** Adds the documents of a folder, then those of its subfolders. */
	private void files(Session session, String rel, List docs) throws ConfigServiceException {
		String[] names = new File(root(session), rel).list();
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++)
			if (names[i].endsWith(".xml"))
				docs.add(doc(session, rel + "/" + names[i]));
		for (int i = 0; i < names.length; i++)
			if (new File(root(session), rel + "/" + names[i]).isDirectory())
				files(session, rel + "/" + names[i], docs);
	}

	/** Adds the config objects of a subtree whose names match. */
	private void collect(Element e, ObjectName pattern, List out) {
		if (e.hasAttribute(ID) && (pattern == null || pattern.apply(name(e))))
			out.add(name(e));
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				collect((Element) n, pattern, out);
	}

	private Element find(Session session, ObjectName object) throws ConfigServiceException {
		String id = object.getKeyProperty(DATA_ID);
		Element e = id == null ? null : byId(doc(session, id.substring(0, id.indexOf('#'))), id.substring(id.indexOf('#') + 1));
		if (e == null)
			throw new ConfigServiceException("No config object " + object, null);
		return e;
	}

	private static Element byId(Document doc, String id) {
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
			if (id.equals(((Element) all.item(i)).getAttribute(ID)))
				return (Element) all.item(i);
		return null;
	}

	/** @return the typed value of an attribute (see {@link ConfigService#getAttribute}) */
	private Object value(Element owner, String name, String v) {
		if (v.equals("true") || v.equals("false"))
			return Boolean.valueOf(v);
		if (name.equals("port") && !type(owner).equals("HostAlias"))
			return Integer.valueOf(v);
		Element e = v.length() == 0 ? null : byId(owner.getOwnerDocument(), v);
		return e != null ? (Object) name(e) : v;
	}

	private static String path(Element e) {
		return (String) e.getOwnerDocument().getUserData("path");
	}

	private static String type(Element e) {
		String t = e.getAttribute("xmi:type"), tag = e.getTagName();
		if (t.length() == 0) {
			int i = TAGS.indexOf("," + tag + "=");
			Node p = e.getParentNode();
			t = i < 0 || p instanceof Document || p.getNodeName().equals("xmi:XMI") ? tag : TAGS.substring(i + tag.length() + 2, TAGS.indexOf(',', i + 1));
		}
		return t.substring(t.indexOf(':') + 1);
	}

	private static ObjectName name(Element e) {
		String name = e.getAttribute("name");
		try {
			return new ObjectName("WebSphere:_Websphere_Config_Data_Type=" + type(e) + "," + DATA_ID + "=" + path(e) + "#" + e.getAttribute(ID)
					+ (name.length() > 0 ? ",_Websphere_Config_Data_Display_Name=" + name : ""));
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}
}
