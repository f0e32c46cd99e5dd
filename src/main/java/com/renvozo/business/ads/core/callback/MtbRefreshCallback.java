/*
 * Reports whether a refresh succeeded or failed, with no detail either way.
 */
package com.renvozo.business.ads.core.callback;

public interface MtbRefreshCallback {
    void refreshSuccess();

    void refreshFail();
}
