package com.renvozo.meitupic.meltenor.data;

import androidx.annotation.Nullable;

/**
 * A value being loaded, as a LiveData hands it on: its status, the data once there, a message on
 * failure, and the loader's flag (extra: for example fresh from the network, or more to come).
 * A page of a list also tells whether more pages follow, whether it is the first page, whether it
 * came from the cache at start, and its page type.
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
    private boolean hasMore;
    private boolean firstPage;
    private boolean fromBoot;
    private int pageType;

    public Resource(Status status, @Nullable T data, @Nullable String message, boolean extra) {
        this.status = status;
        this.data = data;
        this.message = message;
        this.extra = extra;
    }

    public static <T> Resource<T> success(@Nullable T data, boolean extra) {
        return new Resource<>(Status.SUCCESS, data, null, extra);
    }

    /** One page of a list; extra is hasMore. */
    public static <T> Resource<T> success(@Nullable T data, boolean hasMore, boolean firstPage, boolean fromBoot) {
        return successPaged(data, hasMore, firstPage, fromBoot, 0);
    }

    public static <T> Resource<T> successPaged(@Nullable T data, boolean hasMore, boolean firstPage, boolean fromBoot, int pageType) {
        Resource<T> page = new Resource<>(Status.SUCCESS, data, null, hasMore);
        page.hasMore = hasMore;
        page.firstPage = firstPage;
        page.fromBoot = fromBoot;
        page.pageType = pageType;
        return page;
    }

    /** A first page with nothing on it and nothing more to come. */
    public static <T> Resource<T> empty() {
        return successPaged(null, false, true, false, 0);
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

    public boolean isNoMore() {
        return !hasMore;
    }

    public boolean isLastPage() {
        return !hasMore;
    }

    public boolean isEndReached() {
        return !hasMore;
    }

    public boolean isFirstPage() {
        return firstPage;
    }

    /** A first page carries the list's header row. */
    public boolean hasHeader() {
        return firstPage;
    }

    public boolean isFromBoot() {
        return fromBoot;
    }

    public int getPageType() {
        return pageType;
    }
}
