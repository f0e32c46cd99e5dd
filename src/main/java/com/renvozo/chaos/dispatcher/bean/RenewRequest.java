package com.renvozo.chaos.dispatcher.bean;

/** A request to renew a video source's address (its own URL, with the signature parts shielded). */
public class RenewRequest {
    private final String url;

    public RenewRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
