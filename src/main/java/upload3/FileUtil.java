/*
 * Empties upload directories and offers small file checks. clearDirectory walks the tree
 * depth-first and deletes files only, so every folder, including the root, stays in place. When
 * needCheckTask is true, a file is deleted only if UploadFileUtil.canDelete allows it. Failed
 * deletions are logged through UploadLog and the walk continues.
 */
package upload3;

import com.renvozo.mtuploader.UploadFileUtil;

import java.io.File;

/**
 * 上传组件的目录清理工具
 */
public class FileUtil {

    public static void clearDirectory(String directory, boolean needCheckTask) {
        deleteRecursive(new File(directory), needCheckTask);
    }

    private static void deleteRecursive(File fileOrDirectory, boolean needCheckTask) {
        // A null or missing path does nothing; a plain file passed as the root is also kept,
        // because only a directory's children are handled.
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if (child.isFile()) {
                    if(needCheckTask){
                        if (UploadFileUtil.canDelete(child)) {
                            if (!child.delete()) {
                                UploadLog.logDebug("FileUtil", "delete failed:" + child.getAbsolutePath());
                            }
                        }
                    } else if (!child.delete()) {
                        UploadLog.logDebug("FileUtil", "delete failed:" + child.getAbsolutePath());
                    }
                } else if (child.isDirectory()) {
                    deleteRecursive(child, needCheckTask);
                }
            }
        }
    }

    /** True when a file or folder exists at path. */
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** Creates an empty file at path, with its folders; true when it exists afterwards. */
    public static boolean createFile(String path) throws java.io.IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        // Parent folders are created first so createNewFile has somewhere to write.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // An existing file counts as success and is left untouched.
        return file.exists() || file.createNewFile();
    }
}
