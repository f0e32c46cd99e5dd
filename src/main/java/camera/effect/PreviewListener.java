/*
 * Callback contract for preview start and stop, capture, and size changes carrying two ratio
 * values.
 */
package camera.effect;

public interface PreviewListener {
    void onPreviewStart();

    void onPreviewStop();

    void onCapture();

    void onSizeChanged(double ratio, double aspectRatio);
}
