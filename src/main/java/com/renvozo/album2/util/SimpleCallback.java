package com.renvozo.album2.util;

/**
 * Single callback method that takes no arguments.
 */
public interface SimpleCallback {
    void onDone();
}
