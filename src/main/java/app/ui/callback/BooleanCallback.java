/*
 * Callback for a single boxed Boolean result, which can be null.
 */
package app.ui.callback;

public interface BooleanCallback {
    void onResult(Boolean aBoolean);
}
