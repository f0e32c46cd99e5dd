package com.renvozo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import logging.Logger2;

public class ZipUtils {

    public static boolean unzip(String zipFilePath, String target) {
        if (!new File(zipFilePath).exists()) {
            Logger2.info("Zip file is not available.");
            return false;
        }

        long startTime = System.currentTimeMillis();
        try {
            ZipFile zipFile = new ZipFile(zipFilePath);
            File file = null;
            ZipEntry entry;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            String name = null;
            String targetCanonicalPath = new File(target).getCanonicalPath();

            // An archive with no entries never creates the target directory and still returns
            // true.
            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                name = entry.getName();

                // 目标目录只在处理第一个条目时检查并创建
                if (file == null) {
                    file = new File(target);
                    if (!file.exists() && !file.mkdirs()) {
                        return false;
                    }
                }

                String file2Path = target + File.separator + name;
                String entryCanonicalPath = new File(file2Path).getCanonicalPath();
                // Entries whose resolved path leaves the target are skipped, e.g. "../x"; the
                // target path itself counts as inside.
                if (!entryCanonicalPath.equals(targetCanonicalPath)
                        && !entryCanonicalPath.startsWith(targetCanonicalPath + File.separator)) {
                    Logger2.info("Skip zip entry outside target: " + name);
                    continue;
                }
                // Parent directory of the entry; for a directory entry such as "a/" this is the
                // directory itself, which the isDirectory check below then skips.
                file = new File(file2Path.substring(0, file2Path.lastIndexOf(File.separator))); //生成新文件
                // A directory that cannot be created skips only this entry; the rest still unpack.
                if (!file.exists() && !file.mkdirs()){
                    continue;
                }

                file = new File(file2Path);
                if (file.isDirectory()) {
                    continue;
                }

                InputStream is = zipFile.getInputStream(entry);
                // An existing file at the same path is overwritten.
                FileOutputStream fos = new FileOutputStream(file2Path);
                int len;
                byte[] buf = new byte[8 * 1024];
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();

                is.close();
                fos.close();
            }

            zipFile.close();

        } catch (IOException e) {
            Logger2.error(e);
            return false;
        }

        long costTime = System.currentTimeMillis() - startTime;
        Logger2.info("Unzip cost time: " + costTime + " ms");

        return true;
    }
}
