/*
 * Carries the data for one share action: title and body texts, image and link strings, a feed id,
 * a container ratio, and flags for private visibility and mini program support. It only stores
 * values. Every field has a getter and a setter, and none is checked or derived.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

public class ShareBean extends BaseBean {

    /**
     * It is stored as a plain int, and the bean does not limit its values.
     */
    private int share_type;
    private String title;
    private String sub_title;
    private String content;
    private String image;
    private String url;
    private String previewUrl;
    private String feedId;
    /**
     * This float stays 0 until it is set.
     */
    private float containerRatio;
    private boolean onlySelfCanSee;
    /**
     * 小程序路径
     */
    private String minProgramPath;
    /**
     * 服务端返回的水印描述
     */
    private String waterMark;

    /**
     * 是否支持小程序分享
     */
    private boolean isSupportMiniPro = false;

    public float getContainerRatio() {
        return containerRatio;
    }

    public String getContent() {
        return content;
    }

    public String getFeedId() {
        return feedId;
    }

    public String getImage() {
        return image;
    }

    public String getMinProgramPath() {
        return minProgramPath;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public int getShare_type() {
        return share_type;
    }

    public String getSub_title() {
        return sub_title;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getWaterMark() {
        return waterMark;
    }

    /**
     * It is false when never set.
     */
    public boolean isOnlySelfCanSee() {
        return onlySelfCanSee;
    }

    public boolean isSupportMiniPro() {
        return isSupportMiniPro;
    }

    public void setContainerRatio(float containerRatio) {
        this.containerRatio = containerRatio;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setMinProgramPath(String minProgramPath) {
        this.minProgramPath = minProgramPath;
    }

    public void setOnlySelfCanSee(boolean onlySelfCanSee) {
        this.onlySelfCanSee = onlySelfCanSee;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setShare_type(int share_type) {
        this.share_type = share_type;
    }

    public void setSub_title(String sub_title) {
        this.sub_title = sub_title;
    }

    /**
     * It writes the isSupportMiniPro field, whose setter name drops the is. The field starts
     * false, so a bean that never passes through here reports no mini program support.
     */
    public void setSupportMiniPro(boolean supportMiniPro) {
        isSupportMiniPro = supportMiniPro;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWaterMark(String waterMark) {
        this.waterMark = waterMark;
    }
}
