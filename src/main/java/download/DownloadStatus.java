/*
 * Mutable holder of a download's URL, percentage and state code. AppDownloader reuses one instance
 * per download, changing it and posting it again.
 */
package download;

/**
 * 下载状态
 */
public class DownloadStatus {

    /**
     * FAIL is -1, apart from the positive codes. A status built from the URL alone starts with
     * status 0, which matches none of these codes.
     */
    public static final int FAIL = -1;
    public static final int ENQUEUE = 1;
    public static final int SUCCESS = 2;
    public static final int CANCEL = 3;
    public static final int STATUS_DOWNLOADING = 4;

    //进度
    private int progress;
    //下载状态
    private int status;

    private String url;

    public DownloadStatus(String url) {
        this.url = url;
    }

    public int getProgress() {
        return progress;
    }

    public int getStatus() {
        return status;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "DownloadStatus{" +
                "url='" + url + '\'' +
                ", progress=" + progress +
                ", status=" + status +
                '}';
    }

    public DownloadStatus(String url, int progress, int status) {
        this.url = url;
        this.progress = progress;
        this.status = status;
    }
}
