/*
 * Entry point for uploads: checks the file and token, then sends the file by size either to a
 * single-request uploader or to a chunk uploader. One UploadClient built from the host config is
 * shared by every uploader it creates. Files up to the host's size limit go to one lazily created
 * BackupUploader. Larger files go to a ChunkUploader cached per generated key, so uploads with the
 * same key reuse the same instance.
 */
package upload;

import android.util.Pair;

import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffModels.HostConfig;
import com.renvozo.puff.PuffModels.TokenInfo;
import com.renvozo.puff.PuffModels.UploadResult;
import com.renvozo.puff.error.FileSizeException;
import com.renvozo.puff.error.PuffErrors;

import app.upload.ChunkUploader;
import ds.PuffConfigImpl;
import ds.UploadClient;
import device.puff.PuffStatistics;
import logging.Logger2;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.ConcurrentHashMap;

public class UploaderDispatcher extends BaseUploader {
    private final HostConfig   host;
    private final UploadClient config;

    //分片上传map，每一个File对应一个Cache
    private ConcurrentHashMap<String, BaseUploader> chunkUploaders;
    private volatile BackupUploader      backupUploader;

    public UploaderDispatcher(HostConfig hostConfig) {
        this.host = hostConfig;
        this.config = new PuffConfigImpl(hostConfig);
        Logger2.debug("init Puff uploader with : %s", hostConfig);
    }

    /**
     * Returns a pair of error result and exception. A null, missing or empty file sets both; a bad
     * token sets only the result; a good file and token give two nulls. File checks come first, so
     * a missing file is reported even when the token is also bad.
     */
    private static Pair<UploadResult, Exception> validateFile(File file, UploadToken token, TokenInfo tokenInfo) {
        String reason = null;
        Exception exception = null;
        if (file == null || !file.exists() || file.length() == 0) {
            if (file == null) {
                reason = "Illegal Argument Exception ! 'file' is null!";
                exception = new IllegalArgumentException(reason);
            } else if (!file.exists()) {
                reason = "File Not Found Exception ! file path is :" + file.getPath();
                exception = new FileNotFoundException(reason);
            } else {
                reason = "File Size Exception ! file length is 0 ! file path is :" + file.getPath();
                exception = new FileSizeException(reason);
            }
        }

        UploadResult response = null;
        if (reason != null) {
            response = PuffErrors.createRequestError(reason);
        } else if (token == null || token == UploadToken.EMPTY) {
            response = PuffErrors.createResponseError("invalid token ! Puff.Token is (" + tokenInfo.token + ")");
        }

        return new Pair<UploadResult, Exception>(response, exception);
    }

    /**
     * Synchronized so two callers with the same key cannot create two uploaders; the map is
     * created on first use.
     */
    private synchronized BaseUploader getChunkUploader(String argName) {
        if (chunkUploaders == null) {
            chunkUploaders = new ConcurrentHashMap<String, BaseUploader>();
        }

        BaseUploader uploader = chunkUploaders.get(argName);

        if (uploader == null) {
            uploader = new ChunkUploader(host, config);
            chunkUploaders.put(argName, uploader);
        }
        return uploader;
    }

    /**
     * Double-checked lazy creation; the volatile field keeps the constructed uploader visible to
     * other threads.
     */
    private BaseUploader getBackupUploader() {
        if (backupUploader == null) {
            synchronized (this) {
                if (backupUploader == null) {
                    backupUploader = new BackupUploader(host, config);
                }
            }
        }
        return backupUploader;
    }

    @Override
    public UploadClient getConfig() {
        return config;
    }

    @Override
    public UploadResult upload(HostConfig hostConfig, PuffBean bean, PuffStatistics statistics, TokenInfo tokenStr, UploadClient.CancelableTask task, UploadClient.UploadCallback listener) {
        final UploadToken token = UploadToken.parse(tokenStr.token);
        final File      file  = new File(bean.getFilePath());
        final Pair<UploadResult, Exception> check = validateFile(file, token, tokenStr);
        final Exception e     = check.second;
        // File errors are thrown to the caller unchecked, including checked types such as
        // FileNotFoundException; token errors are returned as results instead.
        if (e != null) {
            throw rethrow(e);
        }
        if (check.first != null) {
            return check.first;
        }
        // Example: with a limit of 4 MB, a file of exactly 4 MB goes to the backup uploader and
        // one byte more goes to the chunk uploader for its key. Either way the dispatcher's own
        // host is passed on, not hostConfig.
        return (file.length() <= host.getFileSizeLimit() ? getBackupUploader() : getChunkUploader(tokenStr.hostConfig.getKeyGenerator().generateKey(tokenStr.key, new File(bean.getFilePath())))).upload(host, bean, statistics, tokenStr, task, listener);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast is erased, so the original throwable is thrown unchanged; the RuntimeException
        // return type only lets callers write throw rethrow(e).
        throw (T) throwable;
    }

}
