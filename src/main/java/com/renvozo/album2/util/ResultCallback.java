package com.renvozo.album2.util;

/**
 * ImageSelectChecker passes true when it showed a blocking message and false otherwise.
 */
public interface ResultCallback {
    void onResult(boolean loggedIn);
}
