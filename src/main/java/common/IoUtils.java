package common;

import android.content.Context;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers of the ad SDK: copy with progress, open an asset, close without throwing. */
public final class IoUtils {
    private static final int BUFFER_SIZE = 32 * 1024;

    /** Told after each copied chunk; returning false stops the copy. */
    public interface CopyListener {
        boolean onBytesCopied(int current, int total);
    }

    private IoUtils() {
    }

    /** Copies the stream; false when the listener stopped it. */
    public static boolean copyStream(InputStream is, OutputStream os, CopyListener listener) throws IOException {
        int total = is.available();
        int current = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
            current += count;
            if (listener != null && !listener.onBytesCopied(current, Math.max(total, current))) {
                return false;
            }
        }
        os.flush();
        return true;
    }

    public static InputStream openAsset(Context context, String path) {
        if (context == null || path == null) {
            return null;
        }
        try {
            return context.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void closeSilently(Closeable closeable) {
        closeQuietly(closeable);
    }
}
