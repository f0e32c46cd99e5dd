/*
 * Follows exception cause chains to their end and reads file sizes.
 */
package device.puff;

import android.text.TextUtils;

import java.io.File;

public class FileUtils {
    /**
     * Returns cause itself when it has no cause.
     */
    public static Throwable getRootCause(Throwable cause) {
        Throwable t = cause;
        Throwable parent;
        while ((parent = t.getCause()) != null) {
            t = parent;
        }
        return t;
    }

    /**
     * 获取文件大小
     */
    public static long getFileSize(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }

        File file = new File(filePath);
        // Empty paths, directories and missing files all report 0.
        if (file.isFile()) {
            return file.length();
        }

        return 0;
    }
}
