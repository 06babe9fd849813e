package zeyt.util;

import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers.
 */
public final class XmlUtil {
	private XmlUtil() {
	}

	/** The first child element of parent with the tag name, or null. */
	public static Element getFirstChildElement(Element parent, String tagName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && tagName.equals(n.getNodeName()))
				return (Element) n;
		return null;
	}

	/** The child elements of parent with the tag name, in document order. */
	public static Enumeration<Element> getChildrenElements(Element parent, String tagName) {
		Vector<Element> ret = new Vector<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && tagName.equals(n.getNodeName()))
				ret.add((Element) n);
		return Collections.enumeration(ret);
	}

	/** Writes the node as indented XML. */
	public static void printXML(Node node, OutputStream out) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(node), new StreamResult(out));
	}
}
