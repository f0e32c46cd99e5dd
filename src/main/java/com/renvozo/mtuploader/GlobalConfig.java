/*
 * Immutable upload settings: a Builder starts from defaults, each setter overwrites one value and
 * returns the builder for chaining, and build() copies the values into final fields. Being
 * Serializable, an instance can travel in an Intent extra or a Bundle, which is how
 * MtUploadService receives it.
 */
package com.renvozo.mtuploader;

import android.content.pm.ApplicationInfo;

import com.renvozo.library.application.BaseApplication;

import java.io.Serializable;

/**
 * Upload settings shared by every upload of the process: timeouts, chunking, retries and
 * concurrency. Built once with {@link Builder} and handed to {@link MtUploader#setGlobalConfig}.
 */
public class GlobalConfig implements Serializable {

    private final long connectTimeout;
    private final long readTimeout;
    private final long writeTimeout;
    private final int chunkSize;
    private final int chunkedPutThreshold;
    private final int retryCount;
    private final int maxConcurrency;
    private final boolean fastdnsEnabled;

    private GlobalConfig(Builder builder) {
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        writeTimeout = builder.writeTimeout;
        chunkSize = builder.chunkSize;
        chunkedPutThreshold = builder.chunkThreshold;
        retryCount = builder.retryCount;
        maxConcurrency = builder.maxConcurrency;
        fastdnsEnabled = builder.fastdnsEnabled;
    }

    /** True when the running app is a debuggable build. */
    public static boolean isDebug() {
        android.app.Application app = BaseApplication.getApplication();
        // FLAG_DEBUGGABLE is one bit of the flags, so it is masked out; with no application yet
        // the answer is false.
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public int getChunkedPutThreshold() {
        return chunkedPutThreshold;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getUploadCloudConnectTimeout() {
        // Narrowed to int: a value beyond Integer.MAX_VALUE wraps instead of saturating.
        return (int) connectTimeout;
    }

    public int getUploadCloudResponseTimeout() {
        return (int) readTimeout;
    }

    public long getWriteTimeout() {
        return writeTimeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getMaxConcurrency() {
        return maxConcurrency;
    }

    public boolean isFastdnsEnabled() {
        return fastdnsEnabled;
    }

    public static class Builder {
        private long connectTimeout = 5000;
        private long readTimeout = 8000;
        private long writeTimeout = 8000;
        /**
         * 512 * 1024 is 524288 and 4 * 1024 * 1024 is 4194304.
         */
        private int chunkSize = 512 * 1024;
        private int chunkThreshold = 4 * 1024 * 1024;
        /**
         * One retry and one concurrent upload unless set; MtUploadService starts its pool at one
         * thread too.
         */
        private int retryCount = 1;
        private int maxConcurrency = 1;
        private boolean fastdnsEnabled = false;

        public Builder setConnectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setReadTimeout(long readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder setWriteTimeout(long writeTimeout) {
            this.writeTimeout = writeTimeout;
            return this;
        }

        public Builder setChunkSize(int chunkSize) {
            this.chunkSize = chunkSize;
            return this;
        }

        public Builder setChunkThreshold(int chunkThreshold) {
            this.chunkThreshold = chunkThreshold;
            return this;
        }

        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder setMaxConcurrency(int maxConcurrency) {
            this.maxConcurrency = maxConcurrency;
            return this;
        }

        /**
         * Each build() takes a snapshot, so later setter calls on the same builder do not change
         * configs already built.
         */
        public GlobalConfig build() {
            return new GlobalConfig(this);
        }
    }
}
