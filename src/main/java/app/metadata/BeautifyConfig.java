/*
 * Holds the settings a beautify run needs: credentials, user identity, business type and cache
 * directory. A Builder collects them, and build() runs the constructor, which also pushes
 * timeouts, retry count, app key and the logging, statistics and upload switches into process-wide
 * static holders. So each build() changes global behaviour at once, even before the config is
 * handed to BeautifyManager.setConfig. User info, app credentials and location can still be
 * changed after building, and those setters touch only this object.
 */
package app.metadata;

import android.content.Context;
import android.text.TextUtils;

import apm.util.ApmLog;
import common.ApiUrls;
import logging.Logger2;
import storage.StorageUtil;

/**
 * 美化相关基本信息配置
 *
 */

public final class BeautifyConfig
{
    private final Context context;
    private String appId;
    private String appSecret;
    private String userId;
    private String token;
    private final int bizType;
    private String cacheDir;
    private boolean debug;
    private String latitude;
    private String longitude;

    public String getAppId()
    {
        return appId;
    }

    public String getAppSecret()
    {
        return appSecret;
    }

    public String getCacheDir()
    {
        return cacheDir;
    }

    public Context getContext()
    {
        return context;
    }

    public int getBizType()
    {
        return bizType;
    }

    public String getToken()
    {
        return token;
    }

    public String getUserId()
    {
        return userId;
    }

    public boolean isDebug()
    {
        return debug;
    }

    /**
     * 设置用户信息
     *
     * @param userId 用户ID
     * @param token 用户凭证
     */
    public void setUserInfo(String userId, String token)
    {
        this.userId = userId;
        this.token = token;
    }

    /** The user's location, as the web pages hand it in. */
    public void setLocation(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * 设置AppId及对应的Secret
     *
     * @param appId appId
     * @param appSecret appId所对应的Secret
     */
    public void setAppCredentials(String appId, String appSecret){
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * Copies the builder fields, resolves the cache directory, then writes the static settings; a
     * config built later overwrites all of these statics for every code path that reads them.
     */
    private BeautifyConfig(Builder builder)
    {
        this.context = builder.context;
        appId = builder.appId;
        appSecret = builder.appSecret;
        bizType = builder.bizType;
        userId = builder.userId;
        token = builder.token;
        debug = builder.debug;

        // A null or empty cacheDir falls back to the external cache dir, or to the internal cache
        // dir when external storage is unavailable.
        if (!TextUtils.isEmpty(builder.cacheDir)) {
            cacheDir = builder.cacheDir;
        } else {
            // Example: with no cacheDir set and a cache root of /data/x/cache, the result is
            // /data/x/cache/cloud_beautify.
            cacheDir = StorageUtil.getCacheDirectory(context) + "/cloud_beautify";
        }
        // 设置静态配置信息
        GlobalState.setAppKey(builder.appKey);
        GlobalState.setConnectTimeout(builder.connectTimeout);
        GlobalState.setReadTimeout(builder.readTimeout);
        // GlobalState ignores a retry count of zero or less and keeps its previous value.
        GlobalState.setRetryCount(builder.retryCount);
        GlobalState.setEnabled(builder.enableFace);
        // One enableLog flag drives three separate loggers.
        Logger2.setEnabled(builder.enableLog);
        ApiUrls.setStatisticsEnabled(builder.enableStatistics);
        ApiUrls.setUploadEnabled(builder.enableUpload);
        ApmLog.setEnabled(builder.enableLog);
        com.renvozo.library.optimus.apm.File.ApmFileConfig.setLogEnabled(builder.enableLog);
        // The file config is only ever enabled here; building with statistics off does not turn it
        // off if an earlier build turned it on.
        if (builder.enableStatistics) {
            com.renvozo.library.optimus.apm.File.ApmFileConfig.enable();
        }
    }

    /**
     * 美化基本配置构造类
     */
    public static class Builder
    {
        private Context context;
        private final String appKey;
        private String userId;
        private String token;
        private final int bizType;
        private String appId = null;
        private String appSecret = null;
        private String cacheDir;
        /**
         * These defaults equal GlobalState's startup values, so an untouched builder restores
         * those values on build.
         */
        private long connectTimeout = 5000;
        private long readTimeout = 8000;
        private int retryCount = 1;
        private boolean enableFace = false;// 是否启用人脸
        private boolean enableLog = false;// 是否打印内部日志
        private boolean enableStatistics = false;// 是否打开外部统计开关
        private boolean enableUpload = false;// 是否打开外部上传开关
        /**
         * Debug defaults to true; only setTestEnvironment(false) turns it off.
         */
        private boolean debug = true;
        private boolean preview;
        private boolean defaultRender;
        private boolean loadRenderResourceSeparately;

        /**
         * 构造功能的基本配置信息
         *
         * @param context 上下文
         * @param bizType 类型
         * @param appKey appKey
         */
        public Builder(Context context, int bizType, String appKey)
        {
            // Keeps the application context rather than the one passed in; a null context throws
            // NullPointerException here.
            this.context = context.getApplicationContext();
            this.bizType = bizType;
            // The appKey is written to GlobalState at build time and is not stored on the config
            // object itself.
            this.appKey = appKey;
        }

        /**
         * 设置缓存文件存储目录
         */
        public Builder setCacheDir(String cacheDir)
        {
            this.cacheDir = cacheDir;
            return this;
        }

        /**
         * 是否显示内部显示日志
         */
        public Builder setEnableLog(boolean enableLog)
        {
            this.enableLog = enableLog;
            return this;
        }

        /**
         * 是否开启外部日志上传功能
         */
        public Builder setEnableUpload(boolean enableUpload)
        {
            this.enableUpload = enableUpload;
            return this;
        }

        /**
         * 是否打开统计功能
         */
        public Builder setEnableStatistics(boolean enableStatistics)
        {
            this.enableStatistics = enableStatistics;
            return this;
        }

        /**
         * 是否开启人脸识别功能
         */
        public Builder setEnableFace(boolean enableFace)
        {
            this.enableFace = enableFace;
            return this;
        }

        /** A test (non-production) environment is a debug one. */
        public Builder setTestEnvironment(boolean testEnvironment)
        {
            this.debug = testEnvironment;
            return this;
        }

        /** The render options the web effects ask for; the local beautify manager reads none of them. */
        public Builder setPreview(boolean preview)
        {
            this.preview = preview;
            return this;
        }

        public Builder setDefaultRender(boolean defaultRender)
        {
            this.defaultRender = defaultRender;
            return this;
        }

        public Builder setLoadRenderResourceSeparately(boolean loadRenderResourceSeparately)
        {
            this.loadRenderResourceSeparately = loadRenderResourceSeparately;
            return this;
        }

        /**
         * 构造配置信息
         */
        public BeautifyConfig build()
        {
            // Each call creates a new config and reapplies every static setting from this builder.
            return new BeautifyConfig(this);
        }
    }
}
