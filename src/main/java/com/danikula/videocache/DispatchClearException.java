package com.danikula.videocache;

/** The dispatched source failed in a way that makes its cached bytes unusable: the cache is cleared. */
public class DispatchClearException extends ProxyCacheException {
    public DispatchClearException(String message) {
        super(message);
    }
}
