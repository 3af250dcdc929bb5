/* Part of the stand-in for WebSphere 6.1 (no WebSphere counterpart): XML and file helpers of the stand-in. */
package com.ibm.ws.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** Loads and saves XML documents; deletes files. */
public class Xml {
	/** @param f an XML file
	 *  @return its document (not namespace aware: names keep their prefixes) */
	public static Document load(File f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}

	/** @param doc a document
	 *  @param f the file to write it to */
	public static void save(Document doc, File f) throws Exception {
		OutputStream out = new FileOutputStream(f);
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		} finally {
			out.close();
		}
	}

	/** @param f a file or folder to delete with all it holds */
	public static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		f.delete();
	}
}
