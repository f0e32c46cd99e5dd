/*
 * Enumerates six share targets, each with a numeric type, a string id, a normal and a checkable
 * icon resource, and a display name. The two lookups walk values() and match either the id or the
 * numeric type, returning null when nothing matches. getPlatforms returns one of two fixed display
 * orders, chosen by the app language. Display names are read from string resources while the
 * constants are initialised, so the application object must already exist the first time this enum
 * is touched.
 */
package com.renvozo.mtcommunity.common;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtxx.global.config.AppConfig;

import java.util.Arrays;
import java.util.List;

/**
 * 分享平台常量
 */

public enum CommunitySharePlatform {

    /**
     * QQ
     */
    QQ(1, "qq", R.drawable.btn_share_qq_selector,
            R.drawable.cb_share_qq_selector,
            BaseApplication.getApplication().getString(R.string.share_qq_platforms)),

    /**
     * 微信
     */
    WEIXIN_FRIEND(2, "wechat", R.drawable.btn_share_wechat_selector,
            R.drawable.cb_share_wechat_selector, BaseApplication.getApplication().getString(R.string.share_weixin)),

    /**
     * QQ空间
     */
    QQ_ZONE(3, "qzone", R.drawable.btn_share_qzone_selector,
            R.drawable.cb_share_qzone_selector, BaseApplication.getApplication().getString(R.string.share_qzone)),

    /**
     * 新浪
     */
    SINA(4, "sina", R.drawable.btn_share_sina_selector,
            R.drawable.cb_share_sina_selector, BaseApplication.getApplication().getString(R.string.share_sina_weibo)),

    /**
     * 朋友圈
     */
    WEIXIN_CIRCLE(5, "wechattimeline", R.drawable.btn_share_moments_selector,
            R.drawable.cb_share_moments_selector, BaseApplication.getApplication().getString(R.string.share_timeline)),
    /**
     * facebook
     */
    FACEBOOK(6, "facebook", R.drawable.btn_share_fb_selector,
            R.drawable.cb_share_fb_selector, BaseApplication.getApplication().getString(R.string.share_facebook));

    /**
     * 分享显示顺序（中文）
     */
    private static final CommunitySharePlatform[] CHINESE_SORT = {WEIXIN_CIRCLE, WEIXIN_FRIEND, SINA,
            QQ_ZONE, QQ, FACEBOOK};

    /**
     * 分享显示顺序（非中文）
     */
    private static final CommunitySharePlatform[] NOT_CHINESE_SORT = {
            FACEBOOK,
            WEIXIN_CIRCLE,
            WEIXIN_FRIEND,
            SINA,
            QQ_ZONE,
            QQ};
    /**
     * 分享平台标签
     */
    private String shareId;
    /**
     * 平台图标
     */
    private int shareIcon;
    /**
     * 平台选中时的图标
     */
    private int shareCheckableIcon;
    /**
     * 平台名称
     */
    private String platformName;
    /**
     * 平台类型
     */
    private int shareType;

    /**
     * 枚举构造函数
     */
    private CommunitySharePlatform(int shareType, String shareId, int shareIcon, int shareCheckableIcon,
                                   String platformName) {
        // platformName is the string resolved once at class initialisation, so it keeps the
        // language in effect at that moment.
        this.shareType = shareType;
        this.shareId = shareId;
        this.shareIcon = shareIcon;
        this.shareCheckableIcon = shareCheckableIcon;
        this.platformName = platformName;
    }

    /**
     * 根据平台tag获取平台对象
     */
    public static CommunitySharePlatform getPlatform(String shareId) {
        for (CommunitySharePlatform platform : values()) {

            // Every constant has a non-null literal id, so a null or unknown argument just fails
            // every comparison and ends at the null return.
            if (platform.shareId.equals(shareId)) {
                return platform;
            }
        }
        // An id that no constant carries, such as "twitter", gives null, so callers must check
        // before use.
        return null;
    }

    /**
     * 根据平台类型获取平台对象
     */
    public static CommunitySharePlatform getPlatformByShareType(int shareType) {
        for (CommunitySharePlatform platform : values()) {
            // Compares against the current shareType, which setShareType can change, so
            // getPlatformByShareType(5) returns WEIXIN_CIRCLE only while no constant's type has
            // been altered.
            if (platform.shareType == shareType) {
                return platform;
            }
        }
        return null;
    }

    /**
     * 按应用语言获取排好序的分享平台列表
     */
    public static List<CommunitySharePlatform> getPlatforms() {

        // A language result of 1 selects CHINESE_SORT. Any other value selects NOT_CHINESE_SORT,
        // which moves FACEBOOK from last to first.
        if (AppConfig.getInstance().getAppLanguage(BaseApplication.getApplication(), true) == 1) {
            // Arrays.asList returns a fixed-size view over the static array: add or remove throws,
            // and set would reorder the shared array for every later caller.
            return Arrays.asList(CHINESE_SORT);
        } else {
            return Arrays.asList(NOT_CHINESE_SORT);
        }
    }

    public String getPlatformName() {
        return platformName;
    }

    public int getShareCheckableIcon() {
        return shareCheckableIcon;
    }

    public int getShareIcon() {
        return shareIcon;
    }

    public String getShareId() {
        return shareId;
    }

    public int getShareType() {
        return shareType;
    }

    /**
     * Enum constants are single shared instances, so this changes the type for the whole process
     * and affects getPlatformByShareType for all callers.
     */
    public void setShareType(int shareType) {
        this.shareType = shareType;
    }
}
