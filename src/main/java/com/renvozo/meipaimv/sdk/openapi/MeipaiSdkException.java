package com.renvozo.meipaimv.sdk.openapi;

/** The video app cannot take a request (missing, or of another signer). */
public class MeipaiSdkException extends RuntimeException {
    public MeipaiSdkException(String message) {
        super(message);
    }
}
