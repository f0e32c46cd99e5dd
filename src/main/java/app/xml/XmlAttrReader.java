/*
 * Reads typed values from simple elements of the form <tag>text</tag>, using an XmlPullParser
 * positioned on the start tag. readText does the parsing and leaves the parser on the matching end
 * tag. The typed readers convert its text and fall back to a default when conversion fails, while
 * parser errors are rethrown unchecked through sneakyThrow.
 */
package app.xml;

import android.graphics.Color;

import org.xmlpull.v1.XmlPullParser;

import logging.Logger2;

public class XmlAttrReader {

    private static final String TAG = "k";

    public static boolean readBoolean(XmlPullParser parser,String tagName) {
        boolean res = false;
        if (parser != null) {
            String text = XmlAttrReader.readText(parser, tagName);
            if (text != null) {
                try {
                    // parseBoolean never throws; anything but a case-insensitive "true" gives
                    // false.
                    res = Boolean.parseBoolean(text);
                } catch (Exception e) {
                    Logger2.error(TAG, "Failed to read boolean val!!!");
                }
            }
        }
        return res;
    }

    public static int readIntOrDefault(XmlPullParser parser,
                            String tagName) {
        int defaultVal = -1;
        // Delegates to readColor with -1, so the text is parsed as a color, not a decimal int.
        return readColor(parser,tagName,defaultVal);
    }

    public static int readColor(XmlPullParser parser,
                                String tagName,
                                int defaultVal) {
        int res = defaultVal;
        if (parser != null) {
            String text = XmlAttrReader.readText(parser, tagName);
            if (text != null) {
                try {
                    // #1E8EDCFF
                    String tvColor = text;
                    // Texts longer than eight characters are taken as #RRGGBBAA and reordered to
                    // #AARRGGBB, e.g. "#1E8EDCFF" becomes "#FF1E8EDC"; shorter texts go to
                    // parseColor unchanged.
                    if (text.length() > 8) {
                        tvColor = "#" + text.substring(7, 9) + text.substring(1, 7);
                    }
                    Logger2.debug("readColor tvColor = " + tvColor + " text = " + text + " " + text.substring(0, Math.min(5, text.length())) + " " + text.substring(Math.min(6, text.length()), Math.min(7, text.length())));
                    res = Color.parseColor(tvColor);
                } catch (Exception e) {
                    Logger2.error(TAG, "Failed to read Color val!!!");
                }
            }
        }
        return res;
    }

    public static float readFloat(XmlPullParser parser,
                                  String tagName) {

        // 0 when the element is empty or its text is not a number.
        float res = 0;
        if (parser != null) {
            String text = XmlAttrReader.readText(parser, tagName);
            if (text != null) {
                try {
                    res = Float.parseFloat(text);
                } catch (Exception e) {
                    Logger2.error(TAG, "Failed to read int val!!!");
                }
            }
        }

        return res;
    }

    public static int readInt(XmlPullParser parser,
                              String tagName) {
        // Also 0 for empty or non-numeric text, e.g. "12.5" fails parseInt.
        int res = 0;
        if (parser != null) {
            String text = XmlAttrReader.readText(parser, tagName);
            if (text != null) {
                try {
                    res = Integer.parseInt(text);
                } catch (Exception e) {
                    Logger2.error(TAG, "Failed to read int val!!!");
                }
            }
        }

        return res;
    }

    public static String readText(XmlPullParser parser,
                                  String tagName) {
        String result = null;
        try {
            if (parser != null) {
                // Throws unless the parser sits on a start tag with this name; a null namespace
                // matches any.
                parser.require(XmlPullParser.START_TAG, null, tagName);
                // Only a text event yields a value; an empty element goes straight to its end tag
                // and returns null.
                if (parser.next() == XmlPullParser.TEXT) {
                    result = parser.getText();
                    // nextTag moves past the text to the end tag so the require below can check
                    // it.
                    parser.nextTag();
                }
                parser.require(XmlPullParser.END_TAG, null, tagName);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        return result;
    }

    public static void skipSubtree(XmlPullParser parser) {
        try {
            // Must start on a start tag; depth counts nested tags and the loop ends on the
            // matching end tag, where the parser is left.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Works because the cast to T is erased at runtime; the RuntimeException return type lets
        // callers write throw.
        throw (T) thrown;
    }
}
