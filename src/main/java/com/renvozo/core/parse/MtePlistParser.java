package com.renvozo.core.parse;

import android.content.res.AssetManager;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parses an XML property list into MteDicts. The path is a file when one exists there, else an
 * asset (a leading "assets/" is dropped). The root array or dictionary comes back as an MteDict;
 * integers and reals become Long and Float, true/false Boolean, everything else String.
 * Returns null when the list can't be read or parsed.
 */
public class MtePlistParser {

    public MteDict parse(String path, AssetManager assets) {
        if (path == null) {
            return null;
        }
        try (InputStream in = open(path, assets)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && !"plist".equals(parser.getName())) {
                    Object root = readValue(parser);
                    return root instanceof MteDict ? (MteDict) root : null;
                }
            }
            return null;
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            return null;
        }
    }

    private static InputStream open(String path, AssetManager assets) throws IOException {
        if (new File(path).isFile()) {
            return new FileInputStream(path);
        }
        if (assets == null) {
            throw new IOException("no such file: " + path);
        }
        return assets.open(path.startsWith("assets/") ? path.substring("assets/".length()) : path);
    }

    /** Reads the element the parser stands on (a START_TAG) up to its END_TAG. */
    private static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        switch (tag) {
            case "dict": {
                MteDict dict = new MteDict();
                String key = null;
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else {
                        dict.setObjectForKey(key, readValue(parser));
                        key = null;
                    }
                }
                return dict;
            }
            case "array": {
                MteDict array = new MteDict();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    array.setObjectForKey(null, readValue(parser));
                }
                return array;
            }
            case "true":
            case "false":
                parser.nextTag();
                return "true".equals(tag);
            case "integer":
                return Long.valueOf(parser.nextText().trim());
            case "real":
                return Float.valueOf(parser.nextText().trim());
            default:
                return parser.nextText();
        }
    }
}
