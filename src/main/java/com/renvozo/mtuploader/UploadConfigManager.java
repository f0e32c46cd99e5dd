/*
 * Translates a host entry into upload settings: toJson serializes the fields HostUploader caches
 * on, and buildConfig merges the host with the service's GlobalConfig into an UploadConfiguration
 * tied to the given zone and the shared recorder. Besides returning the config, buildConfig writes
 * chunk size, domain and mode into the bean's statistics, so its result and its side effect are
 * used separately.
 */
package com.renvozo.mtuploader;

import android.os.Process;
import android.text.TextUtils;

import com.renvozo.mtuploader.bean.MtTokenItem;
import com.renvozo.mtuploader.bean.MtUploadBean;
import com.qiniu.android.dns.NetworkInfo;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.IResolver;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import storage.UploadConfiguration;
import upload3.UploadLog;
import zone.ServiceAddress;
import zone.ServiceZone;

public class UploadConfigManager {

    public static String toJson(MtTokenItem host) {
        // The result is HostUploader's cache key, so the url, the two timeouts, the chunk size and
        // the backup url tell hosts apart. Returns null if building the JSON fails.
        JSONObject config = new JSONObject();
        try {
            config.put("url", host.getUrl());
            config.put("connectTimeout",host.getConnectTimeout());
            config.put("socketTimeout", host.getSocketTimeout());
            config.put("chunkSize", host.getChunkSize());
            config.put("backupUrl", host.getBackupUrl());
            return config.toString();
        } catch (JSONException e) {
            UploadLog.logDebug("MtUploadConfigManager", "JsonException:" + e.getMessage());
        }
        return null;
    }

    public static UploadConfiguration buildConfig(MtUploadBean bean, MtTokenItem host, UploadZone zone) {
        // The primary address gets this fixed one-entry IP list; a backup, when present, gets an
        // empty list.
        String[] ips = {"203.0.113.1"};
        ServiceAddress primary = new ServiceAddress(host.getUrl(), ips);
        String backupUrl = host.getBackupUrl();
        ServiceAddress backup = null;
        // Without a backup url the ServiceZone is built with a null backup.
        if (!TextUtils.isEmpty(backupUrl)) {
            backup = new ServiceAddress(backupUrl,new String[]{});
        }
        ServiceZone pair = new ServiceZone(primary, backup);

        GlobalConfig globalConfig = MtUploadService.getGlobalConfig();

        //全局
        int threshold = globalConfig.getChunkedPutThreshold();
        // Example: a host chunk size of 0 takes the global size, while 524288 is used as is;
        // timeouts fall back only when negative, so a host timeout of 0 is kept.
        int chunkSize = host.getChunkSize() <= 0 ? globalConfig.getChunkSize() : host.getChunkSize();
        int connectTimeout =
                host.getConnectTimeout() < 0 ? globalConfig.getUploadCloudConnectTimeout()
                        : host.getConnectTimeout();
        int socketTimeout =
                host.getSocketTimeout() < 0 ? globalConfig.getUploadCloudResponseTimeout()
                        : host.getSocketTimeout();

        UploadLog.logDebug(
                "MtUploadConfigManager",
                "myPid:" + Process.myPid() +
                        " chunkedPutThreshold:" + threshold +
                        " chunkSize:" + chunkSize);

        UploadLog.logDebug("MtUploadConfigManager", "uploadCloudConnectTimeout:" + connectTimeout);
        UploadLog.logDebug("MtUploadConfigManager", "uploadCloudResponseTimeout:" + socketTimeout);
        // These statistics are written into the bean passed here. HostUploader calls this again
        // for each later bean that reuses the config.
        bean.getStatisticUploadBean().setChunkSize(chunkSize);
        bean.getStatisticUploadBean().setDomain(host.getUrl());

        // Mode 1 only when the file is larger than the global threshold; File.length gives 0 for a
        // missing file, so a missing file gets mode 0.
        int chunked = new File(bean.getFile()).length() <= threshold ? 0 : 1;
        bean.getStatisticUploadBean().setMode(chunked);

        // With fast DNS off, dns stays null and the builder gets null.
        boolean useFastDns = globalConfig.isFastdnsEnabled();
        DnsManager dns = null;
        if (useFastDns) {
            HostResolver resolver = new HostResolver();
            dns = new DnsManager(NetworkInfo.normal, new IResolver[]{resolver});
        }
        // retryMax(0) turns off the library's own retries for this config.
        return new UploadConfiguration.Builder()
            .putThreshold(threshold)
            .chunkSize(chunkSize)
            .recorder(UploadUtils.getRecorder(), zone)
            .zone(pair).retryMax(0)
            .dns(dns)
            .connectTimeout(connectTimeout)
            .responseTimeout(socketTimeout)
            .build();
    }
}
