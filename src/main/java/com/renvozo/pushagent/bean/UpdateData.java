package com.renvozo.pushagent.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 客户端升级json，客户端通过这份json执行客户端升级和相关提示
 **/
public class UpdateData extends BaseBean {
    /**
     * 弹窗展示类型：文本
     */
    public static final int POP_TYPE_TEXT = 0;
    /**
     * 弹窗展示类型：网页
     */
    public static final int POP_TYPE_URL = 1;

    public static final String KEY_UPDATE = "update_data";
    /**
     * 升级 id
     */
    @SerializedName("id")
    public int id;

    /**
     * @描述 标题
     */
    @SerializedName("title")
    public String title;

    /**
     * @描述 内容
     */
    @SerializedName("content")
    public String content;

    /**
     * @描述 升级包地址url
     */
    @SerializedName("url")
    public String url;

    /**
     * @描述 版本号
     */
    @SerializedName("version")
    public String version;

    /**
     * @描述 是否是强制更新
     */
    @SerializedName("force_update")
    public boolean isForceUpdate;

    /**
     * @描述 升级包md5
     */
    @SerializedName("md5")
    public String md5;

    /**
     * @描述 升级类型
     */
    @SerializedName("updatetype")
    public int updateType;

    /**
     * @描述 0:提示文案, 1:弹窗加载网页
     */
    @SerializedName("poptype")
    public int popType;

    /**
     * @描述 http/https 链接
     */
    @SerializedName("popurl")
    public String popUrl;

    /**
     * @描述 开始时间
     */
    @SerializedName("starttime")
    public long startTime;

    /**
     * @描述 结束时间
     */
    @SerializedName("endtime")
    public long endTime;

    /**
     * @描述 是否紧急推送
     */
    @SerializedName("is_urgent")
    public boolean isUrgent;

    /**
     * vivo 更新标记，值为 1 时表示有更新
     */
    @SerializedName("vivo_update")
    private int vivo_update;

    /**
     * True only for exactly 1. A value of 0, any other number, or a missing key (Gson then leaves
     * the int at 0) means no update.
     */
    public boolean hasVivoUpdate() {
        return vivo_update == 1;
    }

}
