/*
 * Hands out one upload engine per host configuration: getInstance keys a static cache by the
 * host's JSON form and, under the class lock, reuses a live instance or builds a new one.
 * Construction sets the zone before building the config because buildConfig receives getZone(),
 * then wraps that config in an UploadManager.
 */
package com.renvozo.mtuploader;

import com.renvozo.mtuploader.bean.MtTokenItem;
import com.renvozo.mtuploader.bean.MtUploadBean;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import storage.UploadConfiguration;
import storage.UploadManager;
import upload3.UploadLog;

public class HostUploader extends BaseUploader{

    /**
     * Values are weak references, so an instance no caller holds can be collected; get then yields
     * null and the entry is replaced on the next miss.
     */
    private static final Map<String, WeakReference<HostUploader>> hostCache
        = new HashMap<>();

    public HostUploader(MtUploadBean bean, MtTokenItem host) {
        UploadZone zone = new UploadZone("meitu");
        setZone(zone);
        UploadConfiguration config = UploadConfigManager.buildConfig(bean, host, getZone());
        uploader = new UploadManager(config);
        this.config = config;

    }

    /**
     * 获取一个上传实例,根据传递过来的域名配置做缓存
     */
    public static HostUploader getInstance(
        MtUploadBean bean,
        MtTokenItem host) {
        // Instances are cached by toJson, so hosts with the same url, timeouts, chunk size and
        // backup share one.
        UploadLog.logDebug("MtUploadManager", "host:" + host.getUrl());
        synchronized (HostUploader.class) {
            String hostThumb = UploadConfigManager.toJson(host);
            WeakReference<HostUploader> reference = hostCache.get(hostThumb);
            HostUploader uploader = reference == null ? null : reference.get();
            if (uploader == null) {
                uploader = new HostUploader(bean, host);
                hostCache.put(hostThumb, new WeakReference<>(uploader));
            } else {
                // The shared config is kept; building one for this bean fills its statistics.
                UploadConfigManager.buildConfig(bean, host, uploader.getZone());
            }
            return uploader;
        }
    }
}
