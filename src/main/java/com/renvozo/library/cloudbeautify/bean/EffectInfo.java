/*
 * Describes one effect within a group and parses it from a JSON object, including its image
 * settings for Wi-Fi and non-Wi-Fi use. fromJson takes the group id and the group's two configs as
 * fallbacks.
 */
package com.renvozo.library.cloudbeautify.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class EffectInfo {

    private String name;
    private String groupId;
    private String effectId;
    private String extra;

    private ImageConfig wifiConfig = new ImageConfig();
    private ImageConfig nonWifiConfig = new ImageConfig();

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

    public String getEffectId() {
        return effectId;
    }

    public void setEffectId(String effectId) {
        this.effectId = effectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ImageConfig getNonWifiConfig() {
        return nonWifiConfig;
    }

    public void setNonWifiConfig(ImageConfig nonWifiConfig) {
        this.nonWifiConfig = nonWifiConfig;
    }

    public ImageConfig getWifiConfig() {
        return wifiConfig;
    }

    public void setWifiConfig(ImageConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    public static EffectInfo fromJson(JSONObject jsonObject , String groupId, ImageConfig defaultWifiConfig,ImageConfig defaultNonConfig){
        try{
            // effectId is required: if it is missing, getString throws, the catch prints the trace
            // and fromJson returns null. name and extra fall back to empty strings.
            String effectId = jsonObject.getString("effectId");
            String name = jsonObject.optString("name");
            String extra = jsonObject.optString("extra");

            EffectInfo effectInfo = new EffectInfo();
            effectInfo.setEffectId(effectId);
            effectInfo.setGroupId(groupId);
            effectInfo.setName(name);
            effectInfo.setExtra(extra);

            JSONObject wifiConfig = jsonObject.optJSONObject("wifi");
            // A present wifi object updates this effect's own fresh config, so any keys it omits
            // take ImageConfig's built-in defaults rather than the group's values. An absent
            // object makes the effect share the passed-in instance, so a later change to that
            // instance is seen by both.
            if (wifiConfig != null){
                ImageConfig.updateFrom(wifiConfig,effectInfo.getWifiConfig());
            }else{
                effectInfo.setWifiConfig(defaultWifiConfig);
            }

            JSONObject nonWifiConfig = jsonObject.optJSONObject("nonWifi");
            if (nonWifiConfig != null){
                ImageConfig.updateFrom(nonWifiConfig,effectInfo.getNonWifiConfig());
            }else{
                effectInfo.setNonWifiConfig(defaultNonConfig);
            }
            return effectInfo;
        }catch(JSONException e){
            e.printStackTrace();
        }
        return null;
    }
}
