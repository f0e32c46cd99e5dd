/*
 * Reads serialized big-data entity wrappers from files in one directory, one file per key. Age
 * rules live in isExpired, and get, listCachedNames and remove all use it. Files older than seven
 * days are deleted on sight. Only files past maxAgeMinutes but under that limit are treated as
 * ready to read or report.
 */
package app.analytics2;

import androidx.annotation.Nullable;

import com.renvozo.business.ads.analytics.common.BigDataEntityWrapper;

import logging.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * bigData文件的缓存
 */
public class DiskCache implements EntityCache {

    /**
     * Public and mutable, so any caller can change the age check for all instances.
     */
    public static int maxAgeMinutes = 5;    // 5 min
    private File cacheDir;

    public DiskCache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Missing files count as not expired. The seven-day test compares whole-day counts since the
     * epoch, so a file from late on day 100 is purged at the start of day 107. Otherwise, a file
     * modified 6 minutes ago gives 6 > 5 and is expired, while one modified exactly 5 minutes ago
     * is not.
     */
    private boolean isExpired(File f) {
        if (f == null || !f.exists()) {
            return false;
        }
        final long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis());
        final long lastModifyExpiredDays = TimeUnit.MILLISECONDS.toDays(f.lastModified());
        boolean expire7Day = days - lastModifyExpiredDays >= 7;
        if (expire7Day) {//删除7天以前的文件
            f.delete();
            return false;
        }
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis());
        final long lastModifyExpiredMinutes = TimeUnit.MILLISECONDS.toMinutes(f.lastModified());
        return minutes - lastModifyExpiredMinutes > maxAgeMinutes;
    }

    /**
     * Null when no directory was given; isExpired then returns false, so get yields null.
     */
    private File getFile(String filename) {
        if (this.cacheDir == null) {
            return null;
        } else {
            return new File(this.cacheDir, filename);
        }
    }

    @Nullable
    @Override
    public BigDataEntityWrapper get(String key) {
        File f = getFile(key);
        // Fresh, missing or just-purged files return null without being opened.
        if (!isExpired(f)) {
            return null;
        }
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        BigDataEntityWrapper entity = null;
        // Read errors are logged and leave entity null, so callers cannot tell a corrupt file from
        // an absent one.
        try {
            fis = new FileInputStream(f);
            ois = new ObjectInputStream(fis);
            entity = (BigDataEntityWrapper) ois.readObject();
        } catch (IOException e) {
            Logger2.logError(e);
        } catch (ClassNotFoundException e) {
            Logger2.logError(e);
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger2.logError(e);
        } finally {
            // Closing the ObjectInputStream also closes the file stream under it. The file stream
            // is closed directly only when the object stream was never built.
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    Logger2.logError(e);
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger2.logError(e);
                }
            }
        }
        return entity;
    }

    @Nullable
    public synchronized List<String> listCachedNames() {
        List<String> filesName = new ArrayList<>();
        if (cacheDir != null) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Checked before each file, so at most 50 names are returned, even if more
                    // files qualify.
                    if (filesName.size() >= 50) {// 至多上报50条记录
                        return filesName;
                    }
                    //如果有过期文件，顺便删除了
                    if (isExpired(file)) {
                        filesName.add(file.getName());
                    }
                }
            }
        }
        Logger2.log("analytics-DiskCache", "getFilesName() called report files " +
                "num = [" + filesName.size() + "]");
        return filesName;
    }

    @Override
    public synchronized void remove(String key) {
        File f = getFile(key);
        if (f == null)
            return;
        boolean deleted = f.delete();
        // A failed delete is only logged; the caller is not told.
        if (!deleted)
            Logger2.log("analytics-DiskCache", "Could not delete by " + key + " in " + cacheDir.getPath());
    }
}
