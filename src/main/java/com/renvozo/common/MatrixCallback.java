/*
 * Callback with a single completion hook, onFinished.
 */
package com.renvozo.common;

public interface MatrixCallback {
    void onFinished();
}
