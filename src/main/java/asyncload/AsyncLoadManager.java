/*
 * Builds the ad_idx request parameter from locally cached ad data, throttles and starts the
 * asynchronous ad-config fetch, and writes the returned position indexes and ad data into local
 * storage. fetchAsyncLoad2 starts an AsyncLoadTask. That task calls getAllAdIdx2 while filling its
 * parameters, and calls insertValue2 on a successful response before reporting back. insertValue2
 * replaces per-position indexes, saves or deletes ad data, queues SDK prefetches, hands
 * background-position asset URLs to a download callback and finally deletes local indexes absent
 * from the response. All members are static and share one lock counter, a timed-out flag and a
 * main-thread reset handler, so no new fetch starts while the counter is above zero.
 */
package asyncload;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.business.ads.core.agent.ResultCallback;
import com.renvozo.business.ads.core.agent.syncload.AdsPrefetchCache;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.AdIdxBean;
import com.renvozo.business.ads.core.bean.AsyncLoadApiBean;
import com.renvozo.business.ads.core.bean.background.UrlBean;
import com.renvozo.business.ads.core.cpm.CpmManager;
import com.renvozo.business.ads.core.cpm.config.DspScheduleInfo;
import com.renvozo.business.ads.core.utils.AdIdxCache;
import com.renvozo.business.ads.meitu.MtbAdSetting;

import app.analytics2.EntityUtils;
import app.ad.data.AdData;
import app.ad.data.AdDataManager;
import app.ad.data.AdIdx;
import app.ad.data.AdIdxManager;
import listener.DspRenderListener;
import app.ads.cache.CacheListener;
import app.ads.cache.MaterialCacheUtils;
import app.settings.SettingsManager;
import com.renvozo.util.ActivityUtils;
import utils.CollectionUtils;
import utils.GsonUtils;
import com.renvozo.debug.Logger;
import fa.ParseUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * mLockCount counts the in-flight fetch plus the material downloads started by saveAdData2, and
 * fetchAsyncLoad2 only proceeds at zero. Once the three-minute reset has run, mTimedOut stays true
 * until the next fetch starts, and callbacks that arrive meanwhile leave the counter untouched.
 * Example: a fetch raises it to 1. insertValue2 runs inside the task before its success callback
 * and starts two downloads that are still pending, giving 3. The success callback lowers it to 2,
 * and the fetch gate reopens once both downloads report back.
 */
public class AsyncLoadManager {
    private static final Boolean DEBUG = Logger.DEBUG;
    private static final String TAG = "AsyncLoadManager";
    /**
     * 通过计数器的控制来实现同步的功能
     */
    private static volatile AtomicInteger mLockCount = new AtomicInteger(0);
    /**
     * 当每请求这么多次才请求一次async内容
     */
    private static int fetchCount = 0;

    /**
     * 锁定超时后为true,此时回调不再递减计数器
     */
    private static boolean mTimedOut = false;

    /**
     * 用于3分钟后归零计数器
     */
    private static final Handler sResetHandler = new Handler(Looper.getMainLooper());

    /***
     * 将本地数据库中的数据转化成拉取数据的param参数
     */
    public static String getAllAdIdx2(List<String> adPositionIds) {
        if (DEBUG) {
            Logger.debug(TAG, "getAllAdIdx() called with: adPositionId = [" + adPositionIds + "]");
        }
        // An empty or null id list yields an empty parameter without reading any stored ad data.
        if (CollectionUtils.isEmpty(adPositionIds)) {
            if (DEBUG) {
                Logger.debug(TAG, "getAllAdIdx() called with: CollectionUtils.isEmpty(adPositionIds)");
            }
            return "";
        }
        // Every stored ad record is loaded; buildRequestParams keeps only those whose resources
        // are already cached.
        List<AdData> allAdMaterials = AdDataManager.getAllAdMaterials();
        return buildRequestParams(allAdMaterials, adPositionIds);
    }

