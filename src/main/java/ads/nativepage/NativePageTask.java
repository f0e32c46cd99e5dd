/*
 * Sends a POST asking a server for a native page ad, then loads the returned ad data before it
 * answers the caller. The constructor stores the callback and the request's position. fillParams
 * adds a fresh join id and that position to the request parameters. performRequest wraps the
 * network call so that each outcome moves to the main UI thread, and handleResponse parses the
 * body and passes the ad data to AdDataHelper. Every callback call runs on the main thread, except
 * the error raised at once by the constructor.
 */
package ads.nativepage;

import androidx.annotation.NonNull;

import com.renvozo.business.ads.core.agent.AdDataHelper;
import com.renvozo.business.ads.core.agent.OkHttpClientTask;
import com.renvozo.business.ads.core.agent.ResultCallback;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.SyncLoadApiBean;
import com.renvozo.business.ads.meitu.KitRequest;

import com.renvozo.util.ActivityUtils;
import utils.GsonUtils;
import logging.Logger2;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.net.download.StringResponseHandler;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.grace.http.impl.HttpResponseHandler;

public class NativePageTask extends OkHttpClientTask<SyncLoadApiBean> {

    /**
     * Regenerated on every fillParams call, so it holds only the id sent with the most recent
     * request.
     */
    private String adJoinId;
    /**
     * Stays null when the constructor got a null request, and fillParams then puts a null value
     * under position.
     */
    String position;
    @NonNull
    private ResultCallback<SyncLoadApiBean> callback;

    /**
     * A null request is reported at once, from inside the constructor, on the calling thread and
     * with code 0. The task is still built, with position left null.
     */
    public NativePageTask(final KitRequest request, final String urlRequest, @NonNull ResultCallback<SyncLoadApiBean> callback) {
        super("POST", urlRequest);
        this.callback = callback;

        if (request == null) {
            callback.onError(0, new RuntimeException("AdsNativePageTask request is null"));
        } else {
            position = request.getAdPositionId();
            if (DEBUG2) {
                Logger2.debug("AdsNativePageTask", "renderNativePage AdsNativePageTask start.");
            }
        }
    }

    @Override
    protected void fillParams(Map<String, String> params) {
        // A random UUID for each fill, so two requests from the same task get different join ids.
        adJoinId = UUID.randomUUID().toString();
        params.put("ad_join_id", adJoinId);
        params.put("position", position);
    }


    @Override
    protected void performRequest(String requestUrl, String json, HttpResponseHandler callback){
        if (DEBUG2) {
            Logger2.debug("AdsNativePageTask", "renderNativePage AdsNativePageTask requestAsyncInternal.");
        }

        super.performRequest(requestUrl, json, new StringResponseHandler() {
            @Override
            public void onException(HttpRequest2 request, Exception e) {
                if (DEBUG2) {
                    Logger2.warn("AdsNativePageTask", "[requestAsyncInternal] onException.");
                }

                // Network exceptions carry no status, so the error goes out with code 0 and a
                // fixed message. The exception itself is not passed on.
                ActivityUtils.runOnMainUIAtFront(new Runnable() {
                    @Override
                    public void run() {
                        NativePageTask.this.callback.onError(0, new RuntimeException("网络不给力，歇会儿再试试吧"));
                    }
                });
            }

            @Override
            public void onResponse(final int commonCode, final Map<String, List<String>> responseHeaders, final String response) {
                if (DEBUG2) {
                    Logger2.debug("AdsNativePageTask", "[requestAsyncInternal] onResponse.");
                }

                // commonCode and response are final so this Runnable can capture them, and parsing
                // and the follow-up ad load start from the main thread.
                ActivityUtils.runOnMainUIAtFront(new Runnable() {
                    @Override
                    public void run() {
                        if (DEBUG2) {
                            Logger2.debug("AdsNativePageTask", "[requestAsyncInternal] runOnMainUIAtFront, doResponse.");
                        }
                        NativePageTask.this.handleResponse(commonCode, response);
                    }
                });
            }
        });
    }

    /**
     * The status code is not checked here: the parsed body alone decides the outcome, and
     * commonCode only reaches onError. For example, a 500 response whose body still parses with
     * ad_data and ad_idx goes on to load the ad.
     */
    private void handleResponse(final int commonCode, final String serverResponse){
        if (DEBUG2) {
            Logger2.debug("AdsNativePageTask", "renderNativePage AdsNativePageTask response : " + serverResponse);
        }

        SyncLoadApiBean syncBean = GsonUtils.fromJson(serverResponse, SyncLoadApiBean.class);
        // The bean, ad_data and ad_idx must all be non-null. ad_idx supplies the LRU type passed
        // to requestAd, so a body without it fails here rather than with a NullPointerException
        // below.
        if (syncBean != null && syncBean.ad_data != null && syncBean.ad_idx != null) {
            // The ad data is loaded under the fixed id "-1", and the task succeeds only after this
            // load calls back. onSuccess receives the parsed syncBean, not the loaded AdDataBean.
            AdDataHelper.requestAd("-1", syncBean.ad_data, new AdDataHelper.AdDataResultCallback() {
                        @Override
                        public void onLoadSuccess(final String s, final AdDataBean adDataBean, boolean b, long l) {
                            if(DEBUG2){
                                Logger2.debug("AdsNativePageTask", "[doResponse] downloadNativePage loadBean cacheSuccess.");
                            }
                            ActivityUtils.runOnMainUIAtFront(new Runnable() {
                                @Override
                                public void run() {
                                    if (DEBUG2) {
                                        Logger2.debug("AdsNativePageTask", "[doResponse] downloadNativePage loadBean cacheSuccess runOnMainUIAtFront.");
                                    }
                                    callback.onSuccess(syncBean);
                                }
                            });
                        }

                        @Override
                        public void onLoadFailed(String s, AdDataBean adDataBean, int i, long l) {
                            if(DEBUG2){
                                Logger2.warn("AdsNativePageTask", "[doResponse] downloadNativePage loadBean cacheFail.");
                            }
                            ActivityUtils.runOnMainUIAtFront(new Runnable() {
                                @Override
                                public void run() {
                                    if (DEBUG2) {
                                        Logger2.warn("AdsNativePageTask", "[doResponse] downloadNativePage loadBean cacheFail runOnMainUIAtFront.");
                                    }
                                    // The load's own error code is dropped, and the HTTP
                                    // commonCode is reported instead.
                                    callback.onError(commonCode, new RuntimeException("AdsLoadHelper.cacheNativePageAdsData onCacheFailed"));
                                }
                            });
                        }
                    }
                    , syncBean.ad_idx.getLruType());
        } else {
            if (DEBUG2) {
                Logger2.warn("AdsNativePageTask", "[doResponse] loadBean is null! return.");
            }
            // No thread hop is needed, because handleResponse already runs inside the main-thread
            // Runnable posted by onResponse.
            callback.onError(commonCode, new RuntimeException("数据错误syncLoadApiBean == null || syncLoadApiBean.ad_data == null || syncLoadApiBean.ad_idx == null"));
        }
    }
}
