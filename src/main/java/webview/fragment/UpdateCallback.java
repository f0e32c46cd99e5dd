package webview.fragment;

/**
 * Told when the user confirms the update dialog.
 */
public interface UpdateCallback {
    void onConfirm();
}
