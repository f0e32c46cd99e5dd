/*
 * Holds encoding settings with their defaults and overlays values from a JSON object onto an
 * existing instance in place.
 */
package com.renvozo.library.cloudbeautify.bean;

import org.json.JSONObject;

/**
 * 与编解码相关的参数配置
 */
public class ImageConfig {

    /**
     * 是否根据人脸区域进行编码，0 表示否，1 表示是
     */
    private int faceRect = 0;

    /**
     * 是否按最小边处理，0 表示否，1 表示是
     */
    private int minEdge = 0;
    /**
     * 编码的最大分辨率
     */
    private int maxPixels = 1200;

    /**
     * 转码时的图片质量
     */
    private int quality = 95;

    public static void updateFrom(JSONObject jsonObject , ImageConfig result){
        //如果为null ，则使用默认值
        if (jsonObject == null){
            return;
        }

        // Each key falls back to the instance's current value, so only keys present in the JSON
        // change anything.
        final int maxPixels = jsonObject.optInt("maxPixels", result.getMaxPixels());
        final int quality = jsonObject.optInt("quality", result.getQuality());
        final int faceRect = jsonObject.optInt("isFaceRect", result.getFaceRect());
        final int minEdge = jsonObject.optInt("isMinEdge", result.getMinEdge());

        // The two flags are reduced to 0 or 1, so isFaceRect 2 or -1 becomes 1; maxPixels and
        // quality are stored without any range check.
        result.setFaceRect(faceRect == 0 ? 0 : 1);
        result.setMinEdge(minEdge == 0 ? 0 : 1);
        result.setMaxPixels(maxPixels);
        result.setQuality(quality);
    }

    public int getFaceRect() {
        return faceRect;
    }

    public void setFaceRect(int faceRect) {
        this.faceRect = faceRect;
    }

    public int getMinEdge() {
        return minEdge;
    }

    public void setMinEdge(int minEdge) {
        this.minEdge = minEdge;
    }

    public int getMaxPixels() {
        return maxPixels;
    }

    public void setMaxPixels(int maxPixels) {
        this.maxPixels = maxPixels;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    @Override
    public String toString() {
        // The format is faceRect_minEdge_quality_maxPixels, which gives 0_0_95_1200 for a fresh
        // instance.
        return faceRect + "_" + minEdge + "_" + quality + "_" + maxPixels;
    }
}
