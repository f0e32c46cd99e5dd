/*
 * Serializable bean of per-network ids for a startup ad placement, holding unit, app and UI-type
 * strings grouped by name prefix. Every field starts null and changes only through its setter.
 * Getters and setters are direct field access with no checks, so null and empty strings pass
 * through unchanged.
 */
package com.renvozo.business.ads.core.dsp.adconfig;

import java.io.Serializable;

/**
 * 开屏dsp配置文件实体类
 */
public class StartupLanvaLinNode implements Serializable{

    /**
     * Fixed so that serialized instances stay readable for as long as the field set stays
     * compatible.
     */
    private static final long serialVersionUID = -3486780914175652354L;

    /**
     * The gdt and baidu groups each carry a unit id, an app id and a UI type; the admob group has
     * only a unit id and a UI type.
     */
    private String gdtUnitId;
    private String gdtAppId;
    private String gdtUiType;
    private String baiduUnitId;
    private String baiduAppId;
    private String baiduUiType;
    private String admobUnitId;
    private String admobUiType;
    /**
     * The dfp group holds only unit ids: one without a suffix plus four suffixed variants, each
     * with its own getter and setter.
     */
    private String dfpUnitId;
    private String dfpHKUnitId;
    private String dfpMOUnitId;
    private String dfpTwUnitId;
    private String dfpHWUnitId;

    public String getAdmobUiType() {
        return admobUiType;
    }

    public String getAdmobUnitId() {
        return admobUnitId;
    }

    public String getBaiduAppId() {
        return baiduAppId;
    }

    public String getBaiduUiType() {
        return baiduUiType;
    }

    public String getBaiduUnitId() {
        return baiduUnitId;
    }

    public String getDfpHKUnitId() {
        return dfpHKUnitId;
    }

    public String getDfpHWUnitId() {
        return dfpHWUnitId;
    }

    public String getDfpMOUnitId() {
        return dfpMOUnitId;
    }

    public String getDfpTwUnitId() {
        return dfpTwUnitId;
    }

    public String getDfpUnitId() {
        return dfpUnitId;
    }

    public String getGdtAppId() {
        return gdtAppId;
    }

    public String getGdtUiType() {
        return gdtUiType;
    }

    public String getGdtUnitId() {
        return gdtUnitId;
    }

    public void setAdmobUiType(String admobUiType) {
        this.admobUiType = admobUiType;
    }

    public void setAdmobUnitId(String admobUnitId) {
        this.admobUnitId = admobUnitId;
    }

    public void setBaiduAppId(String baiduAppId) {
        this.baiduAppId = baiduAppId;
    }

    public void setBaiduUiType(String baiduUiType) {
        this.baiduUiType = baiduUiType;
    }

    public void setBaiduUnitId(String baiduUnitId) {
        this.baiduUnitId = baiduUnitId;
    }

    public void setDfpHKUnitId(String dfpHKUnitId) {
        this.dfpHKUnitId = dfpHKUnitId;
    }

    public void setDfpHWUnitId(String dfpHWUnitId) {
        this.dfpHWUnitId = dfpHWUnitId;
    }

    public void setDfpMOUnitId(String dfpMOUnitId) {
        this.dfpMOUnitId = dfpMOUnitId;
    }

    public void setDfpTwUnitId(String dfpTwUnitId) {
        this.dfpTwUnitId = dfpTwUnitId;
    }

    public void setDfpUnitId(String dfpUnitId) {
        this.dfpUnitId = dfpUnitId;
    }

    public void setGdtAppId(String gdtAppId) {
        this.gdtAppId = gdtAppId;
    }

    public void setGdtUiType(String gdtUiType) {
        this.gdtUiType = gdtUiType;
    }

    public void setGdtUnitId(String gdtUnitId) {
        this.gdtUnitId = gdtUnitId;
    }

}
