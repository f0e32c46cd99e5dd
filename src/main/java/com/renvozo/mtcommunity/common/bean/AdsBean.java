/*
 * Models one ad entry, with nested beans for a link pair, description, icon, call-to-action button
 * and feedback options. Gson uses the field names as JSON keys, except templateType, which is
 * bound to template_type. The description, icon and button beans keep their link object private
 * and expose only its sdk_url, or null when the link is absent; their setters return this so calls
 * can be chained. isTextAndPicStyle derives the style from which nested parts are present.
 */
package com.renvozo.mtcommunity.common.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AdsBean {
    public static final String ADS_FEED_CARD = "mt_feed_card";

    /**
     * Carries two URLs, but the nested beans' getters read only sdk_url. Here url is reachable
     * only through getUrl, for example on the cover link.
     */
    public static class AdLinkBean {
        private String sdk_url;
        private String url;

        public String getSdk_url() {
            return sdk_url;
        }

        public String getUrl() {
            return url;
        }

        public AdLinkBean setSdk_url(String sdk_url) {
            this.sdk_url = sdk_url;
            return this;
        }

        public AdLinkBean setUrl(String url) {
            this.url = url;
            return this;
        }
    }

    public static class AdDescBean {
        private AdLinkBean desc_link;
        public String desc;

        public String getDesc() {
            return desc;
        }

        /**
         * For desc_link {sdk_url:"a", url:"b"} this returns "a". With no desc_link it returns null
         * rather than throwing.
         */
        public String getDesc_link() {
            return desc_link == null ? null : desc_link.sdk_url;
        }

        public AdDescBean setDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public AdDescBean setDesc_link(AdLinkBean desc_link) {
            this.desc_link = desc_link;
            return this;
        }
    }

    public static class AdIconBean {

        private AdLinkBean icon_link;
        /**
         * icon_url is public, so it can be read directly as well as through getIcon_url.
         */
        public String icon_url;

        public String getIcon_link() {
            // Returns the link's sdk_url, never its url, and null when icon_link is missing.
            return icon_link == null ? null : icon_link.sdk_url;
        }

        public String getIcon_url() {
            return icon_url;
        }

        public AdIconBean setIcon_link(AdLinkBean icon_link) {
            this.icon_link = icon_link;
            return this;
        }

        public AdIconBean setIcon_url(String icon_url) {
            this.icon_url = icon_url;
            return this;
        }
    }

    public static class AdButtonBean {
        private AdLinkBean ad_tz_link;
        public String ad_tz_button;

        public String getAd_tz_button() {
            return ad_tz_button;
        }

        public String getAd_tz_link() {
            // Returns sdk_url of the button link, or null when no link was given.
            return ad_tz_link == null ? null : ad_tz_link.sdk_url;
        }

        public AdButtonBean setAd_tz_button(String ad_tz_button) {
            this.ad_tz_button = ad_tz_button;
            return this;
        }

        public AdButtonBean setAd_tz_link(AdLinkBean ad_tz_link) {
            this.ad_tz_link = ad_tz_link;
            return this;
        }
    }

    @SerializedName("template_type")
    private String templateType;

    private String id;

    /**
     * Both flags are kept as ints, so any numeric value from the JSON passes through unchanged.
     */
    private int is_program_ad;

    private int  is_business_ad;

    private String ad_type_txt;

    private String corner_mark;

    /**
     * Both dimensions default to 0 when absent, so a ratio computed from them must guard against
     * zero.
     */
    private double ad_cover_width;

    private double ad_cover_height;

    private String cover_url;

    private AdLinkBean cover_link;

    private AdDescBean ad_desc;

    private AdIconBean ad_icon;

    private AdButtonBean ad_tz_button;

    private ArrayList<AdFeedBack> feedbacks;

    /**
     * Bound to the JSON key isVideo by its field name and exposed as isVideo() and setVideo().
     */
    private boolean isVideo;

    private String video_url;

    /**
     * Has a getter but no setter, so only deserialization sets it. toString leaves it out.
     */
    private boolean is_topview;

    private long playPosition;

    // 色调
    private String color_number;

    public boolean getIsTopview() {
        return this.is_topview;
    }

    public double getAd_cover_height() {
        return ad_cover_height;
    }

    public double getAd_cover_width() {
        return ad_cover_width;
    }

    public AdDescBean getAd_desc() {
        return ad_desc;
    }

    public AdIconBean getAd_icon() {
        return ad_icon;
    }

    public String getAd_type_txt() {
        return ad_type_txt;
    }

    public AdButtonBean getAd_tz_button() {
        return ad_tz_button;
    }

    public String getColor_number() {
        return color_number;
    }

    public String getCorner_mark() {
        return corner_mark;
    }

    public AdLinkBean getCover_link() {
        return cover_link;
    }

    public String getCover_url() {
        return cover_url;
    }

    public ArrayList<AdFeedBack> getFeedbacks() {
        return feedbacks;
    }

    public String getId() {
        return id;
    }

    public int getIs_business_ad() {
        return is_business_ad;
    }

    public int getIs_program_ad() {
        return is_program_ad;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    public String getTemplateType() {
        return templateType;
    }

    public String getVideo_url() {
        return video_url;
    }

    public boolean isTextAndPicStyle() {
        // True as soon as any one of icon, description or button is present. An ad with only
        // ad_icon counts; an ad with all three null does not.
        return ad_icon != null || ad_desc != null || ad_tz_button != null;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setAd_cover_height(double ad_cover_height) {
        this.ad_cover_height = ad_cover_height;
    }

    public void setAd_cover_width(double ad_cover_width) {
        this.ad_cover_width = ad_cover_width;
    }

    public void setAd_desc(AdDescBean ad_desc) {
        this.ad_desc = ad_desc;
    }

    public void setAd_icon(AdIconBean ad_icon) {
        this.ad_icon = ad_icon;
    }

    public void setAd_type_txt(String ad_type_txt) {
        this.ad_type_txt = ad_type_txt;
    }

    public void setAd_tz_button(AdButtonBean ad_tz_button) {
        this.ad_tz_button = ad_tz_button;
    }

    public void setColor_number(String color_number) {
        this.color_number = color_number;
    }

    public void setCorner_mark(String corner_mark) {
        this.corner_mark = corner_mark;
    }

    public void setCover_link(AdLinkBean cover_link) {
        this.cover_link = cover_link;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public void setFeedbacks(ArrayList<AdFeedBack> feedbacks) {
        this.feedbacks = feedbacks;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIs_business_ad(int is_business_ad) {
        this.is_business_ad = is_business_ad;
    }

    /**
     * The parameter name differs from the field, but the value is written to is_program_ad.
     */
    public void setIs_program_ad(int is_programe_ad) {
        this.is_program_ad = is_programe_ad;
    }

    public void setPlayPosition(long playPosition) {
        this.playPosition = playPosition;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    @Override
    public String toString() {
        // The nested beans do not override toString, so cover_link, ad_desc, ad_icon and
        // ad_tz_button print as class name and hash rather than their contents.
        return "AdsBean{" +
                "id='" + id + '\'' +
                ", is_program_ad=" + is_program_ad +
                ", is_business_ad=" + is_business_ad +
                ", ad_type_txt='" + ad_type_txt + '\'' +
                ", corner_mark='" + corner_mark + '\'' +
                ", ad_cover_width=" + ad_cover_width +
                ", ad_cover_height=" + ad_cover_height +
                ", cover_url='" + cover_url + '\'' +
                ", cover_link=" + cover_link +
                ", ad_desc=" + ad_desc +
                ", ad_icon=" + ad_icon +
                ", ad_tz_button=" + ad_tz_button +
                ", feedbacks=" + feedbacks +
                ", isVideo=" + isVideo +
                ", video_url='" + video_url + '\'' +
                ", templateType='" + templateType + '\'' +
                ", playPosition=" + playPosition +
                ", color_number='" + color_number + '\'' +
                '}';
    }

    /**
     * Pairs a feedback description with its event_id. A list of these is held in feedbacks.
     */
    public static class AdFeedBack {
        private String desc;
        private String event_id;

        public String getDesc() {
            return desc;
        }

        public String getEvent_id() {
            return event_id;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setEvent_id(String event_id) {
            this.event_id = event_id;
        }
    }
}
