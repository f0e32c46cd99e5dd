/*
 * Receives a return event with one flag that tells whether the ad was clicked.
 */
package com.renvozo.business.ads.core.callback;

public interface MtbReturnCallback {
    void onReturn(boolean adClick);
}
