package com.renvozo.mtuploader;

/**
 * Who asks for uploads: the client id that MtUploader puts on each of its beans and messages, so
 * that the upload service answers the right client.
 */
public class UploadParams {

    private final String clientId;

    private UploadParams(Builder builder) {
        clientId = builder.clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public static class Builder {
        private final String clientId;

        public Builder(String clientId) {
            this.clientId = clientId;
        }

        public UploadParams build() {
            return new UploadParams(this);
        }
    }
}
