package com.renvozo.meipaimv.sdk.openapi;

/** Told why a request to the video app could not be sent. */
public interface IErrrorCallback {
    void errorCall(String message);
}
