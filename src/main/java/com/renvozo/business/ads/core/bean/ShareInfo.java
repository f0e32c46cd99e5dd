/*
 * A mutable holder for what an ad's share dialog shares: type, title, text, image, link and a
 * callback, each set and read through plain accessors. Every field starts null, and the setters
 * store whatever they are given, null included, without any checks.
 */
package com.renvozo.business.ads.core.bean;

import com.renvozo.webview.listener.MTCommandScriptListener;

/** What the share dialog of an ad shares. */
public class ShareInfo extends BaseBean {
    private String type;
    private String shareTitle;
    private String shareText;
    private String shareImage;
    private String shareLink;
    private MTCommandScriptListener.ShareCallback shareCallback;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public String getShareText() {
        return shareText;
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    public String getShareImage() {
        return shareImage;
    }

    public void setShareImage(String shareImage) {
        this.shareImage = shareImage;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    /** Told whether the share went through. */
    public MTCommandScriptListener.ShareCallback getShareCallback() {
        return shareCallback;
    }

    /** Told whether the share went through. */
    public void setShareCallback(MTCommandScriptListener.ShareCallback shareCallback) {
        this.shareCallback = shareCallback;
    }
}
