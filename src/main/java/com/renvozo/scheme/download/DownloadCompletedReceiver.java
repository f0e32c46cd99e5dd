/*
 * Listens for the DownloadManager completion broadcast. For downloads registered in
 * DownloadTaskRegistry, it removes their bookkeeping and opens the saved file when
 * FileHelper.isApkUrl accepts its path.
 */
package com.renvozo.scheme.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.file2.FileHelper;
import app.system.android.AppUtils;

/**
 * 三方安装包下载完成后的自动安装监听
 */

public class DownloadCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // Falls back to -1 when the broadcast carries no download id.
            long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (DownloadTaskRegistry.downloadNames != null
                    && DownloadTaskRegistry.downloadNames.containsKey(completedId)) {
                // Both map entries are removed before the file is opened, so a repeated broadcast
                // for the same id fails the containsKey check and does not open the file a second
                // time.
                DownloadTaskRegistry.downloadNames.remove(completedId);
                if (DownloadTaskRegistry.downloadPaths != null) {
                    final String filePath = DownloadTaskRegistry.downloadPaths.get(completedId);
                    DownloadTaskRegistry.downloadPaths.remove(completedId);
                    if (filePath != null && FileHelper.isApkUrl(filePath)) {
                        AppUtils.openFile(filePath);
                    }
                }
            }
        }
    }
}
