package com.renvozo.library.renderarch.gles.exception;

/**
 * An EGL call failed; carries the EGL error code (eglGetError) beside the message.
 */
public class MTEglCheckRuntimeException extends RuntimeException {
    private final int eglErrorCode;

    public MTEglCheckRuntimeException(int eglErrorCode, String message) {
        super(message);
        this.eglErrorCode = eglErrorCode;
    }

    public int getEglErrorCode() {
        return eglErrorCode;
    }
}
