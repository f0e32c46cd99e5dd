package xml;

import android.util.Xml;

import app.xml.IntValueHolder;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Reads the line type of a body-line sticker from its lineInfo.xml: the first whole number that
 * the document holds, as an attribute value or as an element's text, in document order.
 */
public class LineXmlParser {

    /** The line type; null when the stream is null, can't be parsed or holds no number. */
    public IntValueHolder parse(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                Integer found = null;
                if (event == XmlPullParser.START_TAG) {
                    for (int i = 0; i < parser.getAttributeCount() && found == null; i++) {
                        found = toInt(parser.getAttributeValue(i));
                    }
                } else if (event == XmlPullParser.TEXT) {
                    found = toInt(parser.getText());
                }
                if (found != null) {
                    IntValueHolder holder = new IntValueHolder();
                    holder.value = found;
                    return holder;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static Integer toInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
