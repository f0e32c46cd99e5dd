package com.renvozo.webview.mtscript;

/**
 * Settings of the web container that the app gives once.
 */
public class WebH5Config {
}
