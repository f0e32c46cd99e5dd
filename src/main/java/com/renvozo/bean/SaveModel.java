/*
 * Gson-bound model for a save request with no setters: its fields are filled only through their
 * @SerializedName keys, and the extra JsonObject is turned into a map on demand.
 */
package com.renvozo.bean;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.renvozo.webview.utils.UnProguard;

import java.util.HashMap;

import json.JsonUtils;

public class SaveModel implements UnProguard {

    /**
     * 图片路径
     */
    @SerializedName("img")
    private String imgPath;
    /**
     * 图片分享标签
     */
    @SerializedName("topic")
    private String topic;
    /**
     * 图片要展示的url链接
     */
    @SerializedName("url")
    private String url;
    /**
     * 图片是否带水印
     */
    @SerializedName("watermark")
    private String waterMark;


    /**
     * 分享时候携带的参数
     */
    @SerializedName("extraParams")
    private JsonObject extraParams;

    public HashMap<String, String> getExtraMap() {
        HashMap<String, String> map = new HashMap<>();
        // Gson sees only the raw HashMap class, so values keep Gson's default types despite the
        // declared String values; for example, a JSON number becomes a Double. A null extraParams
        // gives null.
        return JsonUtils.getGson().fromJson(extraParams, map.getClass());
    }

    public String getImgPath() {
        return imgPath;
    }


    public String getTopic() {
        return topic;
    }

    public String getUrl() {
        return url;
    }


    public String getWaterMark() {
        return waterMark;
    }


}
