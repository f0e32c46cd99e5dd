package com.renvozo.chaos.dispatcher;

/** The renewed address of a video source. */
public class RenewResponse {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
