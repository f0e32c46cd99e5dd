package account.config;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Checks a file downloaded from url: it must be non-empty, and when the URL carries an "md5"
 * query parameter, the file's MD5 must equal it (case ignored).
 */
public class FileVerifier {

    public static boolean verify(Context context, File file, String url) {
        if (file == null || !file.isFile() || file.length() == 0) {
            return false;
        }
        String expected = url == null ? null : Uri.parse(url).getQueryParameter("md5");
        if (TextUtils.isEmpty(expected)) {
            return true;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString().equalsIgnoreCase(expected);
        } catch (Exception e) {
            return false;
        }
    }
}
