package callback;

public interface DownloadClickCallback {
}
