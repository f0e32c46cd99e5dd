/*
 * Callback that reports a selected or reset mode as a string.
 */
package app.camera;

public interface CameraModeCallback {
    void onModeSelected(String value);

    void onModeReset(String value);
}
