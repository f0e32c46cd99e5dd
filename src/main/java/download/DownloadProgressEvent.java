/*
 * Immutable pair of URL and percentage; -1 signals failure.
 */
package download;

public class DownloadProgressEvent {

    public final String url;

    public final int progress;

    public DownloadProgressEvent(String url, int progress) {
        this.progress = progress;
        this.url = url;
    }
}
