package com.renvozo.mtuploader.bean;

import org.json.JSONObject;

/**
 * One upload target that the token server hands out: the key the file is stored under, the
 * upload token, the upload host and its backup, and the timeouts (ms) and chunk size that go with
 * them. A timeout below 0 or a chunk size of 0 or less means: take the global one.
 */
public class MtTokenItem {
    private String key;
    private String token;
    private String url;
    private String backupUrl;
    private int connectTimeout = -1;
    private int socketTimeout = -1;
    private int chunkSize;

    /**
     * From one target of the upload policy: key, token, url and backup_url, timeouts in seconds,
     * chunk_size in bytes.
     */
    public static MtTokenItem fromJson(JSONObject json) {
        MtTokenItem item = new MtTokenItem();
        item.key = json.optString("key", null);
        item.token = json.optString("token", null);
        item.url = json.optString("url", null);
        item.backupUrl = json.optString("backup_url", null);
        if (json.has("connect_timeout")) {
            item.connectTimeout = json.optInt("connect_timeout") * 1000;
        }
        if (json.has("socket_timeout")) {
            item.socketTimeout = json.optInt("socket_timeout") * 1000;
        }
        item.chunkSize = json.optInt("chunk_size", 0);
        return item;
    }

    public String getKey() {
        return key;
    }

    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }

    public String getBackupUrl() {
        return backupUrl;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public int getChunkSize() {
        return chunkSize;
    }
}
