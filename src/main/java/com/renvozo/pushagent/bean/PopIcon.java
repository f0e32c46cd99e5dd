package com.renvozo.pushagent.bean;

/**
 * A pushed icon that a screen shows (PopIconBanner, PromotionController): its picture, where a
 * tap goes (scheme, or the app of packageName at minAppVersion, else jumpUrl) and the module
 * whose screen shows it.
 */
public class PopIcon extends BaseBean {
    public int id;
    public int module;
    public String iconUrl;
    public String iconDisplayName;
    public String scheme;
    public String jumpUrl;
    public String packageName;
    public int minAppVersion;
}
