/*
 * Moves and deletes cache files on disk. moveFile first tries a plain rename; if that fails it
 * copies the bytes through copyFile and then deletes the source. copyFile moves data with
 * FileChannel.transferFrom in bounded chunks and checks that the two file lengths match once both
 * files are closed. deleteFile renames a file to a timestamped name before deleting it.
 */
package cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import util.ChaosLog;

public class FileUtils {

    /**
     * Upper bound on the bytes asked of one transferFrom call: 30 * 1024 * 1024 = 31457280.
     */
    private static final long MAX_COPY_BYTES = 30 * 1024 * 1024;

    private static boolean copyFile(File source, File target) throws IOException {
        long numCopied = 0;
        FileInputStream inputStream = new FileInputStream(source);
        FileOutputStream outputStream = null;
        try {
            FileChannel inStream = inputStream.getChannel();
            outputStream = new FileOutputStream(target);
            FileChannel outStream = outputStream.getChannel();
            long copySize = inStream.size();
            while (copySize > 0) {
                // Each pass asks for at most MAX_COPY_BYTES, so a 70 MiB source is requested as
                // 30, 30 and then 10 MiB.
                long copyBytes = copySize > MAX_COPY_BYTES ? MAX_COPY_BYTES : copySize;
                long transferred = outStream.transferFrom(inStream, numCopied, copyBytes);
                // A zero transfer ends the loop early; the length check after the streams close
                // then turns a short copy into an IOException.
                if (transferred == 0) {
                    break;
                }
                numCopied += transferred;
                copySize -= transferred;
            }
            outputStream.flush();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
        }
        // Lengths are read after both streams are closed, so the check sees the final size of the
        // target.
        long srcLength = source.length();
        long dstLength = target.length();
        if (srcLength != dstLength) {
            throw new IOException("Failed to copy full contents from '" + source + "' to '" + target + "' Expected length: " + srcLength + " Actual: " + dstLength);
        }
        // Only reached when the lengths match, so this method either returns true or throws.
        return true;
    }


    /**
     * 先重命名，再删除
     *
     * @param filePath 文件全路径
     * @return 结果
     */
    public static boolean deleteFile(File filePath) {
        if (filePath != null && filePath.exists()) {
            // The current time in milliseconds is appended to the full path to form the temporary
            // name; the result of renameTo is not checked, so the returned value comes only from
            // deleting the renamed path.
            File deleteTmpFile = new File(filePath.getAbsolutePath() + System.currentTimeMillis());
            filePath.renameTo(deleteTmpFile);
            return deleteTmpFile.delete();
        } else {
            return false;
        }
    }


    /**
     * 移动文件。尝试使用rename移动，失败则使用流读取写入的方式
     *
     * @param srcFile  来源文件
     * @param destFile 目标路径
     */
    public static boolean moveFile(File srcFile, File destFile) {
        boolean rename = false;
        if (srcFile == null || destFile == null) {
            return false;
        }
        // If the source is missing or either side is a directory, nothing is moved and false is
        // returned.
        if (srcFile.exists() && !srcFile.isDirectory() && !destFile.isDirectory()) {
            rename = srcFile.renameTo(destFile);
            if (!rename) {
                try {
                    rename = copyFile(srcFile, destFile);
                    // The source is deleted only after copyFile returned without throwing, and the
                    // result of that delete is ignored; on IOException the source stays and false
                    // is returned.
                    srcFile.delete();
                } catch (IOException e) {
                    if (ChaosLog.isEnabled()) {
                        ChaosLog.error("copyToFile failed ", e);
                    }
                }
            }
        }
        return rename;
    }
}
