/* Stand-in for WebSphere 6.1's com.ibm.wsspi.profile.WSProfile (profile SPI). */
package com.ibm.wsspi.profile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.ws.standin.Xml;
import com.ibm.wsspi.profile.registry.Profile;

/** The profiles of the install named by system property WAS_HOME, from $WAS_HOME/properties/profileRegistry.xml
 *  (&lt;profiles&gt;&lt;profile name= path= isDefault=/&gt;; a relative path resolves against WAS_HOME). */
public class WSProfile {
	/** @return the registered profiles */
	public static List getProfileList() throws WSProfileException {
		List list = new ArrayList();
		NodeList nodes = registry().getElementsByTagName("profile");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			File path = new File(e.getAttribute("path"));
			list.add(new Profile(e.getAttribute("name"), path.isAbsolute() ? path : new File(home(), e.getAttribute("path"))));
		}
		return list;
	}

	/** @param name a profile name
	 *  @return that profile, or null */
	public static Profile getProfile(String name) throws WSProfileException {
		return find(name);
	}

	/** @return the default profile (isDefault="true", else the first), or null */
	public static Profile getDefaultProfile() throws WSProfileException {
		return find(null);
	}

	/** Removes the profile's folder and its registry entry.
	 *  @param name the profile name
	 *  @param args ignored
	 *  @return 0 when deleted, 1 when there is no such profile */
	public static int delete(String name, HashMap args) throws WSProfileException {
		Profile p = getProfile(name);
		if (p == null)
			return 1;
		Xml.delete(p.getPath());
		Document doc = registry();
		NodeList nodes = doc.getElementsByTagName("profile");
		for (int i = 0; i < nodes.getLength(); i++)
			if (name.equals(((Element) nodes.item(i)).getAttribute("name")))
				nodes.item(i).getParentNode().removeChild(nodes.item(i));
		try {
			Xml.save(doc, file());
		} catch (Exception e) {
			throw new WSProfileException(e);
		}
		return 0;
	}

	private static Profile find(String name) throws WSProfileException {
		List list = getProfileList();
		NodeList nodes = registry().getElementsByTagName("profile");
		for (int i = 0; i < list.size(); i++)
			if (name == null ? "true".equals(((Element) nodes.item(i)).getAttribute("isDefault")) : name.equals(((Profile) list.get(i)).getName()))
				return (Profile) list.get(i);
		return name == null && !list.isEmpty() ? (Profile) list.get(0) : null;
	}

	private static File home() {
		return new File(System.getProperty("WAS_HOME"));
	}

	private static File file() {
		return new File(home(), "properties/profileRegistry.xml");
	}

	private static Document registry() throws WSProfileException {
		try {
			return Xml.load(file());
		} catch (Exception e) {
			throw new WSProfileException(e);
		}
	}
}
