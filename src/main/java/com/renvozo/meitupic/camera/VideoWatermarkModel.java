/*
 * Serializable value holder for a watermark image path and the x and y of its centre point, with
 * plain accessors and a toString that prints all three fields.
 */
package com.renvozo.meitupic.camera;

import java.io.Serializable;

public class VideoWatermarkModel implements Serializable {
    /**
     * Stored exactly as set; the class applies no unit, origin or range.
     */
    private float centerX;
    private float centerY;

    private String imagePath;

    /**
     * @return x坐标的中心点
     */
    public float getCenterX() {
        return centerX;
    }

    /**
     * @return y坐标的中心点
     */
    public float getCenterY() {
        return centerY;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public String toString() {
        return "VideoWatermarkModel{" +
                "imagePath='" + imagePath + '\'' +
                ", centerX=" + centerX +
                ", centerY=" + centerY +
                '}';
    }
}
