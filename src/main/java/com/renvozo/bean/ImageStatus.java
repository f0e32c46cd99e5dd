package com.renvozo.bean;

/**
 * 记录分享返回状态值
 */
public enum ImageStatus {
    /**
     * 普通图片
     */
    Normal,
    /**
     * 图片长宽超过外部限定
     */
    TOO_BIG,
    /**
     * 图片类型不支持
     */
    NOT_SUPPORT,
    /**
     * 需要登录
     */
    NEED_LOGIN,
    /**
     * 文件体积过小
     */
    TOO_SHORT,
    /**
     * 视频超过大小限制
     */
    VIDEO_MAX,
    /**
     * 9拼1不支持视频
     */
    TEMPLATE_9_NO_VIDEO,
    /**
     * Renaming a constant changes its name(), which breaks valueOf lookups of previously stored
     * names.
     */
    PIN_NOT_SUPPORT,
    PIN_9_LIMIT;
}
