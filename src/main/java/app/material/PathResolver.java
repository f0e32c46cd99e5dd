package app.material;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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

    /** An existing file at path, else the asset of that name. */
    private static InputStream open(Context context, String path) throws IOException {
        return new File(path).isFile() ? new FileInputStream(path) : context.getAssets().open(path);
    }

    /** The text (UTF-8) of the file or asset at path; null when it can't be read. */
    public static String readText(Context context, String path) {
        if (path == null) {
            return null;
        }
        try (InputStream in = open(context, path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Unzips the file or asset zipFile into destDir. A non-empty md5 must match the zip first;
     * with isIgnoreExist, files already in destDir are kept. Entries leading outside destDir fail.
     */
    public static boolean unzip(Context context, boolean isIgnoreExist, String zipFile, String destDir, String md5) {
        if (zipFile == null || destDir == null) {
            return false;
        }
        if (!TextUtils.isEmpty(md5) && !verifyFile(context, !new File(zipFile).isFile(), md5, zipFile, null)) {
            return false;
        }
        try (ZipInputStream zip = new ZipInputStream(open(context, zipFile))) {
            String root = new File(destDir).getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File out = new File(destDir, entry.getName());
                if (!(out.getCanonicalPath() + File.separator).startsWith(root)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                if (isIgnoreExist && out.exists()) {
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        os.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
