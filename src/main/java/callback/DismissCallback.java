package callback;

/**
 * Told once when a dialog has gone, whichever way it was closed.
 */
public interface DismissCallback {
    void onDismiss();
}
