package disk.cache;

/** Told when an ad image fails to load; callers override the form they use. */
public interface ImageLoadCallback {
    default void onError(Throwable throwable, String url) {
    }

    default void onLoadFailed(Throwable throwable, String url) {
    }
}
