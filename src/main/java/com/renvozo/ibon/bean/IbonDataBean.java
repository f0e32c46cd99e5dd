/*
 * Holds the upload screen's title, subtitle and content texts, nested under online_text; both
 * toString methods print them in one line, with a missing text or object shown as "null".
 */
package com.renvozo.ibon.bean;

/**
 * The upload screen's remote texts.
 */
public class IbonDataBean {
    public OnlineText online_text;

    public static class OnlineText {
        public String ibon_upload_title;
        public String ibon_upload_subtitle;
        public String ibon_upload_content;

        @Override
        public String toString() {
            return "OnlineText{" + ibon_upload_title + ", " + ibon_upload_subtitle + ", " + ibon_upload_content + "}";
        }
    }

    @Override
    public String toString() {
        return "IbonDataBean{online_text=" + online_text + "}";
    }
}
