/*
 * Parses a group of effects from JSON: the group's ids and text, its Wi-Fi and non-Wi-Fi image
 * configs, and a list of EffectInfo built from the effectList array. The group's configs are
 * filled first because each effect takes them as fallbacks, so an effect without its own wifi or
 * nonWifi object shares the group's instance. A JSONException anywhere makes the whole result
 * null.
 */
package com.renvozo.library.cloudbeautify.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;

public class GroupInfo {

    /**
     * Group ID
     */
    private String groupId;

    /**
     * Group 名称
     */
    private String name;

    /**
     * 附加字段
     */
    private String extra;

    /**
     * WIFI 下的图片配置
     */
    private ImageConfig wifiConfig = new ImageConfig();

    /**
     * 非 WIFI 下的图片配置
     */
    private ImageConfig nonWifiConfig = new ImageConfig();

    /**
     * 同组的效果列表
     */
    private List<EffectInfo> effectList;

    public List<EffectInfo> getEffectList() {
        return effectList;
    }

    public void setEffectList(List<EffectInfo> effectList) {
        this.effectList = effectList;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public ImageConfig getNonWifiConfig() {
        return nonWifiConfig;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ImageConfig getWifiConfig() {
        return wifiConfig;
    }

    public static GroupInfo fromJson(JSONObject jsonObject){
        try {
            String groupId = jsonObject.getString("groupId");
            String name = jsonObject.optString("name");
            String extra = jsonObject.optString("extra");

            GroupInfo result = new GroupInfo();
            result.setGroupId(groupId);
            result.setName(name);
            result.setExtra(extra);
            // updateFrom returns early on null, so a missing wifi or nonWifi key keeps the
            // defaults: 1200 pixels, quality 95 and both flags 0.
            ImageConfig.updateFrom(jsonObject.optJSONObject("wifi"), result.getWifiConfig());
            ImageConfig.updateFrom(jsonObject.optJSONObject("nonWifi"), result.getNonWifiConfig());

            final JSONArray array = jsonObject.optJSONArray("effectList");
            if (array != null && array.length() > 0) {
                final List<EffectInfo> effectList = new ArrayList<>(array.length());
                final int length = array.length();
                for (int i = 0; i < length; i++) {
                    // getJSONObject throws for an entry that is not an object, which ends the loop
                    // and makes fromJson return null for the whole group; an effect that fails its
                    // own parse is only skipped.
                    JSONObject item = array.getJSONObject(i);
                    if (item != null) {
                        EffectInfo info = EffectInfo.fromJson(item,groupId,result.getWifiConfig(), result.getNonWifiConfig());
                        if (info != null) {
                            effectList.add(info);
                            // The log line is built only when logging is enabled.
                            if (Logger2.isEnabled()){
                                Logger2.log(info.getEffectId() + "_" + info.getExtra());
                            }
                        }
                    }
                }
                // effectList stays null, and is never empty, when the array is absent, empty or
                // yields no effects, so callers of getEffectList must handle null.
                if (effectList.size() > 0) {
                    result.setEffectList(effectList);
                }
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
