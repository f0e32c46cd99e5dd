package com.renvozo.mtuploader;

import java.io.File;

/**
 * Whether a cached upload file may be deleted: it must be a plain file this app can write.
 */
public class UploadFileUtil {

    public static boolean canDelete(File file) {
        return file != null && file.isFile() && file.canWrite();
    }
}
