/*
 * Walks DOM trees in two ways: the getNext overloads step through nodes in document (preorder)
 * order, filtering by an XmlTypeMask bit set and optionally skipping blank text, and traverse
 * replays a subtree as SAX ContentHandler events. Every getNext overload fills in defaults and
 * delegates to the five-argument form, which calls _getNext_Preorder repeatedly until a node
 * passes the filter. traverse tracks a current node in loops rather than recursing, and wraps each
 * element's attributes in AttrNodes so handlers read them through the SAX Attributes interface.
 * The class holds no state and all its methods are static.
 */
package zeyt.util;

import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class XmlTreeUtil {

    /**
     * Private constructor keeps this static-only class from being instantiated.
     */
    private XmlTreeUtil() {}

    /**
     * Passes no root, so the search can run past nd's subtree and stops only when the top of the
     * tree has no further sibling; null when no element follows.
     */
    public static Element getNextElement(Node nd) {
        return (Element) getNext(nd, null, true, XmlTypeMask.ELEMENT_NODE, true);
    }
    /**
     * The flag is passed to every step, so with false no node's children are ever entered and only
     * following siblings of nd and of its ancestors are visited.
     */
    public static Element getNextElement(Node nd, boolean traverseDown) {
        return (Element) getNext(nd, null, traverseDown, XmlTypeMask.ELEMENT_NODE, true);
    }

    /**
     * Blank text nodes are skipped by default because ignoreEmptyTextNode is passed as true.
     */
    public static Node getNext(Node nd, Node root) {
        return getNext(nd, root, true, XmlTypeMask.ALL_NODES, true);
    }
    public static Node getNext(Node nd) {
        return getNext(nd, null, true, XmlTypeMask.ALL_NODES, true);
    }
    public static Node getNext(Node nd, Node root, int nodeTypes) {
        return getNext(nd, root, true, nodeTypes, true);
    }
    public static Node getNext(Node nd, Node root, boolean ignoreEmptyTextNode) {
        return getNext(nd, root, true, XmlTypeMask.ALL_NODES, ignoreEmptyTextNode);
    }
    public static Node getNext(Node nd, Node root, int nodeTypes, boolean ignoreEmptyTextNode) {
        return getNext(nd, root, true, nodeTypes, ignoreEmptyTextNode);
    }
    // nodeTypes is a bit mask built from XmlTypeMask values
    public static Node getNext(Node nd, Node root, boolean bTraverseDown, int nodeTypes, boolean ignoreEmptyTextNode) {
        // The blank-text flag is kept only when the mask includes TEXT_NODE.
        ignoreEmptyTextNode = ignoreEmptyTextNode && (nodeTypes & XmlTypeMask.getMask(Node.TEXT_NODE)) != 0;
        // Each pass advances one node in preorder; nodes whose type bit is not in nodeTypes are
        // passed over, and a null step ends the search.
        for ( ; ; ) {
            nd = _getNext_Preorder(nd, root, bTraverseDown);
            if (nd == null) return null;
            int type = XmlTypeMask.getMask(nd.getNodeType());
            if ((nodeTypes & type) != 0) {
                // Only the TEXT_NODE bit is tested here, so with nodeTypes = ALL_TEXT_NODES a text
                // node whose value StringUtils.isBlank accepts is skipped, while a CDATA section
                // is returned whatever its content.
                if (!ignoreEmptyTextNode || (type&XmlTypeMask.TEXT_NODE) == 0) return nd;
                String value = nd.getNodeValue();
                if (!StringUtils.isBlank(value))
                    return nd;
            }
        }
    }
    /**
     * Computes the preorder successor: nd's first child when descending is allowed, otherwise the
     * next sibling of nd or of its nearest ancestor that has one. When nd lies inside root's
     * subtree the climb stops at root, so nothing outside it is returned; with root null it stops
     * only at the top. Example: root = a and nd = a's last leaf gives null.
     */
    private static Node _getNext_Preorder(Node nd, Node root, boolean bTraverseDown) {
        if (nd == null) return null;
        Node n = null;
        if (bTraverseDown) {
            n = nd.getFirstChild();
            if (n != null) return n;
        }
        while (nd != root && nd != null) {
            n = nd.getNextSibling();
            if (n != null) return n;
            nd = nd.getParentNode();
        }
        return null;
    }


    /**
     * Read-only adapter showing a DOM element's attributes as SAX Attributes; indexes follow the
     * order of the element's NamedNodeMap, which is fetched once at construction.
     */
    public static class AttrNodes implements Attributes {
        Element el;
        NamedNodeMap nnm;
        
        AttrNodes(Element _el) {
            el = _el;
            nnm = el.getAttributes();
        }

        public int getLength() {
            return nnm.getLength();
        }
        
        public String getURI(int index) {
            return nnm.item(index).getNamespaceURI();
        }
        public String getLocalName(int index) {
            return nnm.item(index).getLocalName();
        }
        public String getQName(int index) {
            return nnm.item(index).getNodeName();
        }
        /**
         * No type information is taken from the DOM, so every type lookup yields null.
         */
        public String getType(int index) {
            return null;
        }
        public String getValue(int index) {
            return nnm.item(index).getNodeValue();
        }

        /**
         * Returns the index whose entry is the same object the namespace lookup finds; when the
         * attribute is absent no entry matches the null lookup and -1 results.
         */
        public int getIndex(String uri, String localName) {
            for (int i=0; i<nnm.getLength(); i++)
                if (nnm.item(i) == nnm.getNamedItemNS(uri, localName)) return i;
            return -1;
        }
        public int getIndex(String qName) {
            for (int i=0; i<nnm.getLength(); i++)
                if (nnm.item(i) == nnm.getNamedItem(qName)) return i;
            return -1;
        }

        /**
         * Both name-based type lookups end in getType(int), so they return null whether or not the
         * attribute exists.
         */
        public String getType(String uri, String localName) {
            for (int i=0; i<nnm.getLength(); i++) {
                if (nnm.getNamedItemNS(uri, localName) != null) return getType(i);
            }
            return null;
        }
        public String getType(String qName) {
            for (int i=0; i<nnm.getLength(); i++) {
                if (nnm.getNamedItem(qName) != null) return getType(i);
            }
            return null;
        }
        /**
         * hasAttributeNS is checked first because DOM getAttributeNS gives an empty string for a
         * missing attribute, while SAX callers expect null.
         */
        public String getValue(String uri, String localName) {
            return el.hasAttributeNS(uri, localName) ? el.getAttributeNS(uri, localName) : null;
        }
        public String getValue(String qName) {
            return el.hasAttribute(qName) ? el.getAttribute(qName) : null;
        }

    }

    /**
     * Emits events for the subtree under root in document order: startElement for each element,
     * with the tag name used as both local and qualified name, characters for text and CDATA,
     * processingInstruction for processing instructions, and nothing for comments, doctypes,
     * entities or notations. root's own start and end events are sent only when traverseRoot is
     * true. depth rises on each descent into a first-child element and falls on each climb to a
     * parent; a positive value at the end raises a RuntimeException.
     */
    public static void traverse(Node root, ContentHandler handler, boolean traverseRoot)
        throws SAXException {
        Node node = root;
        int depth = 0;

        if (traverseRoot) {
            if (root instanceof Document)
                handler.startDocument();
            else if (root instanceof Element) {
                // node still equals root here, so this opens root's own element.
                Element el = (Element)node;
                handler.startElement(el.getNamespaceURI(), el.getTagName(), el.getTagName(), new AttrNodes(el));
            }
        }

        traversal:
        while (node != null) {
            // Only the first child is examined on the way down; later children are reached through
            // the sibling loop below.
            Node n = node.getFirstChild();
            if (n instanceof Element) {
                Element el = (Element)node.getFirstChild();
                if (el != null) {
                    node = el; depth++;
                    handler.startElement(el.getNamespaceURI(), el.getTagName(), el.getTagName(), new AttrNodes(el));
                    continue;
                }
            } else if (n instanceof org.w3c.dom.CDATASection) {
                CDATASection cdata = (CDATASection)n;
                String s = cdata.getData();
                handler.characters(s.toCharArray(), 0, s.length());
            }
            else if (n instanceof org.w3c.dom.CharacterData && !(n instanceof org.w3c.dom.Comment)) {
                CharacterData cdata = (CharacterData)n;
                String s = cdata.getData();
                handler.characters(s.toCharArray(), 0, s.length());
            }
            else if (n instanceof org.w3c.dom.Comment) {
            }
            else if (n instanceof org.w3c.dom.DocumentFragment) {
            }
            else if (n instanceof org.w3c.dom.DocumentType) {
            }
            else if (n instanceof org.w3c.dom.Entity) {
            }
            else if (n instanceof org.w3c.dom.EntityReference) {
            }
            else if (n instanceof org.w3c.dom.Notation) {
            }
            else if (n instanceof org.w3c.dom.ProcessingInstruction) {
                ProcessingInstruction pi = (ProcessingInstruction)n;
                handler.processingInstruction(pi.getTarget(), pi.getData());
            }
            else if (n instanceof org.w3c.dom.Text) {
                Text cdata = (Text)n;
                String s = cdata.getData();
                handler.characters(s.toCharArray(), 0, s.length());
            }
            else if (n instanceof org.w3c.dom.Document) {
            }
            else {}
            // Moving onto the just-emitted non-element child makes the sibling search below start
            // from it.
            if (n != null) node = n;

            // Climbs until some node has a next sibling: each non-root element left behind gets
            // its endElement, then the sibling is emitted, or the walk moves to the parent.
            for ( ; ; ) {
                // Reaching root ends the walk, so root's end event comes only from the
                // traverseRoot block and root's own siblings are never visited.
                if (node == root) node = null;
                if (node == null) break;
                if (node instanceof Document)
                    handler.endDocument();
                else if (node instanceof Element) {
                    Element el = (Element)node;
                    handler.endElement(el.getNamespaceURI(), el.getTagName(), el.getTagName());
                }
                Node n1 = node.getNextSibling();
                if (n1 != null) {
                    node = n1;
                    if (n1 instanceof Element) {
                        Element el = (Element)n1;
                        handler.startElement(el.getNamespaceURI(), el.getTagName(), el.getTagName(), new AttrNodes(el));
                        // Leaving the inner loop lets the outer loop descend into the new
                        // element's children.
                        break;
                    }
                    else if (n1 instanceof org.w3c.dom.CDATASection) {
                        CDATASection cdata = (CDATASection)n1;
                        String s = cdata.getData();
                        handler.characters(s.toCharArray(), 0, s.length());
                        // node is now this text node; the outer loop finds no child there and goes
                        // straight back to the sibling search.
                        continue traversal;
                    }
                    else if (n1 instanceof org.w3c.dom.CharacterData && !(n1 instanceof org.w3c.dom.Comment)) {
                        CharacterData cdata = (CharacterData)n1;
                        String s = cdata.getData();
                        handler.characters(s.toCharArray(), 0, s.length());
                        continue traversal;
                    }
                    else if (n1 instanceof org.w3c.dom.Comment) {
                        continue traversal;
                    }
                    else if (n1 instanceof org.w3c.dom.DocumentFragment) {
                        continue traversal;
                    }
                    else if (n1 instanceof org.w3c.dom.DocumentType) {
                        continue traversal;
                    }
                    else if (n1 instanceof org.w3c.dom.Entity) {
                        continue traversal;
                    }
                    else if (n1 instanceof org.w3c.dom.EntityReference) {
                        continue traversal;
                    }
                    else if (n1 instanceof org.w3c.dom.Notation) {
                        continue traversal;
                    }
                    else if (n1 instanceof org.w3c.dom.ProcessingInstruction) {
                        ProcessingInstruction pi = (ProcessingInstruction)n1;
                        handler.processingInstruction(pi.getTarget(), pi.getData());
                        continue traversal;
                    }
                    else if (n1 instanceof org.w3c.dom.Text) {
                        Text cdata = (Text)n1;
                        String s = cdata.getData();
                        handler.characters(s.toCharArray(), 0, s.length());
                        continue traversal;
                    }
                    else if (n1 instanceof org.w3c.dom.Document) {
                        continue traversal;
                    }
                    else {}
                    continue traversal;
                }
                // No sibling remains, so climb; the parent's endElement is sent on the next pass
                // unless the parent is root.
                depth--;
                node = node.getParentNode();
            }
            if (node == null) break;
        }

        if (traverseRoot) {
            if (root instanceof Document)
                handler.endDocument();
            else if (root instanceof Element) {
                Element el = (Element)root;
                handler.endElement(el.getNamespaceURI(), el.getTagName(), el.getTagName());
            }
        }
        if (depth > 0)
            throw new RuntimeException("Error in traversal, depth=" + depth);
    }
}
