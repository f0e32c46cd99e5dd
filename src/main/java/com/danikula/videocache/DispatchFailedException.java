package com.danikula.videocache;

/** A source error with no address left to try (no network, no dispatcher, too many refusals). */
public class DispatchFailedException extends ProxyCacheException {
    public DispatchFailedException(String message) {
        super(message);
    }

    public DispatchFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
