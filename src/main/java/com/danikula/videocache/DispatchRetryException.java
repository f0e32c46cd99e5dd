package com.danikula.videocache;

/** A source error after which the download opens another connection (possibly to a renewed address). */
public class DispatchRetryException extends ProxyCacheException {
    public DispatchRetryException(String message) {
        super(message);
    }

    public DispatchRetryException(String message, Throwable cause) {
        super(message, cause);
    }
}
