/*
 * Stand-in for the endpoint enabler of WebSphere Application Server 6.1 (endptEnabler): it adds an HTTP router web
 * module to an expanded EAR for each EJB jar that has web services. The router module holds only its web.xml.
 */
package com.ibm.ws.webservices.enabler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Enables the EJB web services of an expanded EAR over HTTP.
 */
public class EndpointEnabler {

	/**
	 * For each EJB jar of META-INF/application.xml that holds META-INF/webservices.xml and has no router yet, writes
	 * &lt;name&gt;_HTTPRouter.war into the EAR folder and lists it in application.xml after the EJB module, context root
	 * &lt;name&gt;. Returns the URIs (String) of the modules added.
	 */
	public static List enable(File ear) throws Exception {
		File appXml = new File(ear, "META-INF/application.xml");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(appXml);
		String ns = doc.getDocumentElement().getNamespaceURI();
		NodeList ejbs = doc.getElementsByTagNameNS("*", "ejb");
		List added = new ArrayList();
		for (int i = 0; i < ejbs.getLength(); i++) {
			String jar = ejbs.item(i).getTextContent().trim();
			String name = jar.replaceFirst("\\.jar$", "");
			String uri = name + "_HTTPRouter.war";
			File war = new File(ear, uri);
			if (war.exists() || !hasWebServices(new File(ear, jar)))
				continue;
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(war));
			out.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
			out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\">"
					+ "<display-name>" + name + "_HTTPRouter</display-name></web-app>\n").getBytes("UTF-8"));
			out.close();
			Element web = doc.createElementNS(ns, "web");
			web.appendChild(doc.createElementNS(ns, "web-uri")).setTextContent(uri);
			web.appendChild(doc.createElementNS(ns, "context-root")).setTextContent(name);
			Node module = ejbs.item(i).getParentNode();
			module.getParentNode().insertBefore(doc.createElementNS(ns, "module"), module.getNextSibling()).appendChild(web);
			added.add(uri);
		}
		if (!added.isEmpty())
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(appXml));
		return added;
	}

	/** Tells whether the EJB jar holds META-INF/webservices.xml. */
	private static boolean hasWebServices(File jar) throws Exception {
		ZipFile zip = new ZipFile(jar);
		try {
			return zip.getEntry("META-INF/webservices.xml") != null;
		} finally {
			zip.close();
		}
	}
}
