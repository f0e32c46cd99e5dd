/*
 * Serializable record of an available upgrade; its public fields are read and written directly,
 * with no checks and only Java's default zero, false and null values.
 */
package com.renvozo.toolcollection.videoeditor.bean;

import java.io.Serializable;

public class UpgradeInfo implements Serializable {
    /**
     * 版本号
     */
    public int versionCode;
    /**
     * 是否强制更新
     */
    public boolean isForce;
    /**
     * 更新说明（中文）
     */
    public String contentZh;
    /**
     * 更新说明（英文）
     */
    public String contentEn;
    /**
     * apk下载地址
     */
    public String apkUrl;
    /**
     * 渠道
     */
    public String channel;
}
