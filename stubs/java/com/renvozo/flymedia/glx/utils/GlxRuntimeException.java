/*
 * Stand-in for the maker's GL framework (not served by any registry): the error its backends throw.
 */
package com.renvozo.flymedia.glx.utils;

public class GlxRuntimeException extends RuntimeException {
    public GlxRuntimeException(String message) {
        super(message);
    }

    public GlxRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
