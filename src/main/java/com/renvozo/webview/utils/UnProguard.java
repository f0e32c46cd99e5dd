package com.renvozo.webview.utils;

/**
 * Marks a model class whose public fields are filled from JSON by name, so they keep their names.
 */
public interface UnProguard {
}
