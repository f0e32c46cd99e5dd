package resource;

import androidx.annotation.Nullable;

/**
 * One page of a list as a LiveData value: its status, data, server message and paging flags.
 */
public class Resource<T> {

    public enum Status {
        SUCCESS, ERROR, NONET, LOADING, EMPTY
    }

    private final Status status;
    @Nullable
    private final T data;
    @Nullable
    private final String message;
    private final boolean hasMore;
    private final boolean firstPage;
    private final boolean fromBoot;
    private final int pageType;

    private Resource(Status status, @Nullable T data, @Nullable String message, boolean hasMore,
                     boolean firstPage, boolean fromBoot, int pageType) {
        this.status = status;
        this.data = data;
        this.message = message;
        this.hasMore = hasMore;
        this.firstPage = firstPage;
        this.fromBoot = fromBoot;
        this.pageType = pageType;
    }

    public static <T> Resource<T> success(@Nullable T data, boolean hasMore, boolean firstPage, boolean fromBoot) {
        return successPaged(data, hasMore, firstPage, fromBoot, 0);
    }

    public static <T> Resource<T> successPaged(@Nullable T data, boolean hasMore, boolean firstPage, boolean fromBoot, int pageType) {
        return new Resource<>(Status.SUCCESS, data, null, hasMore, firstPage, fromBoot, pageType);
    }

    public static <T> Resource<T> error(@Nullable String message) {
        return new Resource<>(Status.ERROR, null, message, false, false, false, 0);
    }

    public static <T> Resource<T> failure(@Nullable String message) {
        return error(message);
    }

    public static <T> Resource<T> networkError(@Nullable String message) {
        return new Resource<>(Status.NONET, null, message, false, false, false, 0);
    }

    public static <T> Resource<T> empty() {
        return new Resource<>(Status.EMPTY, null, null, false, true, false, 0);
    }

    public static <T> Resource<T> loading() {
        return new Resource<>(Status.LOADING, null, null, true, false, false, 0);
    }

    public Status getStatus() {
        return status;
    }

    @Nullable
    public T getData() {
        return data;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    public boolean hasMore() {
        return hasMore;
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
