package com.ibm.ws.ast.st.core.internal.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An element of a loaded XML document: its attributes, its descendants by tag, and saving the document.
 */
public class XMLMemento {
	private Document document;
	private Element element;

	private XMLMemento(Document document, Element element) {
		this.document = document;
		this.element = element;
	}

	/** Loads the XML file; the memento is its root element. */
	public static XMLMemento loadMemento(String path) throws Exception {
		// The default factory is not namespace-aware, so tags are matched by their full names,
		// prefix included.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		return new XMLMemento(doc, doc.getDocumentElement());
	}

	/** Returns the descendant elements with that tag, in document order. */
	public XMLMemento[] getChildren(String tag) {
		// Searches descendants at every depth, not only direct children. The element itself is
		// never included.
		NodeList nodes = element.getElementsByTagName(tag);
		XMLMemento[] result = new XMLMemento[nodes.getLength()];
		for (int i = 0; i < result.length; i++)
			result[i] = new XMLMemento(document, (Element) nodes.item(i));
		return result;
	}

	/** Returns the first descendant element with that tag, or null. */
	public XMLMemento getChild(String tag) {
		XMLMemento[] children = getChildren(tag);
		return children.length == 0 ? null : children[0];
	}

	/** Returns the attribute's value, or null when absent. */
	public String getString(String key) {
		// hasAttribute keeps an absent attribute apart from one that is present but empty.
		return element.hasAttribute(key) ? element.getAttribute(key) : null;
	}

	/** Sets the attribute. */
	public void putString(String key, String value) {
		element.setAttribute(key, value);
	}

	/** Writes the whole document to the file. */
	public void saveToFile(String path) throws Exception {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(new File(path)));
	}
}
