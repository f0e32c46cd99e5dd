/*
 * Receives a single finish signal that carries no arguments.
 */
package com.renvozo.business.ads.core.callback;

public interface MtbSkipFinishCallback {
    void onFinish();
}
