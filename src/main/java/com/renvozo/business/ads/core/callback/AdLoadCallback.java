/*
 * Reports how an ad load ended: success with no data, or failure with an error code and a message.
 */
package com.renvozo.business.ads.core.callback;

public interface AdLoadCallback {
    void adLoadSuccess();

    void adLoadFail(int errorCode, String message);
}