    /**
     * 根据bean类拼接成拉取数据接口需要的param
     */
    private static String buildRequestParams(List<AdData> adDataDBs, List<String> listMainKey) {
        if (DEBUG) {
            Logger.debug(TAG, "changeToRequestParams adDataDBs = " + adDataDBs);
        }
        // The position list, not the ad data, decides the empty result: with no positions nothing
        // is requested even if cached data exists.
        if (CollectionUtils.isEmpty(listMainKey)) {
            if (DEBUG) {
                Logger.debug(TAG, "changeToRequestParams CollectionUtils.isEmpty(adDataDBs) ");
            }
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Each cached record adds positionId:adId:ideaId:beginTime; with empty parts skipped, then
        // each position without a cached record adds just positionId;. Example: positions [A, B]
        // with A cached as ad 10, idea 20, begin time 100 gives A:10:20:100;B;.
        if (!CollectionUtils.isEmpty(adDataDBs)) {
            List<String> listRemoveMainKey = new ArrayList<>();
            // A record counts only when MaterialCacheUtils reports its resources cached; several
            // cached records for one position each add an entry, while the position is noted once
            // for removal.
            for (AdData adData : adDataDBs) {
                //计算本地每一条数据的资源是否存在
                if (adData != null && MaterialCacheUtils.isAdDataResourcesCached(adData)) {
                    //listRemoveMainKey中不存在该广告位id时才添加
                    if (!listRemoveMainKey.contains(adData.getPositionId())) {
                        listRemoveMainKey.add(adData.getPositionId());
                    }

                    if (!TextUtils.isEmpty(adData.getPositionId())) {
                        builder.append(adData.getPositionId());
                    }
                    if (!TextUtils.isEmpty(adData.getAdId())) {
                        builder.append(":").append(adData.getAdId());
                    }
                    if (!TextUtils.isEmpty(adData.getIdeaId())) {
                        builder.append(":").append(adData.getIdeaId());
                    }
                    if (!TextUtils.isEmpty(adData.getBeginTime() + "")) {
                        builder.append(":").append(adData.getBeginTime());
                    }
                    builder.append(";");

                }
            }
            // removeAll edits the caller's list itself, so afterwards the passed list holds only
            // the positions without a cached record.
            listMainKey.removeAll(listRemoveMainKey);
        }
        if (!CollectionUtils.isEmpty(listMainKey)) {
            for (String mainKey : listMainKey) {
                // Empty position ids are skipped so no bare separator is emitted.
                if (TextUtils.isEmpty(mainKey)) {
                    continue;
                }
                builder.append(mainKey).append(";");
            }
        }
        if (DEBUG) {
            Logger.debug(TAG, "changeToRequestParams() called with: builder = [" + builder.toString() + "]");
        }
        return builder.toString();
    }

    public static void fetchAsyncLoad2(final String adPositionId) {
        if (DEBUG) {
            Logger.debug(TAG, "fetchAsyncLoad() called mLockCount = " + mLockCount.get());
        }
        // adPositionId must be non-null. For the position equal to GlobalAdConfig.getStatsUrl(),
        // only every Nth call goes on, where N is SettingsManager.getCarouselNum for it. With N =
        // 3, calls one and two return, and call three resets the shared fetchCount to 0 and
        // continues. Other positions skip this counting.
        if (adPositionId.equals(GlobalAdConfig.getStatsUrl())) {
            fetchCount++;
            int carouselTime = SettingsManager.getCarouselNum(adPositionId);
            if (fetchCount != carouselTime) {
                return;
            }
            fetchCount = 0;
        }
        //只有当计数器的值为0的时候才允许继续发起请求
        if (mLockCount.get() != 0) {
            // An in-flight fetch or a pending material download keeps the counter above zero, so
            // this call is dropped rather than queued.
            return;
        }
        //每次发起请求,计数器的值加一
        mLockCount.incrementAndGet();
        if (DEBUG) {
            Logger.debug(TAG, "fetchAsyncLoad() called with: adPositionId = [" + adPositionId + "] mLockCount = " + mLockCount.get());
        }
        // Clearing the flag lets this request's callbacks and the downloads it triggers decrement
        // the counter again.
        mTimedOut = false;
        //经过3分钟之后再将计数器的值归零,使得下次请求可以发起
        sResetHandler.removeCallbacksAndMessages(null);
        // Any earlier reset is removed first so only one is pending. After 180000 ms (three
        // minutes) the counter is forced back to 0 even if callbacks never arrive, and mTimedOut
        // keeps callbacks arriving afterwards from decrementing it.
        sResetHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    Logger.debug(TAG, "run() called origin mLockCount = " + String.valueOf(mLockCount));
                }
                mTimedOut = true;
                mLockCount.set(0);
            }
        }, 180000L);
        // The task calls insertValue2 before onSuccess, so downloads started there raise the
        // counter before this request's own slot is released by either callback.
        new AsyncLoadTask(new ResultCallback<AsyncLoadApiBean>() {
            @Override
            public void onError(int responseCode, java.lang.Exception e) {
                if (!mTimedOut) {
                    mLockCount.decrementAndGet();
                }

                if (DEBUG) {
                    Logger.debug(TAG, "fetchAsyncLoad onFailure() called with: mLockCount = " + mLockCount.get() + " responseCode = [" + responseCode + "]");
                }
            }

            @Override
            public void onSuccess(AsyncLoadApiBean bean) {
                if (!mTimedOut) {
                    mLockCount.decrementAndGet();
                }
                if (DEBUG) {
                    Logger.debug(TAG, "fetchAsyncLoad onSuccess() called with: mLockCount = " + mLockCount.get() + " responseCode = [" + bean + "], bean = [" + bean + "]");
                }
                // On success the response's local_ip value is handed to EntityUtils.setSessionId.
                EntityUtils.setSessionId(bean.local_ip);
            }
        }).requestAsync2();
    }

    /**
     * 保存拉取异步返回的广告位索引和广告数据
     *
     * @param asyncLoadBean 拉取异步返回的数据
     */
    public static void insertValue2(AsyncLoadApiBean asyncLoadBean) {
        if (DEBUG) {
            Logger.debug(TAG, "insertValue() called with: asyncLoadBean = [" + asyncLoadBean + "]");
        }
        // A null response does nothing, not even the stale-index cleanup at the end.
        if (asyncLoadBean == null) {
            return;
        }
        //对广告位进行处理
        List<AsyncLoadApiBean.PositionListBean> positionList = asyncLoadBean.position_list;
        // The stored index snapshot below is taken before any write, so deleteOldAdIdx2 compares
        // pre-fetch rows with the keys built in this pass. If position_list is null or empty,
        // listMainKey stays empty and every stored index is deleted at the end.
        if (DEBUG) {
            Logger.debug(TAG, "insertValue positionList = " + positionList);
        }
        //本地已有的广告索引
        List<AdIdx> tempListAdIdxDB = AdIdxManager.getAdIdxAll();
        //本次拉取到的广告索引的mainKey
        List<String> listMainKey = new ArrayList<>();

        //如果返回的广告位都是空的,不用重新写入
        if (!CollectionUtils.isEmpty(positionList)) {
            //读取后台位置id
            List<String> listBackgroundPositionId = GlobalAdConfig.getBackgroundPositionIds();
            // Positions listed by GlobalAdConfig.getBackgroundPositionIds() are also gathered into
            // this separate bean, whose asset URLs go to the download callback instead of being
            // downloaded here.
            AsyncLoadApiBean backgroundAsyncBean = new AsyncLoadApiBean();
            AsyncLoadApiBean.PositionListBean positionBean;
            boolean isBackgroundPositionId;
            AdIdxBean adIdxBean;
            for (int i = 0, size = positionList.size(); i < size; i++) {
                positionBean = positionList.get(i);
                if (positionBean == null) {
                    continue;
                }
                //后台广告位id
                isBackgroundPositionId = !CollectionUtils.isEmpty(listBackgroundPositionId) && listBackgroundPositionId.contains(positionBean.position_id);
                // A background position still has its indexes and data processed below; only its
                // material download is skipped, through the flag passed to saveAdData2.
                if (isBackgroundPositionId) {
                    if (CollectionUtils.isEmpty(backgroundAsyncBean.position_list)) {
                        backgroundAsyncBean.position_list = new ArrayList<>();
                    }
                    backgroundAsyncBean.position_list.add(positionBean);
                }
                if (!CollectionUtils.isEmpty(positionBean.ad_idx)) {
                    // Each position's indexes are collected in full and then written with a single
                    // AdIdxCache.replace2 call for that position id.
                    CopyOnWriteArrayList<AdIdx> tempList = new CopyOnWriteArrayList<>();
                    //只对非空的索引计数
                    int orderId = 0;
                    // orderId counts only non-null entries: for ad_idx [X, null, Y], X gets order
                    // 0 and Y order 1, and that order becomes part of each key.
                    for (int j = 0, jsize = positionBean.ad_idx.size(); j < jsize; j++) {
                        adIdxBean = positionBean.ad_idx.get(j);

                        if (adIdxBean == null) {
                            continue;
                        }
                        // 如果是外链 并且 已经开始 并且 没有过期 则预加载
                        if (adIdxBean.isSdk() && adIdxBean.afterBeginTime()
                                && !adIdxBean.isExpired()) {
                            // SDK-type indexes that have begun and not expired are prefetched
                            // through ActivityUtils.post instead of inline.
                            final AdIdxBean finalAdIdxBean = adIdxBean;
                            ActivityUtils.post(new Runnable() {
                                @Override
                                public void run() {
                                    prefetchSdk(finalAdIdxBean);
                                }
                            });
                        }
                        //保存广告id信息广告位
                        adIdxBean.position_id = positionBean.position_id;
                        // The response bean is stamped with its position id and order before
                        // conversion, so the same bean later matched by getAdIdxFromBean2 carries
                        // the position id it compares.
                        adIdxBean.orderId = orderId;
                        AdIdx addIdxDb = new AdIdx(adIdxBean);
                        tempList.add(addIdxDb);
                        orderId++;
                        //获取唯一的字符串，该字符串用于区分当前插入的数据和已经存在数据库中的旧数据
                        String mainKey = addIdxDb.getPositionId() + addIdxDb.getAdId() + addIdxDb.getIdeaId() + addIdxDb.getOrderId();
                        // The key joins position id, ad id, idea id and order with no separator;
                        // deleteOldAdIdx2 keeps a stored index only if its getMainKey() is among
                        // these keys.
                        if (!TextUtils.isEmpty(mainKey)) {
                            //添加到临时数据
                            listMainKey.add(mainKey);
                        }
                    }
                    AdIdxCache.replace2(tempList, positionBean.position_id);
                }

                // ad_data entries are handled after this position's indexes were replaced, and
                // each entry is saved, deleted or only logged according to its own flags.
                if (!CollectionUtils.isEmpty(positionBean.ad_data)) {
                    long start = System.currentTimeMillis();
                    if (DEBUG) {
                        Logger.debug(TAG, "start time = start = " + start + " positionBean.ad_data size = " + positionBean.ad_data.size());
                    }

                    AdDataBean adDataBean;
                    for (int j = 0, jsize = positionBean.ad_data.size(); j < jsize; j++) {
                        adDataBean = positionBean.ad_data.get(j);
                        if (adDataBean == null) {
                            continue;
                        }
                        //对数据是否保存或更新还是不处理(删除)操作,由后台下发的内容决定
                        if (adDataBean.isSaveOrReplace()) {
                            //根据后台返回的adDataBean中的id查询ad_idx中对应的结构体
                            AdIdxBean adIdxFromBean = getAdIdxFromBean2(positionBean.ad_idx, positionBean.position_id, adDataBean.ad_id, adDataBean.idea_id);
                            // Data is saved only when this response has a matching index for the
                            // same position, ad and idea; otherwise it is dropped with a debug
                            // log.
                            if (adIdxFromBean != null) {
                                //保存广告数据及素材
                                saveAdData2(true, adIdxFromBean, adDataBean, isBackgroundPositionId);
                            } else {
                                if (DEBUG) {
                                    Logger.debug(TAG, "insertValue() called with: adIdxFromBean = null positionBean.position_id = [" + positionBean.position_id + "] adDataBean = [" + adDataBean + "]");
                                }
                            }
                        } else if (adDataBean.isNeedDelete()) {
                            // Deletion looks the stored record up by position, ad and idea id and
                            // passes the lookup result straight to AdDataManager.deleteAdData.
                            if (DEBUG) {
                                Logger.debug(TAG, "insertValue() called with: AdDataManager.deleteAdData " + " positionBean.position_id = [" + positionBean.position_id + "] adDataBean = [" + adDataBean + "]");
                            }
                            //删除对应的数据
                            AdDataManager.deleteAdData(AdDataManager.getAdData(positionBean.position_id, adDataBean.ad_id, adDataBean.idea_id));
                        }else{
                            if (DEBUG) {
                                Logger.debug(TAG, "insertValue() called with: error adDataBean = [" + adDataBean + "]");
                            }
                        }
                    }
                    if (DEBUG) {
                        Logger.debug(TAG, "insertValue insert data cost time = " + (System.currentTimeMillis() - start));
                    }
                }
            }
            // Runs once after all positions. getUrlList2 returns null when no background position
            // was seen, and the callback fires only when there are URLs and a callback is
            // registered.
            List<UrlBean> urlList = getUrlList2(backgroundAsyncBean);
            if (!CollectionUtils.isEmpty(urlList) && MtbAdSetting.getInstance().getDataDownloadCallback() != null) {
                if (DEBUG) {
                    Logger.debug(TAG, "insertValue() called with: backgroundAsyncBean = [" + backgroundAsyncBean + "]");
                }
                MtbAdSetting.getInstance().getDataDownloadCallback().onAdDataReturnToDownload(backgroundAsyncBean, urlList);
            }
        }

        //删除本次拉取结果中没有的本地广告索引
        deleteOldAdIdx2(tempListAdIdxDB, listMainKey);
    }

    /**
     * 预拉取外链
     */
    private static void prefetchSdk(final AdIdxBean adIdxBean) {
        if (DEBUG) {
            Logger.debug(TAG, "requestSdk is prefetch adIdxBean = " + adIdxBean);
        }
        if (adIdxBean == null) {
            return;
        }
        // Only priority entries marked is_cache are passed to CpmManager; the index's own priority
        // list is not changed.
        LinkedList<AdIdxBean.PriorityBean> priorities = new LinkedList<AdIdxBean.PriorityBean>();
        // 只保留需要缓存的priority
        for (AdIdxBean.PriorityBean priorityBean : adIdxBean.priority) {
            if (priorityBean != null && priorityBean.is_cache) {
                priorities.add(priorityBean);
            }
        }
        CpmManager manager = CpmManager.getInstance();
        // No prefetch starts if CpmManager is already requesting or already holds a cache for this
        // position, so repeated async loads do not stack a second request.
        if (manager.isRequesting(adIdxBean.getAdPositionId()) ||
                manager.hasCache(adIdxBean.getAdPositionId())) {
            return;
        }
        // The params are flagged as a prefetch and carry the index itself; the timeout and
        // concurrency passed with them come from the index.
        final SyncLoadParams params = new SyncLoadParams();
        params.setAdId(adIdxBean.ad_id);
        params.setAdIdeaId(adIdxBean.idea_id);
        params.setAdPositionId(adIdxBean.getAdPositionId());
        params.setAdIdxBean(adIdxBean);
        params.setPrefetch(true);
        CpmManager.getInstance().request(adIdxBean.getAdPositionId(), params,
                adIdxBean.request_timeout, adIdxBean.concurrent_num, priorities,
                new DspRenderListener() {
                    @Override
                    public void onCpmNetFailure(long clientUserTime, int reason) {
                        // A failure is only passed to the base listener and logged; nothing is
                        // cached.
                        super.onCpmNetFailure(clientUserTime, reason);
                        if (DEBUG) {
                            Logger.debug(TAG, "onCpmNetFailure() called with: clientUserTime = [" + clientUserTime + "], adPositionId = [" + adIdxBean.getAdPositionId() + "]");
                        }
                    }

                    @Override
                    public void onCpmNetSuccess(DspScheduleInfo.DspSchedule schedule) {
                        if (DEBUG) {
                            Logger.debug(TAG, "request3rdCpmPriority 是prefetch onCpmNetSuccess adPositionId = " + adIdxBean.getAdPositionId());
                        }
                        // config 配置
                        if (schedule == null
                                || schedule.getConfig() == null
                                || TextUtils.isEmpty(schedule.getConfig().getDspName())) {
                            return;
                        }
                        if (DEBUG) {
                            Logger.debug(TAG, "onCpmNetSuccess schedule " + schedule);
                        }
                        // Only a schedule whose config names a DSP gets here; the name is set on
                        // the params captured above and stored with them through
                        // AdsPrefetchCache.saveCpmPrefetchInfo.
                        params.setDspName(schedule.getConfig().getDspName());
                        AdsPrefetchCache.saveCpmPrefetchInfo(params, schedule.getConfig().getDspName());
                    }
                });
    }

    /**
     * 返回后台广告位需要下载的视频/图片地址集合
     */
    private static List<UrlBean> getUrlList2(AsyncLoadApiBean backgroundAsyncBean) {
        if (DEBUG) {
            Logger.debug(TAG, "getUrlList() called with: backgroundAsyncBean = [" + backgroundAsyncBean + "]");
        }
        // Null, not an empty list, means no background positions; insertValue2 treats both as
        // nothing to hand off.
        if (backgroundAsyncBean == null || CollectionUtils.isEmpty(backgroundAsyncBean.position_list)) {
            return null;
        }
        List<UrlBean> urlList = new ArrayList<>();

        AsyncLoadApiBean.PositionListBean positionListBean;
        List<AdDataBean> adDatas;
        int positionListBeanSize = backgroundAsyncBean.position_list.size();
        for (int i = 0; i < positionListBeanSize; i++) {
            positionListBean = backgroundAsyncBean.position_list.get(i);
            if (positionListBean == null || CollectionUtils.isEmpty(positionListBean.ad_data)) {
                continue;
            }
            // A position needs both data and indexes, since the pass-through filter below reads
            // the indexes.
            if (CollectionUtils.isEmpty(positionListBean.ad_idx)) {
                continue;
            }
            //pass_through_type为3的广告不下载素材
            List<String> passThrough = new ArrayList<>();
            // Unless GlobalAdConfig.isNeedCacheHotshotBackgroundAdData() is true, ads whose index
            // has pass_through_type 3 are excluded, matched by the string adId,ideaId.
            if (!GlobalAdConfig.isNeedCacheHotshotBackgroundAdData()) {
                for (AdIdxBean adIdxBean : positionListBean.ad_idx) {
                    if (adIdxBean != null && adIdxBean.pass_through_type == 3) {
                        passThrough.add(adIdxBean.ad_id + "," + adIdxBean.idea_id);
                    }
                }
            }
            adDatas = positionListBean.ad_data;
            for (int j = 0, adDatasSize = adDatas.size(); j < adDatasSize; j++) {
                AdDataBean adDataBean = adDatas.get(j);
                if (adDataBean == null || adDataBean.render_info == null
                        || passThrough.contains(adDataBean.ad_id + "," + adDataBean.idea_id)) {
                    continue;
                }
                AdDataBean.RenderInfoBean renderInfo = adDataBean.render_info;
                if (CollectionUtils.isEmpty(renderInfo.elements)) {
                    continue;
                }
                // Each element can add two URLs: its resource, flagged as video when element_type
                // is 1, and its video_first_img as a plain image. Example: a type-1 element with
                // both fields adds a video URL followed by an image URL.
                for (AdDataBean.ElementsBean element : renderInfo.elements) {
                    if (element == null) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(element.resource)) {
                        UrlBean urlBean = new UrlBean();
                        urlBean.setUrl(element.resource);
                        if (element.element_type == 1) {
                            urlBean.setVideo(true);
                        }
                        urlList.add(urlBean);
                    }
                    if (!TextUtils.isEmpty(element.video_first_img)) {
                        UrlBean urlBean = new UrlBean();
                        urlBean.setUrl(element.video_first_img);
                        urlList.add(urlBean);
                    }
                }
            }
        }
        if (DEBUG) {
            Logger.debug(TAG, "getUrlList() called with: urlList = [" + urlList + "]");
        }
        return urlList;
    }

    /**
     * 删除本地存在但本次拉取结果中没有的广告索引
     *
     * @param tempListAdIdxDB 本地已有的广告索引
     * @param listMainKey     本次拉取到的广告索引的mainKey
     */
    private static void deleteOldAdIdx2(List<AdIdx> tempListAdIdxDB,
                                        List<String> listMainKey) {
        if (DEBUG) {
            Logger.debug(TAG, "deleteOldAdIdx() called with: tempListAdIdxDB = [" + tempListAdIdxDB + "], listMainKey = [" + listMainKey + "]");
        }
        if (CollectionUtils.isEmpty(tempListAdIdxDB)) {
            return;
        }
        // With no keys from the response, every stored index is removed through one
        // AdIdxManager.deleteAdIdx call on the whole list; otherwise each stale one goes through
        // deleteAdIdxAsync.
        if (CollectionUtils.isEmpty(listMainKey)) {
            AdIdxManager.deleteAdIdx(tempListAdIdxDB);
            return;
        }
        // A stored index survives only if its getMainKey() equals one of this pass's keys; null
        // rows are left alone.
        for (AdIdx adIdxDB : tempListAdIdxDB) {
            if (adIdxDB != null) {
                //本地遍历的mainkey不存在拉取异步的数据中
                if (!listMainKey.contains(adIdxDB.getMainKey())) {
                    if (DEBUG) {
                        Logger.debug(TAG, "deleteOldAdIdx() called with: adIdxDB = [" + adIdxDB + "]");
                    }
                    AdIdxManager.deleteAdIdxAsync(adIdxDB);
                }
            }
        }
    }

    /**
     * 保存广告数据到db,并按需下载视频,图片等素材
     *
     * @param isFromAsyncLoad 是否预加载
     * @param adIdxBean       对应的idx的信息
     * @param adDataBean      从接口返回的bean数据
     * @param isBackground    是否是后台广告
     */
    public static void saveAdData2(final boolean isFromAsyncLoad,
                                   final AdIdxBean adIdxBean, final AdDataBean adDataBean,
                                   final boolean isBackground) {
        if (DEBUG) {
            Logger.debug(TAG, "saveAdData() called with: isPreload = [" + isFromAsyncLoad + "], adIdxBean = [" + adIdxBean + "], adDataBean = [" + adDataBean + "], isBackgroundPositionId = [" + isBackground + "]");
        }
        if (adIdxBean == null || adDataBean == null) {
            return;
        }
        // The index decides data and materials separately, so data may be stored without materials
        // and the reverse.
        if (adIdxBean.needCacheData()) {
            if (DEBUG) {
                Logger.debug(TAG, "saveAdData() called with: need save ad_data");
            }
            insertAdData2(adDataBean, adIdxBean);
        }
        //非后台广告位才下载素材
        if (adIdxBean.needCacheMaterials() && !isBackground) {
            if (DEBUG) {
                Logger.debug(TAG, "saveAdData() called with: need save materials");
            }
            // Each download raises the shared counter so no new async fetch starts until it
            // reports back; the callbacks below decrement only while mTimedOut is still false.
            if (!mTimedOut) {
                mLockCount.incrementAndGet();
            }
            // Background positions never reach this download; their assets go to the callback from
            // insertValue2 instead. Success and error both release the counter slot taken above.
            MaterialCacheUtils.downloadAdMaterial(
                    false,
                    adIdxBean.getAdPositionId(),
                    adIdxBean,
                    adDataBean,
                    isFromAsyncLoad,
                    adIdxBean.getLruType(),
                    new CacheListener() {
                        @Override
                        public void onSuccess(boolean isSameAd, final long beginTime) {
                            if (!mTimedOut) {
                                mLockCount.decrementAndGet();
                            }
                            if (DEBUG) {
                                Logger.debug(TAG, "6 this log is for no asyncload: mLockCount = [" + mLockCount.get() + "]");
                            }
                            if (DEBUG) {
                                Logger.debug(TAG, "onCacheSuccess() called with:mLockCount = " + mLockCount.get() + "  isSuccessFromCache = [" + isSameAd + "], adDataBean = [" + adDataBean + "]");
                            }
                        }

                        @Override
                        public void onError(int errorCode, final long beginTime) {
                            if (!mTimedOut) {
                                mLockCount.decrementAndGet();
                            }
                            if (DEBUG) {
                                Logger.debug(TAG, "5 this log is for no asyncload: mLockCount = [" + mLockCount.get() + "]");
                            }
                            if (DEBUG) {
                                Logger.debug(TAG, "downloadMaterial onCacheFailed mLockCount = " + mLockCount.get() + " errorCode = " + errorCode + " adDataBean = " + adDataBean);
                            }
                        }
                    });
        }
    }


    /**
     * 预取数据,保存广告素材/数据
     */
    public static void saveAdDataAndMaterial2(final String adPositionId, final boolean isPreload,
                                              final AdIdxBean adIdxBean, final int act_type,
                                              final AdDataBean adDataBean, final CacheListener listener) {
        if (DEBUG) {
            Logger.debug(TAG, "saveAdDataAndMaterial() called with: adPositionId = [" + adPositionId + "], isPreload = [" + isPreload + "], adIdxBean = [" + adIdxBean + "], act_type = [" + act_type + "], adDataBean = [" + adDataBean + "], listener = [" + listener + "]");
        }
        //没有idx信息时使用默认的lru分类
        String getLruType = "default";
        // Without an index the material goes to the "default" LRU bucket; with one, its
        // lru_bucket_id field is used directly rather than getLruType().
        if (adIdxBean != null) {
            getLruType = adIdxBean.lru_bucket_id;
        }
        if (DEBUG) {
            Logger.debug(TAG, "saveAdData() called with: save data and material getLruType = " + getLruType);
        }
        // Unlike saveAdData2, this path leaves the lock counter alone and forwards both outcomes
        // to the optional listener. The first argument is StartupAdClient's isSamePositionId
        // result for this position.
        MaterialCacheUtils.downloadAdMaterial(StartupAdClient.getInstance().isSamePositionId(adPositionId), adPositionId, adIdxBean,
                adDataBean, isPreload, getLruType,
                new CacheListener() {
                    @Override
                    public void onSuccess(boolean isSameAd, long beginTime) {
                        if (DEBUG) {
                            Logger.debug(TAG, "onCacheSuccess() called with: isSuccessFromCache = [" + isSameAd + "], adDataBean = [" + adDataBean + "]");
                        }
                        if (listener != null) {
                            listener.onSuccess(isSameAd, beginTime);
                        }
                    }

                    @Override
                    public void onError(int errorCode, long beginTime) {
                        if (DEBUG) {
                            Logger.debug(TAG, "downloadMaterial onCacheFailed errorCode = " + errorCode + " adDataBean = " + adDataBean);
                        }
                        if (listener != null) {
                            listener.onError(errorCode, beginTime);
                        }
                    }
                });
        // Data is stored after the download is started, and only when act_type is 1 and the index
        // asks for data caching.
        if (act_type == 1
                && adIdxBean != null
                && adIdxBean.needCacheData()) {
            insertAdData2(adDataBean, adIdxBean);
        }
    }

    private static void insertAdData2(AdDataBean adDataBean, AdIdxBean adIdxBean) {
        if (DEBUG) {
            Logger.debug(TAG, "insertAdData() called with: adDataBean = [" + adDataBean + "], expirationTime = [" + adIdxBean.expiration_time + "]");
        }
        if (adDataBean == null || adIdxBean == null) {
            return;
        }
        try {
            // The video duration is computed from the bean and LRU type and written into the bean
            // before it is serialised, so the stored JSON carries it.
            adDataBean.duration = MaterialCacheUtils.getVideoDuration2(adDataBean, adIdxBean.getLruType());

            // The record keeps the index's expiration and update times, the three ids, the bean as
            // JSON, the LRU type and a string of all resources from MaterialCacheUtils.
            AdData adDataDb = new AdData(
                    "", adIdxBean.expiration_time,
                    adIdxBean.update_time,
                    adIdxBean.position_id, adIdxBean.ad_id, adIdxBean.idea_id,
                    GsonUtils.toJson(adDataBean),
                    adIdxBean.getLruType(),
                    MaterialCacheUtils.getAllResourceString2(adDataBean));
            //保存数据
            AdDataManager.insertAdData(adDataDb);
        } catch (Exception e) {
            // Any failure while building or inserting is swallowed, so nothing is stored and the
            // caller is not told.
            if (DEBUG) {
                Logger.debug(TAG, "insertValue JsonResolver.toJson(adDataBean) adDataBean = " + adDataBean + " Exception = " + e.toString());
            }
        }
    }

    private static AdIdxBean getAdIdxFromBean2(List<AdIdxBean> adIdx, String positionId, String adId, String ideaId) {
        if (DEBUG) {
            Logger.debug(TAG, "getAdIdxFromBean() called with: positionId = [" + positionId + "], adId = [" + adId + "], ideaId = [" + ideaId + "] adIdx = [" + adIdx + "]");
        }
        // Returns the first non-null entry whose position, ad and idea ids all match by
        // ParseUtils.isEqual, or null. insertValue2 stamps position_id on these beans first, so
        // entries from the same response can match.
        if (CollectionUtils.isEmpty(adIdx)) {
            return null;
        }
        for (AdIdxBean adIdxBean : adIdx) {
            if (adIdxBean == null) {
                continue;
            }
            if (!ParseUtils.isEqual(adIdxBean.position_id, positionId)) {
                continue;
            }
            if (!ParseUtils.isEqual(adIdxBean.ad_id, adId)) {
                continue;
            }
            if (!ParseUtils.isEqual(adIdxBean.idea_id, ideaId)) {
                continue;
            }
            if (DEBUG) {
                Logger.debug(TAG, "getAdIdxFromBean() called with: adIdxBean = [" + adIdxBean + "]");
            }
            return adIdxBean;
        }
        if (DEBUG) {
            Logger.debug(TAG, "getAdIdxFromBean() called with: return null positionId = [" + positionId + "], adId = [" + adId + "], ideaId = [" + ideaId + "]");
        }
        return null;
    }
}
