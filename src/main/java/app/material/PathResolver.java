package app.material;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Paths of material files and their checks.
 */
public class PathResolver {

    /**
     * True when the MD5 of the file at path (an asset when fromAssets) is md5, in any letter case.
     * extra is not used by the check.
     */
    public static boolean verifyFile(Context context, boolean fromAssets, String md5, String path, String extra) {
        if (md5 == null || path == null) {
            return false;
        }
        try (InputStream in = fromAssets ? context.getAssets().open(path) : new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            String hex = String.format("%032x", new BigInteger(1, digest.digest()));
            return hex.equalsIgnoreCase(md5.trim());
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }
}
