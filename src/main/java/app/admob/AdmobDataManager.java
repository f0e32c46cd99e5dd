/*
 * Static entry point for the Admob flow: it keeps an in-memory map from unit id to page id and
 * forwards image caching, preloading and click reporting to AdmobImageUtils, AdmobNativeLoader and
 * AdmobClickReporter. The map is a plain HashMap shared by every caller, with no synchronization
 * in this class. cachePageId has to run for a unit before getPageId can return anything but an
 * empty string, and the loader's click handler skips click reporting when that lookup is empty.
 */
package app.admob;

import android.text.TextUtils;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.dsp.DspRequest;

import app.ads.listener.AdLoadCallback2;
import adcallback.AdLoadListener;
import logging.Logger2;

import java.util.HashMap;
import java.util.Map;

/**
 * admob广告内存缓存及点击回传管理类
 */
public final class AdmobDataManager {
    private static final boolean DEBUG = Logger2.DEBUG;
    /**
     * Entries are only added, never removed here, so they last for the life of the process.
     */
    private static final Map<String, String> pageIdMap = new HashMap<>(); // key：unitId,
                                                                                          // value:mPageId

    /**
     * 以unitId为key，保存mPageId到内存中
     */
     public static void cachePageId(String unitId, String mPageId) {
        if (DEBUG)
            Logger2.d("MtbAdmobDataManager", "getPageId unitId=" + unitId + ", mPageId=" + mPageId);
        // First write wins: cachePageId("u1","p1") then cachePageId("u1","p2") leaves "p1". A null
        // or empty unitId or mPageId is ignored.
        if (!TextUtils.isEmpty(unitId) && !TextUtils.isEmpty(mPageId) && !pageIdMap.containsKey(unitId)) {
            pageIdMap.put(unitId, mPageId);
        }
    }

    /**
     * 缓存admob封装的图片
     */
    public static void cacheImage(String adPositionId, SyncLoadParams params, NativeContentAd nativeContentAd,
            AdLoadCallback2 mAdLoadCallback2) {
        if (DEBUG)
            Logger2.d("MtbAdmobDataManager", "cacheAdmobImage nativeContentAd=" + nativeContentAd);
        AdmobImageUtils.cacheNativeImage(adPositionId, nativeContentAd, params, mAdLoadCallback2);
    }

    /**
     * 通过unitId获取mPageId
     *
     * @return mPageId
     */
    public static String getPageId(String unitId) {
        if (DEBUG)
            Logger2.d("MtbAdmobDataManager", "getPageId unitId=" + unitId);
        // Returns an empty string, not null, for an empty or unknown unit id, so callers can test
        // the result with TextUtils.isEmpty.
        if (!TextUtils.isEmpty(unitId) && pageIdMap.containsKey(unitId)) {
            return pageIdMap.get(unitId);
        }
        return "";
    }

    /**
     * 针对unitId预加载admob广告
     */
    public static void preload(String unitId, DspRequest admobRequest, SyncLoadParams params,
            MtbClickCallback callback, AdLoadCallback2 mAdLoadCallback2, AdLoadListener adLoadlistener) {
        if (DEBUG)
            Logger2.d("MtbAdmobDataManager", "preload unitId=" + unitId + ", adPositionId=" + admobRequest.getAdPositionId());
        // A new loader is built on each call; its constructor reads
        // admobRequest.getAdPositionId(), so admobRequest must not be null.
        AdmobNativeLoader admobNativeLoader = new AdmobNativeLoader(admobRequest, params, callback);
        admobNativeLoader.load(unitId, mAdLoadCallback2, adLoadlistener);
    }

    /**
     * 回传admob点击
     */
    public static void reportClick(final String adPositionId, String pageType, String unitId, String loadType,
            DspRequest admobRequest, SyncLoadParams params) {
        // The value received as adPositionId is passed on as the page id, so an empty value means
        // no click record is sent.
        AdmobClickReporter.reportAdClick(adPositionId, pageType, unitId, loadType, admobRequest, params);
    }
}
