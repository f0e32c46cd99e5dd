/*
 * Holds one text link: its type, title, URL, link id and the id of the parent it belongs to.
 * getTitle shortens the titles of links whose type starts with "buy".
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

public class TextLinkParam extends BaseBean {
    private String type;
    private String title;
    private String url;
    private long link_id;
    private String parent_feed_id;

    public TextLinkParam(String parent_feed_id, long link_id, String url, String title, String type) {

        this.parent_feed_id = parent_feed_id;
        this.link_id = link_id;
        this.url = url;
        this.title = title;
        this.type = type;
    }

    public TextLinkParam() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        // For "buy" types only, titles over 10 characters keep the first 10 plus "...", so
        // "ABCDEFGHIJKL" becomes "ABCDEFGHIJ...". A title of exactly 10 characters is returned
        // whole.
        if (type != null && type.startsWith("buy")) {
            if (title.length() > 10) {
                return title.substring(0, 10) + "...";
            }
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getLink_id() {
        return link_id;
    }

    public void setLink_id(long link_id) {
        this.link_id = link_id;
    }

    public String getParent_feed_id() {
        return parent_feed_id;
    }

    public void setParent_feed_id(String parent_feed_id) {
        this.parent_feed_id = parent_feed_id;
    }
}
