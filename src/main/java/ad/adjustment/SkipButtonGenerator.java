/*
 * Creates the countdown skip button for an ad container. Padding of 12dp horizontal and 6dp
 * vertical is converted to pixels, and the view takes CountDownView's layout params for that
 * container. It is then registered as the container's window attach presenter and added to it. The
 * container must be an MtbBaseLayout, since it is cast to one, and every skip view receives the
 * request and load params from the constructor.
 */
package ad.adjustment;

import android.view.ViewGroup;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.view.CountDownView;
import com.renvozo.business.ads.core.view.MtbBaseLayout;
import com.renvozo.business.ads.meitu.KitRequest;
import com.renvozo.business.ads.meitu.ui.widget.MeituCountDownView;

import com.renvozo.util.ActivityUtils;
import com.renvozo.debug.Logger;

/**
 * 跳过view生成器
 */
public final class SkipButtonGenerator {
    private static final String TAG = "MtbAdSkipButtonSingleGenerator";
    private static final boolean DEBUG = Logger.DEBUG;

    private KitRequest adCallbackHolder;
    private final SyncLoadParams loadParams;

    public SkipButtonGenerator(final KitRequest adLoadListenerHolder, final SyncLoadParams loadParams) {
        this.adCallbackHolder = adLoadListenerHolder;
        this.loadParams = loadParams;
    }

    /**
     * 生成跳过按钮
     *
     * @param adDataBean  广告数据
     * @param adContainer 广告容器
     */
    public MeituCountDownView generateSkipView(AdDataBean adDataBean, ViewGroup adContainer) {
        if (DEBUG) {
            Logger.debug(TAG, "[CountDown3][generatorSkipView] start");
        }
        int horizontalPadding = ActivityUtils.dpToPx(adContainer.getContext(), 12f);
        int verticalPadding = ActivityUtils.dpToPx(adContainer.getContext(), 6f);
        MeituCountDownView skipView = new MeituCountDownView(adContainer.getContext(), adContainer, adDataBean,adCallbackHolder,loadParams);
        skipView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // Params are set before addView, so the container keeps them instead of generating default
        // ones.
        skipView.setLayoutParams(CountDownView.createLayoutParams(adContainer));
        ((MtbBaseLayout) adContainer).setWindowAttachPresenter(skipView);
        adContainer.addView(skipView);
        if (DEBUG) {
            Logger.debug(TAG, "[CountDown3][generatorSkipView]  add skip button complete");
        }
        return skipView;
    }

}
