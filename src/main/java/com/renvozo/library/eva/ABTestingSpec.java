package com.renvozo.library.eva;

import android.util.Xml;

import androidx.annotation.NonNull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads the app config file that the debug config screen writes (an Android resources XML of
 * {@code <bool>} and {@code <string>} entries) and builds the keys the readers look up.
 */
final class ABTestingSpec {

    /** Adds the file's bool and string entries to map; a malformed file is an IOException. */
    static void readConfig(@NonNull InputStream is, @NonNull Map<String, Object> map) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String type = event == XmlPullParser.START_TAG ? parser.getName() : null;
                String name = type == null ? null : parser.getAttributeValue(null, "name");
                if (name != null && ("bool".equals(type) || "string".equals(type))) {
                    String text = parser.nextText();
                    map.put(buildKey(type, name), "bool".equals(type) ? (Object) Boolean.valueOf(text.trim()) : text);
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    /** The map key of a value: its type, a slash, its name ("bool/eva_is_verify"). */
    static String buildKey(@NonNull String resType, @NonNull String key) {
        return resType + "/" + key;
    }
}
