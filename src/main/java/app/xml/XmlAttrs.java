package app.xml;

import android.graphics.Color;

import org.xmlpull.v1.XmlPullParser;

import logging.Logger2;

public class XmlAttrs {

    private static final String LOG_TAG = "l";

    /**
     * Returns false when the parser is null, the element is empty, or its text is anything but
     * "true" in any letter case. Structural errors from readText are outside the try, so they
     * propagate.
     */
    public static boolean readBoolean(XmlPullParser parser, String name) {
        boolean val = false;
        if (null != parser) {
            String text = readText(parser, name);
            if (null != text) {
                try {
                    val = Boolean.parseBoolean(text);
                } catch (Exception e) {
                    Logger2.e(LOG_TAG, "Failed to read boolean val!!!");
                }
            }
        }
        return val;
    }

    /**
     * Returns -1 when the parser is null, the element is empty or parsing fails. -1 is also the
     * ARGB value of opaque white, so callers cannot tell that case from a parsed white.
     */
    public static int readColor(XmlPullParser parser, String name) {
        int color = -1;
        if (null != parser) {
            String text = readText(parser, name);
            if (null != text) {
                try {
                    String tvColor = text;
                    // Moves the last two hex digits to the front, because Color.parseColor expects
                    // alpha first. For example "#11223344" becomes "#44112233". Characters past
                    // index 8 are dropped.
                    if (text.length() > 8) {
                        tvColor = "#" +
                                text.substring(7, 9) +
                                text.substring(1, 7);
                    }
                    Logger2.log("readColor tvColor = "+tvColor+" text = "+text + " "+text.substring(0, Math.min(5, text.length()))+" "+text.substring(Math.min(6, text.length()), Math.min(7, text.length())));
                    color = Color.parseColor(tvColor);
                } catch (Exception e) {
                    Logger2.e(LOG_TAG, "Failed to read Color val!!!");
                }
            }
        }
        return color;
    }


    public static float readFloat(XmlPullParser parser, String name) {
        return readFloat(parser, name, 0);
    }

    public static float readFloat(XmlPullParser parser, String name, float defaultVal) {
        float val = defaultVal;
        if (null != parser) {
            String text = readText(parser, name);
            if (null != text) {
                try {
                    val = Float.parseFloat(text);
                } catch (Exception e) {
                    Logger2.e(LOG_TAG, "Failed to read float val!!!");
                }
            }
        }
        return val;
    }

    public static int readInt(XmlPullParser parser, String name) {
        return readInt(parser, name, 0);
    }

    /**
     * Parses as float and truncates toward zero, so "2.7" gives 2 and "-2.7" gives -2.
     * Out-of-range values clamp to Integer.MAX_VALUE or MIN_VALUE.
     */
    public static int readInt(XmlPullParser parser, String name, int defaultVal) {
        float value = readFloat(parser, name, defaultVal);
        return (int) value;
    }

    /**
     * Returns 0 on a null parser, an empty element or a parse failure. There is no overload that
     * takes a default.
     */
    public static long readLong(XmlPullParser parser, String name) {
        long val = 0;
        if (null != parser) {
            String text = readText(parser, name);
            if (null != text) {
                try {
                    val = Long.parseLong(text);
                } catch (Exception e) {
                    Logger2.e(LOG_TAG, "Failed to read int val!!!");
                }
            }
        }
        return val;
    }

    /**
     * The parser must be on the START_TAG named name, and it is left on the matching END_TAG.
     * Returns null for an empty element. A child element in place of text makes the second require
     * throw.
     */
    public static String readText(XmlPullParser parser, String name) {
        String result = null;
        if (null != parser) {
            try {
                parser.require(XmlPullParser.START_TAG, null, name);
                if (parser.next() == XmlPullParser.TEXT) {
                    result = parser.getText();
                    parser.nextTag();
                }
                parser.require(XmlPullParser.END_TAG, null, name);
            } catch (Exception e) {
                // Checked parser and IO exceptions leave unchecked, so the typed readers' catch
                // blocks never see them.
                throw sneakyThrow(e);
            }
        }
        return result;
    }

    public static void skipTag(XmlPullParser parser) {
        try {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Counts nesting until the matching END_TAG is consumed. For <a><b/></a>, depth goes
            // 1, 2, 1, 0.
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
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked parser exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
