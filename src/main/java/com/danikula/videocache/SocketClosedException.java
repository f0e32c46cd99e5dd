package com.danikula.videocache;

/** The source's socket was closed under a read. */
public class SocketClosedException extends ProxyCacheException {
    public SocketClosedException(String message, Throwable cause) {
        super(message, cause);
    }
}
