/*
 * Static entry point of the immersive ad SDK. init must run first: it enables ImmersiveConfig,
 * gives ToastUtil the application on the main thread, stores the context and version in
 * AdContextProvider and registers the scheme component. The open and deep-link methods each return
 * silently while ImmersiveConfig is not available. The deprecated overloads pack loose ids into an
 * AdvertisementModel and forward to the model-based methods, which hand off to AdPageLauncher.
 * Callbacks and the app white list are stored in AdContextProvider and AppWhiteListManager for
 * later handling.
 */
package com.renvozo.immersive.ad;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;

import com.renvozo.immersive.ad.bean.AdvertisementModel;
import com.renvozo.immersive.ad.callback.SchemeCallback;
import com.renvozo.immersive.ad.data.prefetch.AdDataPrefetcher;
import com.renvozo.immersive.ad.ui.AdPageLauncher;
import com.renvozo.immersive.ad.util.AdLogger;
import com.renvozo.immersive.ad.util.ImmersiveConfig;
import com.renvozo.immersive.ad.util.ParamChecker;
import com.renvozo.mtcpweb.LaunchWebParams;
import com.renvozo.mtcpweb.constants.ContentType;
import com.renvozo.schemetransfer.MTSchemeTransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ad.deeplink.AdvertiseWebLauncher;
import ad.deeplink.DeepLinkLauncher;
import toast.ToastUtil;
import app.uri.UriCallback;
import app.uri.UriHandler;
import scheme.AppWhiteListManager;

/**
 * ImmersiveAd入口类
 * <p>
 * 初始化
 * <p>
 * {@link MTImmersiveAD#init(Application, int)} 必须
 * 传入：
 * 1、{@link android.app.Application}
 * <p>
 * 打开广告页面
 * <p>
 * {@link MTImmersiveAD#openImmersiveAdPage(View, String, String, String, String, int)}
 * 必须
 * 只需传入
 * 1、pageId：打开的广告页type编号
 * 2、adId:(广告活动垂直领域id)
 * 3、ideaId：广告素材id
 * 4、html5Url：广告H5地址
 * 其他数据为打开广告页面所需要的回传和信息上报参数
 * <p>
 * {@link MTImmersiveAD#setSchemeCallback(SchemeCallback)}
 * 可选
 * scheme回调，
 * 当用户在广告内点击关闭按钮、应下载但是未配置下载工具时、点击了广告内的scheme链接等情况
 * 将会触发此接口，由外部决定下一步行为
 * <p>
 * {@link MTImmersiveAD#prefetchImmersiveAdData(String)}
 * 提前请求广告数据
 * 可节省广告打开时的等待时间，给用户更好的体验
 * <p>
 * {@link MTImmersiveAD#setAppWhiteList(ArrayList, UriHandler)}
 * <p>
 * {@link MTImmersiveAD#openDeepLinkInterceptDialog(Context, Uri, boolean, boolean, ContentType, int, UriCallback)}
 * DeeplinkLauncher添加后的处理
 */
public class MTImmersiveAD {
    /**
     * Starts from AdLogger.debug; init with a versionType below 3 sets it true for the rest of the
     * process, and it is never reset.
     */
    private static boolean      DEBUG   = AdLogger.debug;
    private static final String TAG     = "MTImmersiveAD";
    /**
     * Component key under which AdSchemeComponent is registered with MTSchemeTransfer.
     */
    private static final String SDK_TAG = "imad";

    /**
     * 初始化广告类，传入application
     *
     * @param application {@link Application}
     */
    public static void init(Application application) {
        // Uses version type 3, the lowest value that does not force debug logging.
        init(application, 3);
    }

