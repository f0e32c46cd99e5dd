/*
 * Stand-in for the exception of the AndroidVideoCache library (com.danikula:videocache), which no
 * reachable registry serves: the error the video cache's sources and proxy raise. Unchecked, as its
 * callers (the HTTP source, the slices, the dispatcher) throw it from methods that declare none.
 */
package com.danikula.videocache;

public class ProxyCacheException extends RuntimeException {
    public ProxyCacheException(String message) {
        super(message);
    }

    public ProxyCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
