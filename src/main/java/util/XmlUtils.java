package util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads values of an XML config's nodes.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /** The node's text when the node is named key, else the fallback. */
    public static String getValue(Node node, String key, String fallback) {
        if (node == null || key == null || !key.equals(node.getNodeName())) {
            return fallback;
        }
        String text = node.getTextContent();
        return text == null ? fallback : text.trim();
    }

    /** The node's attribute named key when it has one, else as getValue. */
    public static String getAttr(Node node, String key, String fallback) {
        if (node instanceof Element && ((Element) node).hasAttribute(key)) {
            return ((Element) node).getAttribute(key);
        }
        return getValue(node, key, fallback);
    }
}
