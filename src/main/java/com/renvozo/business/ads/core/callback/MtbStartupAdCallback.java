/*
 * Reports whether the startup ad started successfully or failed to start.
 */
package com.renvozo.business.ads.core.callback;

public interface MtbStartupAdCallback {
    void onStartupAdStartSuccess();

    void onStartupAdStartFail();
}
