/*
 * Wraps one parsed DOM document for reading map and config files. A stack of nodes serves as the
 * cursor: pushNode makes a node the context of relative reads and popNode restores the one before,
 * so callers must pair them. The static helpers do the same reads from any node and return null or
 * the default when that node is null.
 */
package org.torneren;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A DOM document read with XPath. Absolute paths go against the document; the cursor, which
 * starts at the root element, serves the relative reads. A value is the attribute of that name,
 * else the text of that child element; text is not trimmed.
 */
public class XML {
	private static XPath xpath = XPathFactory.newInstance().newXPath();
	private Document document;
	private ArrayList<Node> nodes = new ArrayList<Node>();

	public XML(String fileName) throws Exception {
		// The default factory is not namespace aware, so paths use plain element names.
		this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
		nodes.add(document.getDocumentElement());
	}

	public XML(InputStream is) throws Exception {
		this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		// The stream is closed here after parsing, so callers must not read it again.
		is.close();
		nodes.add(document.getDocumentElement());
	}

	public NodeList getNodeList(String path) throws Exception {
		// Absolute paths such as /texts/text/versePattern are evaluated from the document node.
		return getRelativeNodeList(document, path);
	}

	public Node getNode(String path) throws Exception {
		return getRelativeNode(document, path);
	}

	public void pushNode(Node node) {
		nodes.add(node);
	}

	public void popNode() {
		// Popping the root empties the stack, and after that every relative read throws.
		nodes.remove(nodes.size() - 1);
	}

	private Node current() {
		return nodes.get(nodes.size() - 1);
	}

	public String getAttribute(String name) throws Exception {
		// The cast needs the cursor to be an element.
		Element e = (Element) current();
		if (!e.hasAttribute(name)) {
			throw new Exception(String.format("<%s> has no attribute %s", e.getNodeName(), name));
		}
		return e.getAttribute(name);
	}

	public String getOptionalAttribute(String name, String def) {
		Element e = (Element) current();
		// DOM returns "" for a missing attribute, so hasAttribute is what tells an absent
		// attribute from an empty one.
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}

	public String getOptionalValue(String name, String def) throws Exception {
		return getOptionalValue(current(), name, def);
	}

	public NodeList getRelativeNodeList(String path) throws Exception {
		return getRelativeNodeList(current(), path);
	}

	public static Node getRelativeNode(Node node, String path) throws Exception {
		if (node == null) {
			return null;
		}
		return (Node) xpath.evaluate(path, node, XPathConstants.NODE);
	}

	public static NodeList getRelativeNodeList(Node node, String path) throws Exception {
		if (node == null) {
			return null;
		}
		return (NodeList) xpath.evaluate(path, node, XPathConstants.NODESET);
	}

	public static String getOptionalValue(Node node, String name, String def) throws Exception {
		if (node == null) {
			return def;
		}
		// An attribute wins over a child of the same name: <e s="x"><s>y</s></e> gives x.
		if (node instanceof Element && ((Element) node).hasAttribute(name)) {
			return ((Element) node).getAttribute(name);
		}
		// Only the first matching child is used, and its whole text content is returned, including
		// the text of nested elements.
		Node child = getRelativeNode(node, name);
		return child != null ? child.getTextContent() : def;
	}

	public static String getOptionalNumber(Node node, String name, String def) throws Exception {
		// Unlike getOptionalValue this trims, and a returned default is trimmed too.
		return getOptionalValue(node, name, def).trim();
	}
}
