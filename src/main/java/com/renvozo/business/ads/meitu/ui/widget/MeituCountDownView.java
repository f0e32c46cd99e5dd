/*
 * Countdown view for an in-house ad's splash-page header. The splash delay comes from settings,
 * and the countdown length is computed from the ad data, the cache type and the pass-through type.
 * Skipping reports a startpage_skip event. data, loadParams and dspAdData come from the
 * CountDownView base.
 */
package com.renvozo.business.ads.meitu.ui.widget;

import android.content.Context;
import android.view.ViewGroup;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.utils.StartupCountDownUtils;
import com.renvozo.business.ads.core.view.CountDownView;
import com.renvozo.business.ads.meitu.KitRequest;

import report.AdEventReporter;

import app.settings.SettingsManager;

import com.renvozo.debug.Logger;

/**
 * 自家广告的启动页广告的头部view的倒计时view
 *
 */
public class MeituCountDownView extends CountDownView<AdDataBean> {

    private static final String TAG = "MeituCountDownView";
    private static final boolean DEBUG = Logger.DEBUG;

    public MeituCountDownView(Context context, ViewGroup headerViewParent, AdDataBean adEntity, KitRequest adRequest, SyncLoadParams loadParams) {
        super(context, headerViewParent, adEntity, adRequest, loadParams);
    }

    @Override
    public double getSplashDelay() {
        return SettingsManager.getStartupDelay();
    }

    @Override
    protected int getStartupCountMillsDuration() {
        if (DEBUG) Logger.d(TAG, "Meitu startup adEntity = " + data.toString());
        // Pass-through type falls back to 0 when the load params or their ad index bean are
        // missing.
        int passThroughType = loadParams != null && loadParams.getAdIdxBean() != null ?
                loadParams.getAdIdxBean().pass_through_type : 0;
        // Missing load params fall back to the "default" cache type; the result is in
        // milliseconds, as logged below.
        int splashDuration = StartupCountDownUtils.getCountDownDuration(data, loadParams != null ? loadParams.getLruType() : "default", passThroughType);
        if (DEBUG) {
            Logger.d(TAG, "Meitu count down view splashDuration = " + splashDuration + "ms");
        }
        return splashDuration;
    }

    @Override
    protected void onSkip() {
        if (DEBUG) {
            Logger.d(TAG, "Report meitu count downview clicked");
        }
        // Casts dspAdData to KitRequest for the report, and takes the position id from it as well.
        AdEventReporter.reportEvent("startpage_skip", "2", data, (KitRequest) dspAdData, dspAdData.getAdPositionId(), loadParams);
    }
}
