/*
 * Two static checks over the render_info elements of an AdDataBean. Both return false for a null
 * bean, a null render_info or an empty element list.
 */
package com.renvozo.business.ads.core.feature.openscreen.presenter;

import android.text.TextUtils;

import com.renvozo.business.ads.core.bean.AdDataBean;

import utils.CollectionUtils;

/**
 * 判断是否为webp动画开屏广告
 *
 */

public class MtbWebpAnimOpenScreenHelper {

    /**
     * 判断页面是不是mtb_webpanim开屏
     *
     * @param adDataBean adDataBean
     * @return true webp anim开屏
     */
    public static boolean isWebpAnimOpenScreen(AdDataBean adDataBean) {
        if (adDataBean != null && adDataBean.render_info != null && !CollectionUtils.isEmpty(adDataBean.render_info.elements)) {
            for (AdDataBean.ElementsBean element : adDataBean.render_info.elements) {
                // Any element with element_type 7 is enough; its resource is not looked at.
                if (element.element_type == 7) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断物料是否是mtb_webpanim，根据资源的后缀判断
     * @param adDataBean adDataBean
     * @return true webp anim广告
     */
    public static boolean isWebpAnimType(AdDataBean adDataBean) {
        if (adDataBean != null && adDataBean.render_info != null && !CollectionUtils.isEmpty(adDataBean.render_info.elements)) {
            for (AdDataBean.ElementsBean element : adDataBean.render_info.elements) {
                // The resource must also be non-empty and end with ".webp". The check is
                // case-sensitive, so "a.webp" matches but "a.WEBP" and "a.webp?x=1" do not.
                if (element.element_type == 7 && !TextUtils.isEmpty(element.resource) && element.resource.endsWith(".webp")) {
                    return true;
                }
            }
        }
        return false;
    }
}
