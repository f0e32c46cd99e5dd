/*
 * Provides the countdown view used as the AdMob skip button. The countdown length comes from the
 * shared splash delay, and a skip does nothing here beyond a debug log.
 */
package com.renvozo.business.ads.admob.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.dsp.DspRequest;
import com.renvozo.business.ads.core.utils.StartupCountDownUtils;
import com.renvozo.business.ads.core.view.CountDownView;

import logging.Logger2;

public class AdmobCountDownView extends CountDownView<Object> {
    private static final boolean DEBUG = Logger2.DEBUG;

    public AdmobCountDownView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * AdmobSkipButtonGenerator uses this constructor and passes null as the model.
     */
    public AdmobCountDownView(Context context, ViewGroup sourceParent, Object model,
                              DspRequest request, SyncLoadParams syncLoadParams) {
        super(context, sourceParent, model, request, syncLoadParams);
    }

    @Override
    protected int getStartupCountMillsDuration() {
        // The countdown duration, in milliseconds, is the global splash delay from
        // StartupCountDownUtils.
        return StartupCountDownUtils.getSplashDelay();
    }

    @Override
    protected void onSkip() {
        // A skip performs no action in this subclass beyond the debug log.
        if (DEBUG) {
            Logger2.debug("", "Report baidu count downview clicked");
        }
    }
}
