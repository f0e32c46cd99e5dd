/*
 * Generic result callback: a typed value on success, or a code and an exception.
 */
package com.renvozo.business.ads.core.agent;

public interface ResultCallback<T> {
    void onSuccess(T result);

    void onError(int errCode, Exception e);
}
