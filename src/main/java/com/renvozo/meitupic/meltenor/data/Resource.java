package com.renvozo.meitupic.meltenor.data;

import androidx.annotation.Nullable;

/**
 * A value being loaded, as a LiveData hands it on: its status, the data once there, a message on
 * failure, and the loader's flag (extra: for example fresh from the network, or more to come).
 */
public class Resource<T> {

    public enum Status {
        LOADING,
        SUCCESS,
        ERROR,
        NONET
    }

    public final Status status;
    @Nullable
    public final T data;
    @Nullable
    public final String message;
    public final boolean extra;

    public Resource(Status status, @Nullable T data, @Nullable String message, boolean extra) {
        this.status = status;
        this.data = data;
        this.message = message;
        this.extra = extra;
    }

    public static <T> Resource<T> success(@Nullable T data, boolean extra) {
        return new Resource<>(Status.SUCCESS, data, null, extra);
    }

    public static <T> Resource<T> loading() {
        return new Resource<>(Status.LOADING, null, null, false);
    }

    public static <T> Resource<T> error(String message) {
        return new Resource<>(Status.ERROR, null, message, false);
    }

    /** A failure that the server reported; the same status as error. */
    public static <T> Resource<T> failure(String message) {
        return error(message);
    }

    public static <T> Resource<T> networkError(String message) {
        return new Resource<>(Status.NONET, null, message, false);
    }
}
