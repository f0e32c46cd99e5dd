/*
 * Carries the render settings for a background ad: background colour, logo colour, whether the
 * resource is a video, the resource link, the video's first-frame image and the landing-page text.
 * Two getters repair bad values lazily. getBackgroundColor and getLogoColor write a default back
 * into the field when the stored value is empty or out of range. Reading them therefore changes
 * the bean, and toString afterwards shows the default.
 */
package com.renvozo.business.ads.core.bean.background;

import android.text.TextUtils;

public class BackgroundRenderInfoBean {
    /**
     * Only 1 and 2 survive getLogoColor. Any other value, including the unset 0, becomes 1 on
     * first read; for example, setLogoColor(7) followed by getLogoColor() returns 1 and leaves the
     * field at 1.
     */
    private int     logoColor;

    public String getBackgroundColor() {
        // TextUtils.isEmpty treats both null and "" as empty, so either is replaced by "#000000".
        // A non-empty string is returned without any format check.
        if (TextUtils.isEmpty(backgroundColor)) {
            backgroundColor = "#000000";
        }
        return backgroundColor;
    }

    public String getLinkInstructions() {
        return linkInstructions;
    }

    public int getLogoColor() {
        if (logoColor != 1 && logoColor != 2) {
            logoColor = 1;
        }
        return logoColor;
    }

    public String getResource() {
        return resource;
    }

    public String getVideoFirstImage() {
        return videoFirstImage;
    }

    /**
     * The type is boxed Boolean, so this returns null if setIsVideo was never called. Unboxing
     * that null into a boolean throws NullPointerException.
     */
    public Boolean isVideo() {
        return isVideo;
    }

    private String  backgroundColor;
    /**
     *  是否是视频
     */
    private Boolean isVideo;
    /**
     * 资源链接
     */
    private        String resource;
    /**
     * 视频第一帧图片
     */
    private        String videoFirstImage;
    /**
     * 落地页说明
     */
    private String linkInstructions;

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setIsVideo(Boolean video) {
        isVideo = video;
    }

    public void setLinkInstructions(String linkInstructions) {
        this.linkInstructions = linkInstructions;
    }

    public void setLogoColor(int logoColor) {
        this.logoColor = logoColor;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public void setVideoFirstImage(String videoFirstImage) {
        this.videoFirstImage = videoFirstImage;

    }

    @Override
    public String toString() {
        // Reads the fields directly rather than through the getters. An unset background colour
        // prints as null here unless a getter has already stored the default.
        return "BackgroundRenderInfoBean{" +
                "logoColor='" + logoColor +
                "', backgroundColor='" + backgroundColor +
                "', isVideo='" + isVideo +
                "', resource='" + resource +
                "', videoFirstImage='" + videoFirstImage +
                "', linkInstructions='" + linkInstructions + '\'' + '}';
    }
}
