/*
 * Lists the share targets as enum constants. Each one ties a share id string to an icon drawable,
 * a name string resource and an event name, and getPlatform finds a constant from its id by a
 * linear scan over values().
 */
package com.renvozo.view.web.share;

import com.renvozo.framework.R;

public enum SharePlatform {

    WEIXIN_FRIEND("wechat", R.drawable.save_and_share__btn_weixin_selector, R.string.share_weixin, "微信好友"),
    WEIXIN_CIRCLE("wechattimeline",
            R.drawable.save_and_share__btn_weixin_circle_selector,
            R.string.share_timeline,
            "朋友圈"),
    QQ_ZONE("qzone", R.drawable.save_and_share__btn_qzone_selector, R.string.share_qzone, "QQ空间"),
    SINA("sina", R.drawable.save_and_share__btn_weibo_selector, R.string.share_sina_weibo, "新浪微博"),
    FACEBOOK("facebook",
            R.drawable.save_and_share__btn_facebook_selector,
            R.string.share_facebook,
            "Facebook"),
    QQ("qq", R.drawable.save_and_share__btn_qq_selector, R.string.share_qq, "QQ好友"),
    MEI_PAI("meipai",
            R.drawable.save_and_share__btn_meipai_selector,
            R.string.app_name_meipai,
            "美拍"), INSTAGRAM("instagram",
            R.drawable.save_and_share__btn_instagram_selector,
            R.string.share_instagram,
            "Instagram"),
    LINE("line", R.drawable.save_and_share__btn_line_selector, R.string.share_line, "Line");

    /**
     * Lookup key that getPlatform compares against; the ids differ across constants, so a match is
     * unique.
     */
    private String shareId;
    private int shareIcon;
    private int platformNameId;
    /**
     * A literal string rather than a resource id, returned as is by getEventName.
     */
    private String eventName;

    SharePlatform(String shareId, int shareIcon, int platformNameId, String eventName) {
        this.shareId = shareId;
        this.shareIcon = shareIcon;
        this.platformNameId = platformNameId;
        this.eventName = eventName;
    }

    /**
     * Returns null when no constant matches, and for a null argument too, because equals(null) is
     * false for every id.
     */
    public static SharePlatform getPlatform(String shareId) {
        for (SharePlatform platform : SharePlatform.values()) {
            if (platform.shareId.equals(shareId)) {
                return platform;
            }
        }
        return null;
    }

    public String getEventName() {
        return eventName;
    }

    public int getPlatformNameId() {
        return platformNameId;
    }

    public int getShareIcon() {
        return shareIcon;
    }

    public String getShareId() {
        return shareId;
    }

}
