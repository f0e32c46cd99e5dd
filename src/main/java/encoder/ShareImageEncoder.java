package encoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Writes an image as a JPEG of at most 2048 pixels a side that a share channel takes, into the share
 * cache folder (or a given one); downloads a remote image first.
 */
public class ShareImageEncoder {
    private static final int MAX_SIDE = 2048;
    private volatile boolean cancelled;

    private static File defaultFolder() {
        return new File(BaseApplication.getApplication().getCacheDir(), "share");
    }

    public String encodeForChannel(String path, String channel) {
        return encode(path, channel, defaultFolder().getAbsolutePath());
    }

    public String encode(String path, String channel) {
        return encode(path, channel, defaultFolder().getAbsolutePath());
    }

    /** The path of the encoded copy; the given path when it cannot be read. */
    public String encode(String path, String channel, String folder) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        if (path.startsWith("http")) {
            return downloadImage(path, channel, folder);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || cancelled) {
            return path;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return path;
        }
        File dir = new File(folder);
        dir.mkdirs();
        File out = new File(dir, channel + "_" + Integer.toHexString(path.hashCode()) + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            return out.getAbsolutePath();
        } catch (Exception e) {
            return path;
        } finally {
            bitmap.recycle();
        }
    }

    /** Downloads the image into the folder and encodes it; null when the download fails. */
    public String downloadImage(String url, String channel, String folder) {
        File dir = new File(folder);
        dir.mkdirs();
        File raw = new File(dir, "raw_" + Integer.toHexString(url.hashCode()));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream os = new FileOutputStream(raw)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (cancelled) {
                        return null;
                    }
                    os.write(buffer, 0, n);
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        String encoded = encode(raw.getAbsolutePath(), channel, folder);
        if (!raw.getAbsolutePath().equals(encoded)) {
            raw.delete();
        }
        return encoded;
    }

    /** Stops a running download or encoding. */
    public void cancel() {
        cancelled = true;
    }

    /** Deletes the encoded copies in the share cache folder. */
    public void clearCache() {
        File[] files = defaultFolder().listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
