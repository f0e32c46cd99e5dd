// Stand-in for the upload SDK's model types (outside SDK, no registry serves it): the result and
// error of an upload, the token and host an upload goes to, and the callback an uploader reports to.
package com.renvozo.puff;

import org.json.JSONObject;

import app.cache.Cache;
import app.cache.KeyGenerator;

import device.puff.PuffStatistics;

public class PuffModels {

    /** A task made from a bean; execute starts the upload and reports to the callback. */
    public interface UploadCall {
        void execute(UploadCallback callback);

        void cancel();

        boolean isCancelled();
    }

    /** Told how far an upload has come. */
    public interface UploadProgressListener {
        void onProgress(String key, long uploadedBytes, double percent);
    }

    public interface UploadCallback extends UploadProgressListener {
        default void onStart(PuffBean puffBean) {
        }

        void onComplete(UploadResult result, PuffStatistics statistics);

        /** Each attempt's result, failed ones that are retried included. */
        default void onResult(UploadResult result) {
        }

        default void onCancel() {
        }
    }

    /** An error at one step of an upload: "token", "upload" or a command step. */
    public static class PuffError {
        public String step;
        public String message;
        public int code;
        public boolean retryable = true;

        public PuffError() {
        }

        public PuffError(String step, String message, int code) {
            this.step = step;
            this.message = message;
            this.code = code;
        }

        @Override
        public String toString() {
            return step + " " + code + ": " + message;
        }
    }

    /** A server's answer: status code and body on success, else the error. */
    public static class UploadResult {
        public int statusCode;
        public JSONObject response;
        public PuffError error;

        public UploadResult(PuffError error) {
            this.error = error;
            this.statusCode = error != null ? error.code : 0;
        }

        public UploadResult(int statusCode, JSONObject response) {
            this.statusCode = statusCode;
            this.response = response;
        }

        public boolean isSuccess() {
            return error == null && response != null;
        }
    }

    /** Where files of one kind are uploaded: main and backup host. */
    public static class HostConfig {
        public final String key;
        public String url;
        public String backupUrl;
        public String provider;
        private long chunkSize;
        private long fileSizeLimit;
        private long blockSize;
        private int threadNum;
        private long connectTimeoutMillis;
        private long socketTimeoutMillis;
        private Cache cache;
        private KeyGenerator keyGenerator;

        /** key: the provider's name, as the upload policy's "order" lists it. */
        public HostConfig(String key, String url, String backupUrl) {
            this.key = key;
            this.provider = key;
            this.url = url;
            this.backupUrl = backupUrl;
        }

        /** Files above fileSizeLimit go up in chunks of chunkSize, blockSize at a time. */
        public void setChunkConfig(long chunkSize, long fileSizeLimit, int blockSize) {
            this.chunkSize = chunkSize;
            this.fileSizeLimit = fileSizeLimit;
            this.blockSize = blockSize;
        }

        public long getChunkSize() {
            return chunkSize;
        }

        public long getFileSizeLimit() {
            return fileSizeLimit;
        }

        /** The size of one block of a chunked upload; a resumed upload sets it from its records. */
        public long getBlockSize() {
            return blockSize;
        }

        public void setBlockSize(long blockSize) {
            this.blockSize = blockSize;
        }

        public int getThreadNum() {
            return threadNum;
        }

        public boolean isHttps() {
            return url != null && url.startsWith("https");
        }

        public void setThreadNum(int threadNum) {
            this.threadNum = threadNum;
        }

        public void setTimeouts(long connectTimeoutMillis, long socketTimeoutMillis) {
            this.connectTimeoutMillis = connectTimeoutMillis;
            this.socketTimeoutMillis = socketTimeoutMillis;
        }

        public long getConnectTimeout() {
            return connectTimeoutMillis;
        }

        public long getResponseTimeout() {
            return socketTimeoutMillis;
        }

        /** Where the blocks of resumable uploads to this host are kept. */
        public Cache getCache() {
            return cache;
        }

        public void setCache(Cache cache) {
            this.cache = cache;
        }

        public KeyGenerator getKeyGenerator() {
            return keyGenerator;
        }

        public void setKeyGenerator(KeyGenerator keyGenerator) {
            this.keyGenerator = keyGenerator;
        }
    }

    /** An upload token from the policy server and the file key it was given for. */
    public static class TokenInfo {
        public String token;
        public String key;
        public String tokenKey;
        public String fileKey;
        public String server;
        public long expireTime;
        public HostConfig hostConfig;

        public boolean isExpired() {
            return expireTime > 0 && System.currentTimeMillis() >= expireTime;
        }
    }
}
