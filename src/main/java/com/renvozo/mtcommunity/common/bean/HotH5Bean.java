/*
 * Holds the data for an H5 card: a name and icon, a cover image with its width and height, the url
 * to open, a corner mark, ad label text and a business-ad flag. It does not extend BaseBean and is
 * plain data with getters and setters.
 */
package com.renvozo.mtcommunity.common.bean;

import com.google.gson.JsonElement;
import com.renvozo.business.ads.core.bean.AllReportInfoBean;

public class HotH5Bean {

    /**
     * cover_url : 封面地址
     * cover_width : 宽度
     * cover_height : 高度
     * url : webview跳转地址
     */

    private String name;
    private String name_icon_url;
    private long h5_id;
    private String cover_url;
    private int cover_width;
    private int cover_height;
    private String url;
    private String corner_mark;

    public String getAd_type_txt() {
        return ad_type_txt;
    }

    public void setAd_type_txt(String ad_type_txt) {
        this.ad_type_txt = ad_type_txt;
    }

    /**
     * Declared after its accessors; Gson fills it by field name like the others, so its position
     * does not matter.
     */
    private String ad_type_txt;
    public String getCorner_mark() {
        return corner_mark;
    }
    public void setCorner_mark(String corner_mark) {
        this.corner_mark = corner_mark;
    }
    /**
     * Kept as an unparsed JSON tree, so any JSON shape under tracking is accepted without a
     * matching class.
     */
    private JsonElement tracking;
    private int is_business_ad;

    public int getIs_business_ad() {
        return is_business_ad;
    }

    public void setIs_business_ad(int is_business_ad) {
        this.is_business_ad = is_business_ad;
    }
    private AllReportInfoBean report;

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public int getCover_width() {
        return cover_width;
    }

    public void setCover_width(int cover_width) {
        this.cover_width = cover_width;
    }

    public int getCover_height() {
        return cover_height;
    }

    public void setCover_height(int cover_height) {
        this.cover_height = cover_height;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getName_icon_url() {
        return name_icon_url;
    }

    public void setName_icon_url(String name_icon_url) {
        this.name_icon_url = name_icon_url;
    }

    public long getH5_id() {
        return h5_id;
    }

    public void setH5_id(long h5_id) {
        this.h5_id = h5_id;
    }
}
