package com.renvozo.business.ads.core.bean.background;

/** A file that a background ad needs downloaded: its URL, and whether it is a video. */
public class UrlBean {
    private String url;
    private boolean video;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    @Override
    public String toString() {
        return "UrlBean{url='" + url + "', video=" + video + "}";
    }
}
