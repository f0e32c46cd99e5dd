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

    /** The node's whole-number value for key, or fallback when it has none or no number. */
    public static int getInt(Node node, String key, int fallback) {
        try {
            return Integer.parseInt(getAttr(node, key, String.valueOf(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The node's "true"/"false" value for key, or fallback when it has none. */
    public static boolean getBoolean(Node node, String key, boolean fallback) {
        return Boolean.parseBoolean(getAttr(node, key, String.valueOf(fallback)));
    }
}
