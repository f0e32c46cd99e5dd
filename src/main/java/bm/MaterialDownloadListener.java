package bm;

/**
 * Marks a material panel that hears the results of the download controller (see
 * MaterialDownloadController.DownloadResultListener).
 */
public interface MaterialDownloadListener {
}
