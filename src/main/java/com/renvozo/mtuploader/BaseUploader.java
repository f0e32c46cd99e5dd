package com.renvozo.mtuploader;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.renvozo.mtuploader.bean.MtTokenItem;
import com.renvozo.mtuploader.bean.MtUploadBean;

import java.io.File;

import storage.UploadConfiguration;
import storage.UploadManager;
import upload2.StatisticUploadBean;
import upload2.StatisticUploadUtil;

/**
 * An upload cloud's uploader: the SDK uploader built from its configuration, the zone that names
 * its resume records, and the statistics of each upload it runs.
 */
public class BaseUploader implements UploadReporter {

    protected UploadManager uploader;
    protected UploadConfiguration config;
    private UploadZone zone;

    protected void setZone(UploadZone zone) {
        this.zone = zone;
    }

    protected UploadZone getZone() {
        return zone;
    }

    @Override
    public UploadConfiguration getUploadConfig() {
        return config;
    }

    /** Starts the bean's statistics: the token's app (upload key), the file size, the start time. */
    @Override
    public void reportInfo(MtUploadBean bean, String uploadKey, String token) {
        StatisticUploadBean statistics = bean.getStatisticUploadBean();
        statistics.setTokenApp(uploadKey);
        statistics.setFileSize(StatisticUploadUtil.getFileLength(new File(bean.getFile())));
        statistics.setStartTime(System.currentTimeMillis());
    }

    /**
     * Uploads the bean's file to the target under its key and token, and blocks until it ends;
     * fills the end of the bean's statistics from the answer.
     */
    public ResponseInfo upload(MtUploadBean bean, MtTokenItem target, UpProgressHandler progress,
                               UpCancellationSignal cancel) throws InterruptedException {
        reportInfo(bean, bean.getUploadKey(), target.getToken());
        ResponseInfo info = uploader.upload(new File(bean.getFile()), target.getKey(), target.getToken(),
                new UploadOptions(null, null, false, progress, cancel));
        StatisticUploadBean statistics = bean.getStatisticUploadBean();
        statistics.setEndTime(System.currentTimeMillis());
        statistics.setResult(info.isOK() ? 1 : 0);
        if (!info.isOK()) {
            statistics.setErrorCode(String.valueOf(info.statusCode));
        }
        return info;
    }
}
