/*
 * Process-wide singleton that decides whether the carp pendant may show and moves its one pendant
 * view between page containers. attach records the page name, checks the config switches, the
 * three-show cap and login state, then re-parents the pendant into the given root, starts its
 * animations and counts the show. It observes the given Lifecycle so the pendant is removed on
 * pause. Until setConfig supplies a config, isEnabled is false and nothing attaches.
 */
package com.renvozo.community.ui.redpacket.redpacket;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import account.eventbus.AccountSdkFacade;
import com.renvozo.mtcommunity.common.bean.InitBean;

import app.bridge.ModuleBridge;

import app.abtest.AdConfig;
import app.launch.HomeStyleHelper;

import java.util.ArrayList;
import java.util.List;

public class FancyCarpHelper implements LifecycleObserver {
    private FancyCarpPendantView pendantView;

    /**
     * Created on the first getInstance call without locking, so one instance is guaranteed only
     * when all calls come from a single thread.
     */
    private static FancyCarpHelper instance;
    /**
     * Incremented on each counted attach and never reset here, so after three shows attach refuses
     * for the life of the process.
     */
    private int showCount = 0;
    private List<String> pageList = new ArrayList<>();
    private String pageName;
    private boolean started = false;
    private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private InitBean.FancyCarpConfig config;
    private Lifecycle lifecycle;
    private RelativeLayout.LayoutParams pendantParams;
    private FrameLayout.LayoutParams pendantFrameParams;

    private FancyCarpHelper() {
    }

    public static FancyCarpHelper getInstance() {
        if (instance == null) {
            instance = new FancyCarpHelper();
        }
        return instance;
    }

    /**
     * The observer is unregistered here, so after resuming a page must call attach again to get
     * the pendant back.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onPause() {
        if (lifecycle != null) {
            lifecycle.removeObserver(this);
        }
        removePendant();
    }

    public boolean isEnabled() {
        // All five conditions must hold; a null config, before setConfig, short-circuits to false.
        return config != null && config.getMasterSwitch() == 1 && HomeStyleHelper.shouldUseNewHomePage() && AdConfig.Companion.getRedPacketMode() == 1
                && ModuleBridge.isNeedShowWallet();
    }

    /**
     * 把单例挂件添加到指定页面的容器中
     */
    public boolean attach(Lifecycle lifecycle, ViewGroup rootView, String pageName) {
        // An empty name keeps the previous page name, so the pendant keeps choosing tips for the
        // last named page.
        if (!TextUtils.isEmpty(pageName)) {
            this.pageName = pageName;
        }
        // 开关未开、展示次数已满或未登录时不展示
        if (!canShow() || showCount >= 3 || !AccountSdkFacade.isLoggedIn()) {
            return false;
        }

        // Returns true even when no pendant view exists; then nothing is added, started or
        // counted.
        if (pendantView != null) {
            pendantView.setPageName(this.pageName);
            // Detaches from the old parent first, since a View that still has a parent cannot be
            // added to another.
            removePendant();
            if (this.lifecycle != null) {
                this.lifecycle.removeObserver(this);
            }
            this.lifecycle = lifecycle;
            this.lifecycle.addObserver(this);

            // Only RelativeLayout and FrameLayout roots receive the pendant; for other roots it is
            // not added, yet the animations still start and the show is counted.
            if (rootView instanceof RelativeLayout) {
                rootView.addView(pendantView, pendantParams);
            } else if (rootView instanceof FrameLayout) {
                rootView.addView(pendantView, pendantFrameParams);
            }
            startPendant();
            showCount++;
        }
        return true;
    }


    /**
     * 手动移除悬浮窗
     */
    public void removePendant() {
        // Stops the animations before detaching, so the endless animator stops posting tip
        // switches to the detached view.
        if (pendantView != null && pendantView.getParent() != null) {
            pendantView.stopAnimations();
            ((ViewGroup) pendantView.getParent()).removeView(pendantView);
        }
    }


    public boolean canShow() {
        return isEnabled() && config.getPendantSwitch() == 1 && showCount < 3;

    }

    public void setConfig(InitBean.FancyCarpConfig config) {
        // A null argument is ignored, so once a config is set it cannot be cleared through this
        // method.
        if (config != null) {
            this.config = config;
        }
    }

    public void startPendant() {
        if (pendantView != null) {
            pendantView.startAnimations();
        }
    }
}
