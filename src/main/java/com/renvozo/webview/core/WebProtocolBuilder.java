package com.renvozo.webview.core;

/**
 * The app's own web protocols, registered once with MTWebViewManager.
 */
public interface WebProtocolBuilder {
}
