/*
 * A lazily created singleton that keeps the latest ActiveCommonBean delivered by
 * CommonActiveHelper. registerListener hands updateBean to the loader, which stores each bean and
 * preloads its Lottie resources. isActive and getActiveAid then read that stored bean.
 */
package com.renvozo.community.ui.redpacket.redpacket.login;

import com.renvozo.community.ui.redpacket.redpacket.ActiveCommonBean;

import kotlin.Unit;

public class ActiveRedPacketController extends ActiveBannerController {
    private static boolean initialized;
    private static ActiveRedPacketController instance = null;
    private ActiveCommonBean activeBean = new ActiveCommonBean();

    private ActiveRedPacketController() {
        initialized = false;
    }

    public static ActiveRedPacketController getInstance() {
        if (instance == null) {
            instance = new ActiveRedPacketController();
        }
        return instance;
    }

    /**
     * Each delivery replaces the previous bean, so the latest load wins.
     */
    private Unit updateBean(ActiveCommonBean bean) {
        activeBean = bean;
        CommonActiveHelper.INSTANCE.preloadLottieResources(bean);
        return null;
    }

    public int getActiveAid() {
        // Reports 0 while the bean lacks float info. The narrowing cast keeps only the low 32 bits
        // of the long aid.
        return isActive() && activeBean != null ? (int) activeBean.getAid() : 0;
    }

    public boolean isActive() {
        return isBeanAvailable(activeBean);
    }

    public void registerListener() {
        CommonActiveHelper.INSTANCE.loadActiveData(this::updateBean);
    }

}
