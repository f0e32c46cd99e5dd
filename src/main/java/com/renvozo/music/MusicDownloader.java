/*
 * Starts a zip download for one music item and turns the download status stream into calls on a
 * DownloadCallback. download first checks the network and reports onDownloadError(true) when it is
 * down. Otherwise it hands the item's zip URL and download path to AppDownloader and observes the
 * returned live data on the given owner, so updates stop when that owner's lifecycle ends. The
 * owner also shows and hides a loading view when showLoading was set.
 */
package com.renvozo.music;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.renvozo.library.application.BaseApplication;

import download.AppDownloader;
import download.DownloadLiveData;
import download.DownloadStatus;

import utils.NetworkUtils;

/**
 * 音乐下载器
 *
 */
public class MusicDownloader {
    private MusicItemEntity item;
    private boolean showLoading;
    private DownloadCallback listener;

    public MusicDownloader(MusicItemEntity item, boolean showLoading, DownloadCallback listener) {
        this.item = item;
        this.showLoading = showLoading;
        this.listener = listener;
    }

    public void download(@NonNull DownloadOwner lifecycleOwner) {
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            if (listener != null) {
                listener.onDownloadError(true);
            }
            return;
        }
        String zipUrl = item.getZip_url();
        // An empty zip URL ends the call with no callback and no loading view.
        if (TextUtils.isEmpty(zipUrl)) {
            return;
        }
        if (showLoading) {
            lifecycleOwner.showLoading();
        }
        DownloadLiveData liveData = AppDownloader.getInstance()
                .download(zipUrl, item.getDownloadPath());
        // The observer removes itself on a terminal status, so a later emission cannot fire a
        // second success or error.
        liveData.observe(lifecycleOwner, new Observer<DownloadStatus>() {
            @Override
            public void onChanged(@Nullable DownloadStatus downloadStatus) {
                if (downloadStatus == null) {
                    return;
                }

                // Status 2 reports success, -1 or 3 report onDownloadError(false), 4 forwards the
                // progress value and 1 reports the start; any other status is ignored.
                if (downloadStatus.getStatus() == 2) {
                    if (listener != null) {
                        listener.onDownloadSuccess(item);
                    }
                    liveData.removeObserver(this);
                } else if (downloadStatus.getStatus() == -1
                        || downloadStatus.getStatus() == 3) {
                    if (showLoading) {
                        lifecycleOwner.hideLoading();
                    }
                    if (listener != null) {
                        listener.onDownloadError(false);
                    }
                    liveData.removeObserver(this);
                } else if (downloadStatus.getStatus() == 4) {
                    if (listener != null) {
                        listener.onDownloadProgress(item, downloadStatus.getProgress());
                    }
                } else if (downloadStatus.getStatus() == 1) {
                    if (listener != null) {
                        listener.onDownloadStart();
                    }
                }
            }
        });
    }

    public interface DownloadCallback {
        void onDownloadStart();

        void onDownloadProgress(MusicItemEntity itemEntity, int progress);

        /**
         * networkError is true only for the no-network check made before the download starts;
         * failures reported by the downloader pass false.
         */
        void onDownloadError(boolean networkError);

        void onDownloadSuccess(MusicItemEntity itemEntity);
    }

    public interface DownloadOwner extends LifecycleOwner {
        void showLoading();

        void hideLoading();
    }
}
