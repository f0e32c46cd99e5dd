/*
 * Builds an AdmobCountDownView, sizes it, and adds it as a child of the given layout, returning
 * the new view. The parent must be an MtbBaseLayout because it is cast to one.
 */
package com.renvozo.business.ads.admob.ui;

import android.view.ViewGroup;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.dsp.DspRequest;
import com.renvozo.business.ads.core.view.CountDownView;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

import com.renvozo.util.ActivityUtils;
import logging.Logger2;

public class AdmobSkipButtonGenerator {

    private static final boolean DEBUG = Logger2.DEBUG;
    private DspRequest dspAd;
    private final SyncLoadParams syncLoadParams;

    public AdmobSkipButtonGenerator(DspRequest dspAd, SyncLoadParams syncLoadParams) {
        this.dspAd = dspAd;
        this.syncLoadParams = syncLoadParams;
    }

    public AdmobCountDownView generatorSkipView(ViewGroup parent) {
        // The padding is 6 dp vertical and 12 dp horizontal, converted to pixels for the parent's
        // display.
        int height = ActivityUtils.dip2px(parent.getContext(), 6.0F);
        int width = ActivityUtils.dip2px(parent.getContext(), 12.0F);

        // There is no model for the skip button, so null is passed; the request and sync-load
        // params go to the countdown view.
        AdmobCountDownView view = new AdmobCountDownView(parent.getContext(), parent, null, dspAd, syncLoadParams);
        view.setPadding(width, height, width, height);
        view.setLayoutParams(CountDownView.createLayoutParams(parent));

        // This cast throws ClassCastException if parent is not an MtbBaseLayout.
        MtbBaseLayout baseLayout = (MtbBaseLayout) parent;
        // The view is registered as the layout's window-attach presenter before it is added to the
        // layout.
        baseLayout.setWindowAttachPresenter(view);
        parent.addView(view);

        if(DEBUG)
        {
            Logger2.debug("AdmobSkipButtonGenerator","generatorSkipView  add skip button complete");
        }
        return view;
    }

}
