/*
 * Holds one ad's server data: report info, ids, the event_type read by isNeedDelete and
 * isSaveOrReplace, and render info with its list of elements. The static helpers scan
 * render_info.elements for the first video element. urlTotal counts non-empty image and resource
 * strings. FeedBackBean.parseSize turns a "WxH" string into two ints.
 */
package com.renvozo.business.ads.core.bean;

import android.text.TextUtils;

import com.renvozo.business.ads.core.feature.feedback.model.FeedbackItemModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 后台广告数据
 */
public class AdDataBean extends BaseBean {
    /**
     * 当前序列化版本号,用于控制升级后的反序列化
     */
    private static final long serialVersionUID = 468675439558206563L;

    /**
     * These values are compared with ElementsBean.element_type; the video helpers below test only
     * ELEMENT_RES_TYPE_VIDEO.
     */
    public static final int ELEMENT_RES_TYPE_VIDEO = 1;// 视频
    public static final int ELEMENT_RES_TYPE_IMAGE = 2;// 图片
    public static final int ELEMENT_RES_TYPE_TEXT = 3;// 文本
    public static final int ELEMENT_RES_TYPE_BUTTON = 4;// 按钮
    public static final int ELEMENT_RES_TYPE_HOTSPOT = 5;// 热点
    public static final int ELEMENT_RES_TYPE_DOWNLOAD_STYLE = 6;//样式素材
    public static final int ELEMENT_RES_TYPE_WEBP_ANIM = 7;// webp动图

    /**
     * 上报必要信息bean
     */
    public ReportInfoBean report_info;
    public String ad_id;
    public String idea_id;
    /**
     * 用于标识该广告数据是否支持离线预下载的结果
     */
    public boolean isPreload;
    /**
     * 是否为异步查询返回结果
     */
    public boolean isAsync;
    public int event_type;
    public int ad_imp_type;


    public int retryConut = 0;

    /**
     * 广告整体播放时长
     */
    public int duration = -1;
    public RenderInfoBean render_info;
    public List<String> webview_resource;

    public String pass_through_param;

    /**
     * 是否需要删除物料
     *
     * @return boolean true 需要删除，false: 不需要删除
     */
    public boolean isNeedDelete() {
        // event_type 3 means delete, and 1 or 2 mean save or replace. Any other value, including
        // the default 0, makes both checks false.
        return event_type == 3;
    }

    /**
     * @return 是否需要保存或者替换，true 是，false 否
     */
    public boolean isSaveOrReplace() {
        return event_type == 1 || event_type == 2;
    }

