package listeners;

/** Told when a frame producer can no longer read frames. */
public interface ErrorListener {
    void onError(Exception e);
}
