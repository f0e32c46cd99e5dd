package com.renvozo.pay.network.retrofit2;

import okhttp3.Request;

/**
 * An invocation of a Retrofit method that sends a request to a webserver and returns a response.
 * Use {@linkplain #clone} to make multiple calls with the same parameters.
 *
 * <p>Calls may be executed synchronously with {@link #execute}, or asynchronously with
 * {@link #enqueue}. The call can be canceled with {@link #cancel}.
 */
public interface Call<T> extends Cloneable {
    /**
     * Synchronously send the request and return its response.
     */
    Response<T> execute();

    /**
     * Asynchronously send the request and notify {@code callback} of its response.
     */
    void enqueue(Callback<T> callback);

    /** Returns true if this call has been either {@linkplain #execute() executed} or
     * {@linkplain #enqueue(Callback) enqueued}. */
    boolean isExecuted();

    /**
     * Cancels the request, if possible.
     */
    void cancel();

    /** Returns true if {@link #cancel()} has been called. */
    boolean isCanceled();

    /**
     * Create a new, identical call to this one.
     */
    Call<T> clone();

    /** Returns the original request that initiated this call. */
    Request request();
}
