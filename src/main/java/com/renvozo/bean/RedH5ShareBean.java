package com.renvozo.bean;

import com.renvozo.webview.utils.UnProguard;

/** What a web page asks the app to share, and to which channel (share_type). */
public class RedH5ShareBean implements UnProguard {
    private int share_type;
    private String image;
    private String url;
    private String title;
    private String content;

    public int getShare_type() {
        return share_type;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
