/*
 * Uploads a whole file in one request to the primary host and, if that fails, may retry once
 * against the backup host. upload starts doUpload with onBackup false. doUpload builds the
 * request, records the chosen host in the statistics' domain list and sends it through the shared
 * UploadClient. After a failed primary attempt, retryOnBackup may wait for the network to come
 * back, asks shouldRetry whether a backup attempt is allowed, and then calls doUpload with
 * onBackup true, which never retries again.
 */
package upload;

import android.text.TextUtils;

import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffModels.HostConfig;
import com.renvozo.puff.PuffModels.TokenInfo;
import com.renvozo.puff.PuffModels.UploadResult;
import com.renvozo.puff.PuffOption;
import com.renvozo.puff.error.PuffErrors;

import ds.UploadClient;
import net.NetworkUtil;
import device.puff.PuffStatistics;
import util2.CrcUtil;
import logging.Logger2;

import java.io.File;
import java.io.IOException;

public class BackupUploader extends BaseUploader {

    private final UploadClient config;
    private final HostConfig hosts;

    public BackupUploader(HostConfig hostConfig, UploadClient config) {
        this.config = config;
        hosts = hostConfig;
    }

    /**
     * Returns the CRC32 as a decimal string, read from the file when one is given and otherwise
     * from bytes; an IOException is logged and yields "0".
     */
    private String computeCrc32(File file, byte[] bytes) {
        long crc32 = 0;

        if (file != null) {
            try {
                crc32 = CrcUtil.fileCrc32(file);
            } catch (IOException e) {
                Logger2.error(e);
            }
        } else {
            crc32 = CrcUtil.crc32(bytes);
        }

        return String.valueOf(crc32);
    }

    /**
     * When a network error happened while offline, blocks on the option's ready handler (a
     * NetworkWaitHandler if none is set) and returns the original response if still offline;
     * otherwise shouldRetry decides whether the single backup attempt runs.
     */
    private UploadResult retryOnBackup(UploadResult response, PuffBean bean, PuffStatistics statistics, TokenInfo tokenStr, UploadClient.CancelableTask task, UploadClient.UploadCallback callback) {
        final PuffOption option = bean.getPuffOption();

        if (response != null && PuffErrors.isNetworkError(response.statusCode) && !NetworkUtil.isNetworkConnected()) {
            PuffOption.ReadyHandler waitHandler = option.readyHandler;
            if (waitHandler == null) {
                waitHandler = new NetworkWaitHandler();
            }

            waitHandler.onReady();
            if (!NetworkUtil.isNetworkConnected()) {
                return response;
            }
        }
        if (!shouldRetry(response, task, hosts)) {
            return response;
        }

        Logger2.debug("Go server backup upload for response [%s]", response);

        return doUpload(bean, statistics, tokenStr, task, callback, true);

    }

    private UploadClient.UploadRequest buildUploadRequest(PuffBean bean, TokenInfo tokenStr, PuffStatistics statistics) {
        final PuffOption option = bean.getPuffOption();
        final File file = new File(bean.getFilePath());
        final UploadClient.UploadRequest uploadRequest = new UploadClient.UploadRequest(file, null, file.length());
        uploadRequest.statistics = statistics;

        uploadRequest.headers.putAll(option.getExtraHeaders());

        // The key goes into the params only when the token carries one.
        if (!TextUtils.isEmpty(tokenStr.key)) {
            uploadRequest.params.put("key", tokenStr.key);
            uploadRequest.fileName = tokenStr.key;
        }

        //fileName
        uploadRequest.fileName = file.getName();

        uploadRequest.params.put("token", tokenStr.token);
        // Extra fields are added after the token, so a field with the same name replaces it; crc32
        // is put afterwards and so always keeps the computed value.
        uploadRequest.params.putAll(option.getExtraFields());

        // Bytes are passed as null because file is never null here, so the CRC is always read from
        // disk.
        uploadRequest.params.put("crc32", computeCrc32(file, null));

        //mimeType
        uploadRequest.mimeType = option.mimeType;
        // Falls back to a generic binary type when the option gives no mime type.
        if (TextUtils.isEmpty(uploadRequest.mimeType)) {
            uploadRequest.mimeType = "application/octet-stream";
        }
        return uploadRequest;
    }

    private UploadResult doUpload(PuffBean bean, PuffStatistics statistics, TokenInfo tokenStr, UploadClient.CancelableTask task, UploadClient.UploadCallback callback, boolean onBackup) {
        final UploadClient.UploadRequest uploadRequest = buildUploadRequest(bean, tokenStr, statistics);

        final String uploadHost = onBackup ? hosts.backupUrl : hosts.url;
        // Each attempted host is appended, so after a retry the list holds the primary and then
        // the backup.
        statistics.domainList.add(uploadHost);
        UploadResult response = config.upload(uploadHost, uploadRequest, task, callback);
        // Only a primary failure can lead to a retry, so one call sends at most two requests.
        if (!response.isSuccess() && !onBackup) {
            response = retryOnBackup(response, bean, statistics, tokenStr, task, callback);
        }
        return response;
    }

    @Override
    public UploadClient getConfig() {
        return config;
    }

    @Override
    public UploadResult upload(HostConfig host, PuffBean bean, PuffStatistics statistics, TokenInfo tokenStr, UploadClient.CancelableTask task, UploadClient.UploadCallback callback) {
        return doUpload(bean, statistics, tokenStr, task, callback, false);
    }
}
