package com.renvozo.puff.error;

/**
 * No upload token could be had for a file.
 */
public class TokenException extends Exception {
    public TokenException() {
        super();
    }

    public TokenException(String message) {
        super(message);
    }
}
