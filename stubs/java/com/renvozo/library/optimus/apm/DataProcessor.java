package com.renvozo.library.optimus.apm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the outside APM SDK's native data processor (its native library is not rebuilt):
 * compressFile zips one file into a zip with one entry, through java.util.zip.
 */
public final class DataProcessor {

    private DataProcessor() {
    }

    /** Zips srcPath into dstPath as the entry entryName; false when reading or writing fails. */
    public static boolean compressFile(String srcPath, String dstPath, String entryName) {
        try (InputStream in = new FileInputStream(srcPath);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dstPath))) {
            out.putNextEntry(new ZipEntry(entryName));
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.closeEntry();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
