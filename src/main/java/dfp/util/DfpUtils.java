/*
 * Builds a splash-screen DFP request for one DFP channel key. It reads the unit id for that key
 * from the startup client's node config, and uses a new empty node when none is loaded. The one id
 * it picks is then copied into every regional unit id field of the request.
 */
package dfp.util;

import android.text.TextUtils;

import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.business.ads.core.dsp.adconfig.StartupLanvaLinNode;
import com.renvozo.business.ads.dfp.DfpRequest;

import logging.Logger2;

/**
 * dfp帮助类
 *
 *
 */
public class DfpUtils {
    private static final String TAG = "DfpUtils";
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * 创建一个开屏dfp请求。
     * @param realDfpUnitKey dfp渠道key
     * @return 返回DfpRequest
     */
    public static DfpRequest createDfpAd(String realDfpUnitKey) {
        StartupLanvaLinNode startupLanvaLinNode = StartupAdClient.getInstance().getLanvaLinNode();
        if (null == startupLanvaLinNode) {
            if (DEBUG) {
                Logger2.error(TAG, "startupLanvaLinNode == null !");
            }
            startupLanvaLinNode = new StartupLanvaLinNode();
        }

        String unitId = null;
        // Keys match regardless of case; any key other than these five leaves unitId null, which
        // the next step turns into an empty string.
        if ("dfp".equalsIgnoreCase(realDfpUnitKey)) {
            unitId = startupLanvaLinNode.getDfpUnitId();
        } else if ("dfp_tw".equalsIgnoreCase(realDfpUnitKey)) {
            unitId = startupLanvaLinNode.getDfpTwUnitId();
        } else if ("dfp_mo".equalsIgnoreCase(realDfpUnitKey)) {
            unitId = startupLanvaLinNode.getDfpMOUnitId();
        } else if ("dfp_hk".equalsIgnoreCase(realDfpUnitKey)) {
            unitId = startupLanvaLinNode.getDfpHKUnitId();
        } else if ("dfp_hw".equalsIgnoreCase(realDfpUnitKey)) {
            unitId = startupLanvaLinNode.getDfpHWUnitId();
        }

        if (TextUtils.isEmpty(unitId)) {
            if (DEBUG) {
                Logger2.error(TAG, "unitId == null !");
            }
            unitId = "";
        }

        // The same unitId fills all five regional fields, so the request carries only the id
        // chosen for realDfpUnitKey; the key itself is passed on in its original case.
        DfpRequest dfpRequest = new DfpRequest.DfpRequestBuilder()
                .setAdPositionId(StartupAdClient.getInstance().getPositionId())
                .setPageId("startup_page_id")
                .setRequestType("1")
                .setPageType("share")
                .setDfpUiType("ui_type_splash")
                .setDfpUnitId(unitId)
                .setDfpMoUnitId(unitId)
                .setDfpTwUnitId(unitId)
                .setDfpHkUnitId(unitId)
                .setDfpHwUnitId(unitId)
                .setDfpUnitKey(realDfpUnitKey)//dfp渠道key
                .build();
        return dfpRequest;
    }

}
