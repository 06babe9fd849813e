/*
 * Gives each DOM node type its own bit, 1 shifted left by the type code, so sets of types combine
 * with | and are tested with &, as the nodeTypes argument of XmlTreeUtil.getNext is.
 */
package zeyt.util;

import org.w3c.dom.Node;

public final class XmlTypeMask {

    /**
     * Node.ELEMENT_NODE is 1 and Node.TEXT_NODE is 3, so ELEMENT_NODE is 2 and TEXT_NODE is 8, and
     * ELEMENT_NODE | TEXT_NODE = 10 selects both.
     */
    public static final int ELEMENT_NODE                = 1 << Node.ELEMENT_NODE;
    public static final int TEXT_NODE                   = 1 << Node.TEXT_NODE;
    public static final int ATTRIBUTE_NODE              = 1 << Node.ATTRIBUTE_NODE;
    public static final int CDATA_SECTION_NODE          = 1 << Node.CDATA_SECTION_NODE;
    public static final int ENTITY_REFERENCE_NODE       = 1 << Node.ENTITY_REFERENCE_NODE;
    public static final int ENTITY_NODE                 = 1 << Node.ENTITY_NODE;
    public static final int PROCESSING_INSTRUCTION_NODE = 1 << Node.PROCESSING_INSTRUCTION_NODE;
    public static final int COMMENT_NODE                = 1 << Node.COMMENT_NODE;
    public static final int DOCUMENT_NODE               = 1 << Node.DOCUMENT_NODE;
    public static final int DOCUMENT_TYPE_NODE          = 1 << Node.DOCUMENT_TYPE_NODE;
    public static final int DOCUMENT_FRAGMENT_NODE      = 1 << Node.DOCUMENT_FRAGMENT_NODE;
    public static final int NOTATION_NODE               = 1 << Node.NOTATION_NODE;

    public static final int ALL_NODES                   =  ELEMENT_NODE | TEXT_NODE | ATTRIBUTE_NODE |
      CDATA_SECTION_NODE | ENTITY_REFERENCE_NODE | ENTITY_NODE | PROCESSING_INSTRUCTION_NODE | COMMENT_NODE |
      DOCUMENT_NODE | DOCUMENT_TYPE_NODE | DOCUMENT_FRAGMENT_NODE | NOTATION_NODE;

    /**
     * Plain text and CDATA together: 8 | 16 = 24.
     */
    public static final int ALL_TEXT_NODES              =  TEXT_NODE | CDATA_SECTION_NODE;

    /**
     * Maps a runtime getNodeType() value to the same bit as the constants; Java uses only the low
     * five bits of an int shift count, so codes of 32 or more wrap around.
     */
    public static int getMask(int nodeType) {
        return 1<<nodeType;
    }
}
