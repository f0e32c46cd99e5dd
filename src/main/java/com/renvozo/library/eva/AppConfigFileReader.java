package com.renvozo.library.eva;

import org.json.JSONTokener;

import java.io.IOException;
import java.io.Reader;

/** Tokens of a whole config file, read from a reader (org.json reads only strings). */
final class AppConfigFileReader extends JSONTokener {

    AppConfigFileReader(Reader reader) throws IOException {
        super(readAll(reader));
    }

    private static String readAll(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        int n;
        while ((n = reader.read(buffer)) > 0) {
            text.append(buffer, 0, n);
        }
        return text.toString();
    }
}
