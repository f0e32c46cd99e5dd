package com.renvozo.pay.network;

/**
 * A payment request callback that ignores the steps its subclass doesn't override.
 */
public abstract class SimpleHttpResultCallback<V> implements HttpResultCallback<V> {
    @Override
    public void onStart() {
    }

    @Override
    public void onNext(V data) {
    }

    @Override
    public void onApiError(ApiException e) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onCompleted() {
    }
}
