package webview.fragment;

/**
 * The EGL context that the camera preview shares with its encoder; handed on when sharing it
 * failed.
 */
public class SharedEglContext {
}
