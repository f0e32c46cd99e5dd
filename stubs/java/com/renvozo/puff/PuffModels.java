// Stand-in for the upload SDK's model types (outside SDK, no registry serves it): the result and
// error of an upload, the token and host an upload goes to, and the callback an uploader reports to.
package com.renvozo.puff;

import org.json.JSONObject;

import device.puff.PuffStatistics;

public class PuffModels {

    /** A task made from a bean; execute starts the upload and reports to the callback. */
    public interface UploadCall {
        void execute(UploadCallback callback);

        void cancel();

        boolean isCancelled();
    }

    public interface UploadCallback {
        void onStart(PuffBean puffBean);

        void onProgress(String key, long uploadedBytes, double percent);

        void onComplete(UploadResult result, PuffStatistics statistics);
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

        public HostConfig(String key, String url, String backupUrl) {
            this.key = key;
            this.url = url;
            this.backupUrl = backupUrl;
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
