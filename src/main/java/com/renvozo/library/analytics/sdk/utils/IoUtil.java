package com.renvozo.library.analytics.sdk.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/** Stream helpers of the analytics SDK. */
public final class IoUtil {
    private IoUtil() {
    }

    /** Closes each non-null stream, ignoring the errors of closing. */
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                    // nothing to do with a stream that fails to close
                }
            }
        }
    }

    /** Copies the rest of in to out; a failed read or write is thrown as UncheckedIOException. */
    public static void copy(InputStream in, OutputStream out) {
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
