/*
 * Opens an ad's link URI in one of two ways: for a regular ad with its AdParams, or for a
 * background ad known only by its ad position id. Both paths hand the launch to
 * MtbAdSingleMediaViewGroup. The background path first looks up the report info stored for that
 * position in MtbDataManager.reportInfoMap.
 */
package com.renvozo.business.ads.meitu;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.renvozo.business.ads.core.MtbDataManager;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.background.BackgroundReportInfoBean;
import com.renvozo.business.ads.meitu.data.AdParams;
import com.renvozo.business.ads.meitu.ui.widget.MtbAdSingleMediaViewGroup;

import utils.MtbLog;

public class MtbAdLinkUtils {

    private static final boolean DEBUG = MtbLog.DEBUG;
    private static final String TAG = "MtbAdLinkUtils";

    public static void launchByUri(Context context, Uri linkUri, AdParams adParams, View v) {
        MtbAdSingleMediaViewGroup.handleAdClick2(context, linkUri, adParams, v);
    }

    public static void launchByUriBackground(Context context, Uri linkUri, View v, String adPositionId) {
        if (DEBUG) {
            MtbLog.d(TAG, "launchByUriBackground() called with: context = [" + context + "], linkUri = [" + linkUri + "], v = [" + v + "], adPositionId = [" + adPositionId + "]");
        }
        BackgroundReportInfoBean backgroundReportInfoBean = MtbDataManager.reportInfoMap.get(adPositionId);
        if (DEBUG) {
            MtbLog.d(TAG, "logBackgroundImpression() called with: backgroundReportInfoBean = [" + backgroundReportInfoBean + "]");
        }
        // With no stored entry for the position, or no sync params on it, nothing is launched.
        if (backgroundReportInfoBean == null || backgroundReportInfoBean.syncLoadParams == null) {
            return;
        }
        SyncLoadParams syncLoadParams = backgroundReportInfoBean.syncLoadParams;
        // Passes the stored sync params together with their own report info, and null as the fifth
        // argument.
        MtbAdSingleMediaViewGroup.launchByUri2(context, linkUri, syncLoadParams, syncLoadParams.getReportInfoBean(), null, v);
    }

}
