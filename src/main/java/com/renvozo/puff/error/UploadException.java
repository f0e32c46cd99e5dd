package com.renvozo.puff.error;

/**
 * An upload could not be run, for example because no uploader was set for it.
 */
public class UploadException extends Exception {
    public UploadException(String message) {
        super(message);
    }
}
