/*
 * Stand-in for the exception of the AndroidVideoCache library (com.danikula:videocache), which no
 * reachable registry serves: the error the video cache's sources and proxy raise.
 */
package com.danikula.videocache;

public class ProxyCacheException extends Exception {
    public ProxyCacheException(String message) {
        super(message);
    }

    public ProxyCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
