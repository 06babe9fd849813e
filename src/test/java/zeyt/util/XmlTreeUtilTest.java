/*
 * Checks that XmlTreeUtil.traverse replays a parsed DOM tree as SAX events to a handler that
 * records each event as text, then compares the record with the markup expected in document order.
 */
package zeyt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class XmlTreeUtilTest
{
	@Test
	void traverseDeliversEveryNodeInDocumentOrder() throws Exception
	{
		String xml = "<r><a k='v'>1</a><p>x<i>y</i>z</p><b><y/></b></r>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		StringBuilder events = new StringBuilder();
		// Each start tag records its attributes without quotes, and text is appended as it
		// arrives, so the mixed content x, <i>y</i>, z must come in that order.
		XmlTreeUtil.traverse(doc.getDocumentElement(), new DefaultHandler()
		{
			public void startElement(String uri, String localName, String qName, Attributes atts)
			{
				events.append("<").append(qName);
				for (int i = 0; i < atts.getLength(); i++)
					events.append(" ").append(atts.getQName(i)).append("=").append(atts.getValue(i));
				events.append(">");
			}
			public void endElement(String uri, String localName, String qName)
			{
				events.append("</").append(qName).append(">");
			}
			public void characters(char[] ch, int start, int length)
			{
				events.append(ch, start, length);
			}
		}, true);
		// The empty element y must still give both a start event and an end event.
		assertEquals("<r><a k=v>1</a><p>x<i>y</i>z</p><b><y></y></b></r>", events.toString());
	}
}
