/*
 * Holds one logo's placement and source data as a plain mutable bean. It records where the image
 * comes from and where it is saved, its center point, width ratio and pixel size, a color value, a
 * creation time, and whether the user has adjusted it. Because it implements Serializable, every
 * non-transient field here is written when an instance is serialized. The adjust flag is the only
 * field a caller cannot set to any value it likes.
 */
package com.renvozo.album2.logo;

import java.io.Serializable;

public class LogoEntity implements Serializable {
    private long id;
    private String logo_url;
    private float centerX;
    private float centerY;
    private long createTime;
    private String save_path;
    private int handWriteColor;
    private float widthRatio;
    private int width;
    private int height;
    /**
     * Starts false, and only markUserAdjust changes it. Nothing in this class sets it back to
     * false, so an instance that has been marked stays marked.
     */
    private boolean isUserAdjust = false;

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getHandWriteColor() {
        return handWriteColor;
    }

    public int getHeight() {
        return height;
    }

    public long getId() {
        return id;
    }

    public String getLogo_url() {
        return logo_url;
    }

    public String getSave_path() {
        return save_path;
    }

    public int getWidth() {
        return width;
    }

    public float getWidthRatio() {
        return widthRatio;
    }

    /**
     * @return true if the user adjusted the logo
     */
    public boolean isUserAdjust() {
        return isUserAdjust;
    }

    /**
     * One-way switch: calling it again leaves the flag true, and no method here clears it.
     */
    public void markUserAdjust() {
        this.isUserAdjust = true;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setHandWriteColor(int handWriteColor) {
        this.handWriteColor = handWriteColor;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLogo_url(String logo_url) {
        this.logo_url = logo_url;
    }

    public void setSave_path(String save_path) {
        this.save_path = save_path;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setWidthRatio(float widthRatio) {
        this.widthRatio = widthRatio;
    }

    @Override
    public String toString() {
        // Lists all eleven fields. The two String fields are wrapped in single quotes and print as
        // null when unset.
        return "LogoEntity{" +
                "id=" + id +
                ", logo_url='" + logo_url + "'" +
                ", centerX=" + centerX +
                ", centerY=" + centerY +
                ", createTime=" + createTime +
                ", save_path='" + save_path + "'" +
                ", handWriteColor=" + handWriteColor +
                ", widthRatio=" + widthRatio +
                ", width=" + width +
                ", height=" + height +
                ", isUserAdjust=" + isUserAdjust +
                "}";
    }
}