    /**
     * A null bean, render_info or elements list gives false; null elements are skipped.
     */
    public static boolean isContainsVideo(AdDataBean adDataBean) {
        if (adDataBean != null && adDataBean.render_info != null
                && adDataBean.render_info.elements != null) {
            List<AdDataBean.ElementsBean> elements = adDataBean.render_info.elements;
            for (AdDataBean.ElementsBean element : elements) {
                if (element == null) {
                    continue;
                }
                if (element.element_type == AdDataBean.ELEMENT_RES_TYPE_VIDEO) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the resource of the first video element in list order, even when that resource is an
     * empty string, and null when there is none.
     */
    public static String getVideoUrl(AdDataBean adDataBean) {
        if (adDataBean != null && adDataBean.render_info != null
                && adDataBean.render_info.elements != null) {
            List<AdDataBean.ElementsBean> elements = adDataBean.render_info.elements;
            for (AdDataBean.ElementsBean element : elements) {
                if (element == null) {
                    continue;
                }
                if (element.element_type == AdDataBean.ELEMENT_RES_TYPE_VIDEO) {
                    return element.resource;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "AdDataBean{" +
                "ad_imp_type=" + ad_imp_type +
                ", report_info=" + report_info +
                ", ad_id=" + ad_id +
                ", idea_id=" + idea_id +
                ", render_info=" + render_info +
                ", isAsync=" + isAsync +
                ", duration=" + duration +
                '}';
    }

    /**
     * Counts the non-empty background plus each element's non-empty bg_img, highlight_img and
     * resource. Example: background set and two elements with only resource, one also with
     * highlight_img, gives 1 + 2 + 1 = 4.
     */
    public int urlTotal() {
        if (render_info == null) {
            return 0;
        }
        int count = 0;
        if (!TextUtils.isEmpty(render_info.background)) {
            count++;
        }
        if (render_info.elements == null) {
            return count;
        }
        for (ElementsBean elementsBean : render_info.elements) {
            if (elementsBean == null) {
                continue;
            }
            if (!TextUtils.isEmpty(elementsBean.bg_img)) {
                count++;
            }
            if (!TextUtils.isEmpty(elementsBean.highlight_img)) {
                count++;
            }
            if (!TextUtils.isEmpty(elementsBean.resource)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 素材元素
     */
    public static class ElementsBean extends BaseBean {
        /**
         * 当前序列化版本号,用于控制升级后的反序列化
         */
        private static final long serialVersionUID = 7160267683745027821L;
        /**
         * These values are meant for asset_type, not element_type.
         */
        public static final int ASSET_TYPE_TITLE = 3;
        public static final int ASSET_TYPE_BUTTON = 5;
        public static final int ASSET_TYPE_TEXT = 4;
        public static final int ASSET_TYPE_AD = 6;
        public int element_type;// 素材元素类型
        /**
         * Defaults to an empty string, which urlTotal does not count.
         */
        public String resource = "";
        public int asset_type;// 创意资产类型
        public int button_type;// 按钮类型
        public String position = "";// 素材区域坐标
        public String background_color;// 背景颜色
        public String text_color;// 字体颜色
        public boolean is_download;// 是否是下载类型
        public String text;// 素材区域文字
        public int font_size;// 素材区域文字大小
        public String bg_img;
        public String highlight_img;
        public int download_type;// 下载类型
        public String link_instructions = "";// 跳转标识参数
        public List<String> click_tracking_url;// 包含点击上报链接
        public String video_first_img;
    }

    /**
     * 渲染信息
     **/
    public static class RenderInfoBean extends BaseBean {
        // 样式2 顶部logo背景为白色
        public static final int BACKGROUND_LOGO_COLOR_WHITE = 2;
        /**
         * 当前序列化版本号,用于控制升级后的反序列化
         */
        private static final long serialVersionUID = 457150805450739464L;
        /**
         * Pairs with BACKGROUND_LOGO_COLOR_WHITE = 2 above.
         */
        public static final int BACKGROUND_LOGO_COLOR_BLACK = 1;
        public static final int BUTTON_HALF_ROUND = 1;// 按钮样式，半圆
        public static final int BUTTON_NORMAL = 0; // 按钮样式，正常状态
        public static final String BACKGROUND_COLOR_DEFAULT = "#000000";

        public List<String> tracking_url;
        public int adjustment_style;
        public String adjustment_padding = "";
        /**
         * 预期广告素材尺寸
         */
        public String preferred_ad_size = "";// 预期广告素材尺寸
        public String content_base_size = "";
        /**
         * 背景图
         */
        public String background = "";
        /**
         * 素材元素
         */
        public List<ElementsBean> elements = new ArrayList<>();
        /**
         * 背景色
         */
        public String background_color;
        /**
         * 灰度色
         */
        public int color_index = -1;

        /**
         * Private, with no setter in this class; it is read only through getTemplate.
         */
        private String template;

        public String clip_area;

        public ClipAreaBean clipAreaBean;

        public FeedBackBean feedback;

        public String getTemplate() {
            return this.template;
        }
    }

    /**
     * 点选反馈
     */
    public static class FeedBackBean extends BaseBean {
        public boolean display;
        public String touch_size;
        public String image_size;
        public String event_type;
        public String event_id;
        /**
         * Exposed through getFeedbackItemModels, which may return null when no list was assigned.
         */
        private List<FeedbackItemModel> submit_list;

        public List<FeedbackItemModel> getFeedbackItemModels() {
            return submit_list;
        }

        /**
         * Splits on a lowercase "x" and uses the first two parts, so "320x50" gives [320, 50] and
         * "320x50x2" also gives [320, 50]. A null or empty string gives null.
         */
        public static int[] parseSize(String str) {
            if (TextUtils.isEmpty(str)) {
                return null;
            }
            int[] wh = new int[2];
            String[] widthHeight = str.split("x");
            // A string without a lowercase "x", such as "320X50", yields one part and returns
            // null.
            if (widthHeight == null || widthHeight.length < 2) {
                return null;
            }
            // Integer.valueOf throws NumberFormatException for a non-numeric or empty part, such
            // as "x50", and the exception is not caught here.
            wh[0] = Integer.valueOf(widthHeight[0]);
            wh[1] = Integer.valueOf(widthHeight[1]);
            return wh;
        }
    }
}