    public static void init(final Application application, int versionType) {
        // This runs before the already-initialized check, so even a repeated init call can turn
        // logging on.
        if (versionType < 3) {
            DEBUG = true;
        }
        if (DEBUG) {
            AdLogger.log(TAG, "init() called with: application = [" + application + "], versionType = [" + versionType + "]");
        }

        // A stored context means init already ran, so later calls skip setup and registration and
        // never register the component twice.
        if (null != AdContextProvider.getContext()) {
            return;
        }
        ImmersiveConfig.getInstance().setEnabled(true);
        // ToastUtil is set on the main thread; from another thread it is posted to the main looper
        // and takes effect only when that message runs.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            ToastUtil.setContext(application);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.setContext(application);
                }
            });
        }
        // The context is stored after ImmersiveConfig is enabled and just before registration, so
        // the early-return check above sees it only once setup is done.
        AdContextProvider.init(application, versionType);
        MTSchemeTransfer.getInstance().registerComponet(SDK_TAG, new AdSchemeComponent());
    }


    /**
     * 回调
     *
     * @param mtImAdSchemeCallback {@link SchemeCallback}
     */
    public static void setSchemeCallback(SchemeCallback mtImAdSchemeCallback) {
        if (DEBUG) {
            AdLogger.log(TAG, "setSchemeCallback() called with: mtImAdSchemeCallback = [" + mtImAdSchemeCallback + "]");
        }
        AdContextProvider.setSchemeCallback(mtImAdSchemeCallback);
    }

    /**
     * 广告预请求数据，打开Activity之前进行请求，节省广告打开时的等待时间，使之更加的流畅
     *
     * @param pageId
     */
    public static void prefetchImmersiveAdData(@NonNull String pageId) {
        if (DEBUG) {
            AdLogger.log(TAG, "prefetchImmersiveAdData() called with: pageId = [" + pageId + "]");
        }
        // The pageId is the page type to request ahead of opening the ad page, so the data can be
        // ready when it opens.
        AdDataPrefetcher.prefetch(pageId, true);
    }

    /**
     * 打开一个在线的html5，使用官方提供的线上控件加载
     *
     * @param context 上下文，可以不是Activity
     * @param params  参照{@link LaunchWebParams}构建
     */
    public static void openOnlineWebActivity(@NonNull Context context, @NonNull LaunchWebParams params) {
        // When the SDK is not available the call is ignored with no error or callback.
        if (!ImmersiveConfig.getInstance().isAvailable()) {
            return;
        }
        AdvertiseWebLauncher.launch(context, params);
    }

    /**
     * 打开广告页
     *
     * @param application   application
     * @param advertisement 广告实体类，必须传入广告的：{@link AdvertisementModel#pageId} 和传入
     *                      {@link AdvertisementModel#html5Url}
     */
    public static void openImmersiveAdPage(@NonNull Application application, AdvertisementModel advertisement) {
        if (!ImmersiveConfig.getInstance().isAvailable()) {
            return;
        }
        // A null model is ignored silently, while an invalid application is left to
        // ParamChecker.checkContext.
        if (null == advertisement) {
            return;
        }
        ParamChecker.checkContext(application);
        AdPageLauncher.open(application, advertisement);
    }

    @Deprecated
    public static void openImmersiveAdPage(@NonNull Application application, @NonNull String pageId, String adId, String ideaId, @NonNull String html5Url) {
        if (!ImmersiveConfig.getInstance().isAvailable()) {
            return;
        }
        // The ids go both into the extra map under "ad_id" and "idea_id" and into the model
        // fields; null ids are kept as null map values.
        Map<String, String> extraMap = new HashMap<>();
        extraMap.put("ad_id", adId);
        extraMap.put("idea_id", ideaId);
        AdvertisementModel advertisementModel = new AdvertisementModel.Builder()
            .setExtraMap(extraMap)
            .setAdvertisementId(adId)
            .setAdvertisementIdeaId(ideaId)
            .setPageId(pageId)
            .setHtml5Url(html5Url).create();
        // Forwards to the model overload, which checks availability again and checks the context.
        openImmersiveAdPage(application, advertisementModel);
    }

    @Deprecated
    public static void openImmersiveAdPage(@NonNull View view, @NonNull String pageId, String adId, String ideaId, @NonNull String html5Url) {
        // Logs before the availability check, so calls are logged even when the SDK is off.
        if (DEBUG) {
            AdLogger.log(TAG, "openImmersiveAdPage() called with: view = [" + view + "], pageId = [" + pageId + "], adId = [" + adId + "], ideaId = [" + ideaId + "]");
        }
        if (!ImmersiveConfig.getInstance().isAvailable()) {
            return;
        }
        // The view is checked before the model is built; the model overload checks it again.
        ParamChecker.checkNotNull(view, "View must not be null.");
        Map<String, String> extraMap = new HashMap<>();
        extraMap.put("ad_id", adId);
        extraMap.put("idea_id", ideaId);
        AdvertisementModel advertisementModel = new AdvertisementModel.Builder()
            .setExtraMap(extraMap)
            .setAdvertisementId(adId)
            .setAdvertisementIdeaId(ideaId)
            .setPageId(pageId)
            .setHtml5Url(html5Url).create();
        openImmersiveAdPage(view, advertisementModel);
    }

    @Deprecated
    public static void openImmersiveAdPage(@NonNull View view, @NonNull String pageId, String adId, String ideaId, @NonNull String html5Url, int requestCode) {
        if (!ImmersiveConfig.getInstance().isAvailable()) {
            return;
        }
        Map<String, String> extraMap = new HashMap<>();
        extraMap.put("ad_id", adId);
        extraMap.put("idea_id", ideaId);
        AdvertisementModel advertisementModel = new AdvertisementModel.Builder()
            .setExtraMap(extraMap)
            .setAdvertisementId(adId)
            .setAdvertisementIdeaId(ideaId)
            .setPageId(pageId)
            .setHtml5Url(html5Url)
            .setRequestCode(requestCode).create();
        // This overload does not check the view itself; the model overload does that before
        // launching.
        openImmersiveAdPage(view, advertisementModel);
    }

    public static void openImmersiveAdPage(@NonNull View view, AdvertisementModel advertisement) {
        if (!ImmersiveConfig.getInstance().isAvailable()) {
            return;
        }
        if (null == advertisement) {
            return;
        }
        if (DEBUG) {
            // Logs the whole model, not just its ids, as the loose-id overloads do.
            AdLogger.log(TAG, advertisement.toString());
        }
        ParamChecker.checkNotNull(view, "View must not be null.");
        AdPageLauncher.open(view, advertisement);
    }

    /**
     * deeplink拦截弹窗，一般用于带{@link Uri}的操作，弹窗拦截一些不符合白名单的三方app
     *
     * @param context    {@link Context}, 上下文对象
     * @param uri        {@link Uri}, 需要处理的uri
     * @param isFromMain {@link Boolean}, 是否从主工程内拉起
     * @param finishMe   {@link Boolean}, 是否弹出 activity
     */
    public static void openDeepLinkInterceptDialog(@NonNull Context context, @NonNull Uri uri, boolean isFromMain, boolean finishMe,
                                                   ContentType contentType, int requestCode, UriCallback callback) {
        // The context is checked before availability, so an invalid context is reported even while
        // the SDK is off.
        ParamChecker.checkContext(context);
        if (!ImmersiveConfig.getInstance().isAvailable()) {
            return;
        }
        // All arguments pass through unchanged to DeepLinkLauncher.handleUri.
        DeepLinkLauncher.handleUri(context, uri, isFromMain, finishMe, contentType, requestCode, callback);
    }

    public static void setAppWhiteList(ArrayList<String> whiteList, UriHandler handler) {
        // Unlike the open methods this applies even while the SDK is not available.
        AppWhiteListManager.getInstance().setWhiteList(whiteList, handler);
    }
}
