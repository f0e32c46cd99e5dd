/*
 * Carries a download's url, path, file name, progress and notification id, and converts them to
 * and from a Bundle so they can travel in a Message between components. readFromBundle and
 * toBundle use the same keys, so a round trip restores every field. Absent keys read back as null
 * strings and 0 ints.
 */
package app.download;

import android.os.Bundle;

public class DownloadInfo {
    public DownloadInfo() {
    }

    private String url = null;
    private String path = null;
    private String fileName = null;
    private int progress = 0;
    private int notificationId =0;

    public void readFromBundle(Bundle bundle) {
        url = bundle.getString("url");
        path = bundle.getString("path");
        // The key is the lowercase "filename", not the field name, and both methods must keep it
        // identical.
        fileName = bundle.getString("filename");
        progress = bundle.getInt("progress");
        notificationId = bundle.getInt("notificationId");
    }


    public Bundle toBundle() {
        Bundle result = new Bundle();
        result.putString("url", url);
        result.putString("path", path);
        result.putString("filename", fileName);
        result.putInt("progress", progress);
        result.putInt("notificationId", notificationId);

        return result;
    }

    public DownloadInfo(String url, String path, String fileName, int progress, int notificationId) {

        this.url = url;
        this.path = path;
        this.fileName = fileName;
        this.progress = progress;
        this.notificationId = notificationId;
    }
}
