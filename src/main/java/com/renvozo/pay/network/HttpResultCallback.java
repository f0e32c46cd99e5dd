package com.renvozo.pay.network;

/**
 * Told the steps of a payment request: start, the answer, a server error or another error, and
 * the end.
 */
public interface HttpResultCallback<V> {
    void onStart();

    void onNext(V data);

    void onApiError(ApiException e);

    void onError(Throwable e);

    void onCompleted();
}
