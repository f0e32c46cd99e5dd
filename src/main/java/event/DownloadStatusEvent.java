package event;

/**
 * Posted when a material of a sub-category finishes downloading; success is true once every
 * material of the sub-category is downloaded.
 */
public class DownloadStatusEvent {
    private final long subCategoryId;
    private final boolean success;

    public DownloadStatusEvent(long subCategoryId, boolean success) {
        this.subCategoryId = subCategoryId;
        this.success = success;
    }

    public long getSubCategoryId() {
        return subCategoryId;
    }

    public boolean isSuccess() {
        return success;
    }
}
