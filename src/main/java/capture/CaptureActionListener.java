package capture;

/**
 * Callback the cartoon camera hands to ActivityCamera before a recording starts; the plain
 * listener overrides nothing.
 */
public interface CaptureActionListener {
}
