/*
 * Hosts an H5 material page in a web view and acts as its native backend. The page calls in
 * through script URIs whose host picks a handler. Two handlers register the category or material
 * ids the page shows and return their current download states through a named JS function. The
 * third starts downloads for materials registered earlier, asking first when not on Wi-Fi.
 * Download events from EventBus update the registered entries and are pushed back through
 * WebviewJsBridge.dispatchEvent, throttled on a Handler. The page loads once, either when the view
 * is created or on the onFinished callback.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renvozo.common.MatrixCallback;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.web.MTCommonWebView;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.downloadservice.MaterialDownloadManager;
import com.renvozo.meitupic.meltenor.selector.TurnOnNotificationDialog;
import com.renvozo.meitupic.modularmaterialcenter.script.ScriptModel;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.CommonWebViewListener;
import com.renvozo.webview.listener.SimpleCommonWebViewListener;
import com.renvozo.webview.utils.MTCommandWebH5Utils;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.async.BackgroundExecutor;
import material.config.TipsConfig;
import script.ModelCallback;
import script.ModelScript;
import logging.Logger2;
import app.material.MaterialDataControl;
import utils.NetworkUtils;
import app.material.observer.PrefOption;
import toast.ToastUtil;
import app.webview2.DialogHolder;
import app.webview2.PageScriptListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MelteNorWebFragment extends Fragment implements MatrixCallback {
    public static final String TAG = FilterMaterialFragment.class.getName();

    /**
     * Whether downloads may start off Wi-Fi without asking; read from the FILTER tip option in
     * onCreate and set to true once the user confirms the network dialog.
     */
    private boolean nonWifiDownloadAllowed = false;

    /**
     * Set when loadWebContent has run from onCreateView or onFinished, so the page is requested at
     * most once per view.
     */
    private boolean webContentLoaded = false;
    private boolean needUpdateImmediately = false;
    /**
     * Listener given to the web view: it routes the page's script URIs to the handlers below and
     * shows the loading dialog from page start until success or error.
     */
    CommonWebViewListener webViewListener = new SimpleCommonWebViewListener() {
        @Override
        public boolean onInterruptInitJavaScript(CommonWebView commonWebView) {
            return false;
        }

        @Override
        public boolean onInterruptDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            return false;
        }

        @Override
        public boolean onExecuteUnKnownScheme(CommonWebView commonWebView, Uri uri) {
            return false;
        }

        // Returning true consumes the URI; any other host returns false so the web view handles it
        // in its default way.
        @Override
        public boolean onInterruptExecuteScript(CommonWebView commonWebView, Uri uri) {
            String host = uri.getHost();
            switch (host) {
                case "postData":
                    handlePostData(commonWebView, uri);
                    return true;
                case "postDataCategory":
                    handlePostDataCategory(commonWebView, uri);
                    return true;
                case "downloadMaterial":
                    handleDownloadMaterial(commonWebView, uri);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            Logger2.log("MelteNor", "onPageStarted");
            toggleLoadingDialog(true);
        }

        @Override
        public void onPageSuccess(WebView webView, String url) {
            Logger2.log("MelteNor", "onPageFinished");
            toggleLoadingDialog(false);
        }

        @Override
        public void onPageError(WebView webView, int i, String s, String s1) {
            Logger2.log("MelteNor", "onPageFinished");
            toggleLoadingDialog(false);
        }
    };

    /**
     * Receives loading-state changes while background refreshes run; taken from the activity or
     * the parent fragment in onCreate.
     */
    private PageScriptListener commandScriptListener;

    /**
     * Category ids registered by the last postDataCategory request, mapped to their download
     * state; a null value means no state was found and is sent to the page as 0. Access is
     * synchronized on the map because background refreshes also write it.
     */
    private final LongSparseArray<Integer> categoryStatusMap = new LongSparseArray<>();
    /**
     * Material ids registered by the last postData request, mapped to their entities;
     * downloadMaterials only starts entries found here, and download events update these entities
     * in place.
     */
    private final LongSparseArray<MaterialEntity> materialMap = new LongSparseArray<>();
    /**
     * Time of the last category push; starting at 0 makes the first scheduled push run at once.
     */
    private long lastCategoryUpdateTime;

    private MTCommonWebView webView;
    private View rootView;


    private DialogHolder loadingDialogHost;

    private Dialog networkAlertDialog;

    private long lastMaterialUpdateTime;
    /**
     * Materials whose progress changed since the last push, keyed by id so several events for one
     * material collapse to its latest state; written and drained only on the main thread.
     */
    private final LongSparseArray<MaterialEntity> pendingProgressMap = new LongSparseArray<>();

    /**
     * The flag is read back from the arguments in onCreate and decides whether the page loads when
     * the view is created or waits for onFinished.
     */
    public static MelteNorWebFragment newInstance(boolean needUpdateImmediately) {
        final MelteNorWebFragment instance = new MelteNorWebFragment();
        final Bundle args = new Bundle();
        args.putBoolean("needUpdateImmediately", needUpdateImmediately);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Both handler and data are inserted as they are into a javascript: URL, so data must already
     * be a JS literal such as the arrays built below.
     */
    private void postMessageToJs(CommonWebView commonWebView, String handler, String data) {
        commonWebView.loadUrl(String.format("javascript:WebviewJsBridge.postMessage({handler: %s, data: %s});", handler, data));
    }

    /**
     * Receives MaterialEntity events on the main thread and forwards changes for materials and
     * categories the page has registered.
     */
    public class MaterialEventSubscriber {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(MaterialEntity material) {
            synchronized (materialMap) {
                if (materialMap.size() > 0) {
                    MaterialEntity target = materialMap.get(material.getMaterialId());
                    if (target != null) {
                        // The event may carry a different instance than the registered one;
                        // copying time, status and progress keeps the registered entity current,
                        // and that entity is what downloadMaterials hands to the download manager.
                        if (target != material) {
                            target.setDownloadedTime(material.getDownloadedTime());
                            target.setDownloadStatus(material.getDownloadStatus());
                            target.setDownloadProgress(material.getDownloadProgress());
                        }
                        // Every status except 1 is queued for a progress push.
                        if (target.getDownloadStatus() != 1) {
                            pendingProgressMap.put(target.getMaterialId(), target);
                            // 限制进度推送频率，至少间隔100ms
                            long delay = 100 - (System.currentTimeMillis() - lastMaterialUpdateTime);
                            // Example: if the last push was 30 ms ago, delay is 70 and the push
                            // runs 70 ms later; if it was 150 ms ago, delay is -50 and the push is
                            // posted at once. Removing the waiting callback first keeps at most
                            // one push queued, and that push sends every material gathered in
                            // pendingProgressMap.
                            uiHandler.removeCallbacks(progressUpdateRunnable);
                            if (delay <= 0) {
                                uiHandler.post(progressUpdateRunnable);
                            } else {
                                uiHandler.postDelayed(progressUpdateRunnable, delay);
                            }
                        }
                    }
                }
            }
            synchronized (categoryStatusMap) {
                if (categoryStatusMap.size() > 0) {
                    if (material.getDownloadStatus() != 1) {
                        // Only events for a sub-category the page registered trigger a refresh of
                        // category states, throttled by scheduleCategoryUpdate.
                        boolean needUpdateCategory = categoryStatusMap.get(material.getSubCategoryId()) != null;
                        if (needUpdateCategory) {
                            scheduleCategoryUpdate();
                        }
                    }
                }
            }
        }
    }

    private final MaterialEventSubscriber eventSubscriber = new MaterialEventSubscriber();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentActivity context = getActivity();
        if (context != null) {
            final Bundle data = getArguments();
            if (data != null) {
                needUpdateImmediately = data.getBoolean("needUpdateImmediately", false);
            }

            // Off-Wi-Fi downloads are allowed only when the stored FILTER option exists and is
            // true.
            PrefOption<Boolean> nonWifiOption = TipsConfig.tipsByModule.get(SubModule.FILTER);
            nonWifiDownloadAllowed = nonWifiOption != null && nonWifiOption.getBoolean();

            // The host activity may own a shared loading dialog; without one, toggleLoadingDialog
            // does nothing.
            if (context instanceof DialogHolder) {
                loadingDialogHost = (DialogHolder) context;
            }

            // The script listener must come from the activity or, failing that, the parent
            // fragment; if neither implements it, creating the fragment throws ClassCastException.
            if (context instanceof PageScriptListener) {
                commandScriptListener = (PageScriptListener) context;
            } else {
                final Fragment parent = getParentFragment();
                if (parent == null || !(parent instanceof PageScriptListener)) {
                    throw new ClassCastException(context.toString() + " must implement OnMTCommandScriptExpandListener");
                }
                commandScriptListener = (PageScriptListener) parent;
            }
        }
        // Registered even when no activity is attached; onDestroy unregisters it.
        EventBus.getDefault().register(eventSubscriber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_webview_h5, container, false);
        // Otherwise loading waits for onFinished, which checks webContentLoaded so the page is not
        // requested twice.
        if (needUpdateImmediately) {
            loadWebContent(rootView);
            webContentLoaded = true;
        }
        return rootView;
    }

    @Override
    public void onFinished() {
        // Does nothing before the view exists or after the page has already been requested.
        if (rootView != null && !webContentLoaded) {
            loadWebContent(rootView);
            webContentLoaded = true;
        }
    }

    @Override
    public void onDestroy() {
        // Waiting pushes are cancelled here so the runnables do not run against a destroyed web
        // view.
        EventBus.getDefault().unregister(eventSubscriber);
        uiHandler.removeCallbacks(progressUpdateRunnable);
        uiHandler.removeCallbacks(categoryUpdateRunnable);
        if (networkAlertDialog != null && networkAlertDialog.isShowing()) {
            networkAlertDialog.dismiss();
        }

        if (webView != null) {
            // The web view is detached from its parent before destroy and the field is cleared, so
            // later runnables and handlers see null and skip their pushes.
            final ViewParent parent = webView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();

            // States may have changed while paused, so registered categories are pushed again
            // after resume, subject to the 500 ms throttle.
            if (categoryStatusMap.size() > 0) {
                scheduleCategoryUpdate();
            }
        }
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; both push runnables run there.
     */
    Handler uiHandler = new Handler();
    Runnable categoryUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            Logger2.log("MelteNor", "分类信息需要更新");
            // The time is recorded even when there is no web view, so the throttle window restarts
            // on every run.
            lastCategoryUpdateTime = System.currentTimeMillis();
            if (webView != null) {
                pushCategoryUpdate(webView);
            }
        }
    };

    Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            lastMaterialUpdateTime = System.currentTimeMillis();
            if (webView != null) {
                // The pending map is cleared only after a push; with no web view its entries stay
                // for the next run.
                pushDownloadProgress(webView, pendingProgressMap);
                pendingProgressMap.clear();
            }
        }
    };


    /**
     * Same throttle as material progress but with a 500 ms window: if the last push was 200 ms
     * ago, the next one waits 300 ms, and a new request replaces any push still waiting.
     */
    private void scheduleCategoryUpdate() {
        long delay = 500 - (System.currentTimeMillis() - lastCategoryUpdateTime);
        uiHandler.removeCallbacks(categoryUpdateRunnable);
        if (delay <= 0) {
            uiHandler.post(categoryUpdateRunnable);
        } else {
            uiHandler.postDelayed(categoryUpdateRunnable, delay);
        }
    }

    /**
     * Builds a JS object literal with unquoted keys; for example, id 12 with state 2 gives
     * {categoryId:12,status:2}. A null state becomes 0, and other states go through toWebStatus.
     */
    private String buildCategoryStatusJson(long categoryId, Integer webStatus) {
        webStatus = webStatus == null ? 0 : toWebStatus(webStatus);
        return "{categoryId:" + categoryId + ",status:" + webStatus + "}";
    }

    /**
     * Joins the entries in ascending key order into a JS array literal, for example
     * [{categoryId:3,status:1},{categoryId:7,status:0}]; an empty map gives null, which then
     * appears as null in the script.
     */
    private String buildCategoryStatusArray(@NonNull LongSparseArray<Integer> map) {
        String str = null;
        if (map.size() <= 0) {
            return null;
        }
        for (int index = 0; index < map.size(); index++) {
            if (str == null) {
                str = "[" + buildCategoryStatusJson(map.keyAt(index), map.valueAt(index));
            } else {
                str += "," + buildCategoryStatusJson(map.keyAt(index), map.valueAt(index));
            }
        }
        return str + "]";
    }

    /**
     * A missing entity is reported as status 0 and progress 0, so ids that were registered but not
     * found locally still appear in the reply.
     */
    private String buildMaterialStatusJson(long materialId, MaterialEntity material) {
        if (material == null) {
            return "{materialId:" + materialId + ",status:" + 0 + ",progress:" + 0 + "}";
        } else {
            return "{materialId:" + materialId + ",status:" + toWebStatus(material.getDownloadStatus()) + ",progress:" + material.getDownloadProgress() + "}";
        }
    }

    /**
     * Joins entries the same way as buildCategoryStatusArray, in ascending id order from the
     * sparse array; returns null for an empty map.
     */
    private String buildMaterialArrayJson(@NonNull LongSparseArray<MaterialEntity> map) {
        String str = null;
        if (map.size() <= 0) {
            return null;
        }
        for (int index = 0; index < map.size(); index++) {
            if (str == null) {
                str = "[" + buildMaterialStatusJson(map.keyAt(index), map.valueAt(index));
            } else {
                str += "," + buildMaterialStatusJson(map.keyAt(index), map.valueAt(index));
            }
        }
        return str + "]";
    }

    /**
     * An online HTML URL from the intent takes precedence. Otherwise a file URI is built from the
     * local module and index path, and if that path is empty the method returns before webView is
     * assigned, so every push that checks webView is skipped.
     */
    private void loadWebContent(View rootView) {
        Intent intent = getActivity().getIntent();

        String onlineHtmlFile = null;
        String localModular = null;
        String localAssetsRelativePath = null;
        String intentData = null;

        if (intent != null) {
            //在线资源
            onlineHtmlFile = intent.getStringExtra("EXTRA_ONLINE_HTML_FILE");
            if (TextUtils.isEmpty(onlineHtmlFile)) {
                localModular = intent.getStringExtra("EXTRA_LOCAL_MODULAR");
                localAssetsRelativePath = intent.getStringExtra("EXTRA_LOCAL_ASSETS_RELATIVE_PATH");
                String localIndexRelativePath = intent.getStringExtra("EXTRA_LOCAL_INDEX_RELATIVE_PATH");
                String absoluteIndexPath = MTCommandWebH5Utils.getAbsoluteIndexPath(localModular, localIndexRelativePath);

                if (TextUtils.isEmpty(absoluteIndexPath)) {
                    return;
                }
                onlineHtmlFile = Uri.fromFile(new File(absoluteIndexPath)).toString();
            }

            // The extra data is passed to the page unchanged.
            intentData = intent.getStringExtra("EXTRA_DATA");
        }

        // Before the request starts, the web view gets the listener that routes script URIs and
        // the script listener taken in onCreate.
        webView = rootView.findViewById(R.id.common_web_view);
        webView.setIsCanSaveImageOnLongPress(false);
        webView.setIsNeedShowErrorPage(false);
        webView.setCommonWebViewListener(webViewListener);
        webView.setMTCommandScriptListener(commandScriptListener);

        webView.request(onlineHtmlFile, localModular, localAssetsRelativePath, intentData);
    }

    /**
     * 将内部状态值装换为网页需要的状态值
     *
     * @param materialStatus 内部状态值
     * @return 网页需要的状态值（1和2原样返回，其余为0）
     */
    private int toWebStatus(int materialStatus) {
        switch (materialStatus) {
            case 1:
                return 1;
            case 2:
                return 2;
        }
        return 0;
    }


    /**
     * States are queried again under the map lock just before the payload is built, so the page
     * sees current states rather than those stored at registration.
     */
    private void pushCategoryUpdate(CommonWebView commonWebView) {
        if (commonWebView != null) {
            synchronized (categoryStatusMap) {
                final int size = categoryStatusMap.size();
                if (size > 0) {
                    MaterialDataControl.querySubCategoryDownloadStates(categoryStatusMap);
                    commonWebView.loadUrl("javascript:WebviewJsBridge.dispatchEvent('_updateCategory_'," + buildCategoryStatusArray(categoryStatusMap) + ")");
                }
            }
        }
    }

    private void pushDownloadProgress(CommonWebView commonWebView, LongSparseArray<MaterialEntity> materials) {
        commonWebView.loadUrl("javascript:WebviewJsBridge.dispatchEvent('_updateDownloadProgress_'," + buildMaterialArrayJson(materials) + ")");
    }

    /**
     * Used after downloads start, with entries in the order they were collected.
     */
    private void pushMaterialListProgress(CommonWebView commonWebView, List<MaterialEntity> materials) {
        commonWebView.loadUrl("javascript:WebviewJsBridge.dispatchEvent('_updateDownloadProgress_'," + buildMaterialListJson(materials) + ")");
    }

    //region Js数据处理

    private String buildMaterialListJson(@NonNull List<MaterialEntity> materialEntities) {
        String str = null;
        // Unlike the sparse-array builders, this keeps list order and skips null entries; an empty
        // list gives null.
        if (materialEntities.size() <= 0) {
            return null;
        }
        for (MaterialEntity materialEntity : materialEntities) {
            if (materialEntity == null) {
                continue;
            }
            if (str == null) {
                str = "[" + buildMaterialStatusJson(materialEntity.getMaterialId(), materialEntity);
            } else {
                str += "," + buildMaterialStatusJson(materialEntity.getMaterialId(), materialEntity);
            }
        }
        return str + "]";
    }

    /**
     * 发包分类列表
     *
     * @param commonWebView
     * @param uri
     */
    private void handlePostDataCategory(final CommonWebView commonWebView, final Uri uri) {
        // Nothing is parsed or answered once the activity is gone, finishing or destroyed.
        Activity activity = getSafeActivity();
        if (activity == null) {
            return;
        }

        // ModelScript parses the URI into a ScriptModel and calls onModelReceived; the reply goes
        // to the JS function named by the URI's handler parameter.
        new ModelScript(activity, commonWebView, uri, new ModelCallback() {
            private void refreshCategory(long categoryId) {
                // Runs on a background thread: a fetch result of 0 counts as success, and the
                // states are then read again into the registered map; either failure is only
                // logged.
                final int result = MaterialDataControl.fetchFromServer(categoryId, AppConfig.isNotRestricted());
                synchronized (categoryStatusMap) {
                    if (result != 0 || !MaterialDataControl.querySubCategoryDownloadStates(categoryStatusMap)) {
                        Logger2.log("MelteNor", "素材列表获取失败或获取到的数据还是不一致");
                    }
                }
                // Whatever the outcome, the category is marked not new and the loading state is
                // turned off; the page gets refreshed states through later category pushes, not
                // from here.
                MaterialDataControl.markSubCategoryNotNew(categoryId);
                commandScriptListener.onWebViewLoadingStateChanged(getContext(), false);
            }

            @Override
            public void onModelReceived(ScriptModel scriptModel) {
                String handler = uri.getQueryParameter("handler");

                final long categoryId = scriptModel.categoryId;
                final String updatedAt = scriptModel.updated_at;
                final List<Long> categoryIds = scriptModel.categoryIds;

                // Requests without a positive category id, an id list or a handler get no reply.
                if (categoryId > 0 && categoryIds != null && handler != null) {
                    synchronized (categoryStatusMap) {
                        // Each request replaces the registered set, so only the categories of the
                        // latest request are tracked by events and onResume.
                        categoryStatusMap.clear();
                        for (long id : categoryIds) {
                            if (id > 0) {//过滤掉非预期的分类值
                                categoryStatusMap.put(id, null);
                            }
                        }
                        final int size = categoryStatusMap.size();
                        if (size > 0) {
                            // Fills the null placeholders with stored states before the reply; ids
                            // with no state stay null and are sent as 0.
                            MaterialDataControl.querySubCategoryDownloadStates(categoryStatusMap);

                            postMessageToJs(commonWebView, handler, buildCategoryStatusArray(categoryStatusMap));

                            //本地数据和服务器不一致时在后台更新
                            if (MaterialDataControl.needUpdate(categoryId, updatedAt)) {
                                Logger2.log("MelteNor", "服务器数据和本地数据不一致，更新" + categoryId + ",具体分类的唯一标识:" + updatedAt);
                                // The local reply has already been sent; the loading state stays
                                // on until the background refresh finishes.
                                commandScriptListener.onWebViewLoadingStateChanged(getContext(), true);
                                BackgroundExecutor.execute(() -> refreshCategory(categoryId));
                            } else {
                                Logger2.log("MelteNor", "服务器数据和本地数据一致，不更新");
                            }
                        }
                    }
                }
            }
        }).execute();
    }

    /**
     * 发包素材列表
     *
     * @param commonWebView
     * @param uri
     */
    private void handlePostData(final CommonWebView commonWebView, final Uri uri) {
        Activity activity = getSafeActivity();
        if (activity == null) {
            return;
        }

        new ModelScript(activity, commonWebView, uri, new ModelCallback() {
            @Override
            public void onModelReceived(ScriptModel scriptModel) {
                String handler = uri.getQueryParameter("handler");

                final long categoryId = scriptModel.categoryId;
                final String updatedAt = scriptModel.updated_at;
                final List<Long> materialIds = scriptModel.materialIds;

                // Same checks as for categories: there is no reply without a positive category id,
                // a material id list and a handler.
                if (categoryId > 0 && materialIds != null && handler != null) {
                    synchronized (materialMap) {
                        // Replacing the registered materials means downloadMaterials can only
                        // start materials from the most recent list.
                        materialMap.clear();
                        for (long materialId : materialIds) {
                            if (materialId > 0) {//过滤掉非预期的素材值
                                materialMap.put(materialId, null);
                            }
                        }
                        final int size = materialMap.size();
                        if (size > 0) {
                            // Fills entities for the registered ids within this category; ids with
                            // nothing stored stay null and are reported with status 0 and progress
                            // 0.
                            MaterialDataControl.fillMaterialsById(categoryId, materialMap);

                            postMessageToJs(commonWebView, handler, buildMaterialArrayJson(materialMap));

                            //本地数据和服务器不一致时在后台更新
                            if (MaterialDataControl.needUpdate(categoryId, updatedAt)) {
                                Logger2.log("MelteNor", "服务器数据和本地数据不一致，更新" + categoryId + ",具体分类的唯一标识:" + updatedAt);
                                commandScriptListener.onWebViewLoadingStateChanged(getContext(), true);
                                BackgroundExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs off the main thread under the same lock the event
                                        // subscriber uses; a nonzero result or a failed refill is
                                        // only logged, and the loading state is cleared in either
                                        // case.
                                        final int result = MaterialDataControl.fetchFromServer(categoryId, AppConfig.isNotRestricted());
                                        synchronized (materialMap) {
                                            if (result != 0 || !MaterialDataControl.fillMaterialsById(categoryId, materialMap)) {
                                                Logger2.log("MelteNor", "素材列表获取失败或获取到的数据还是不一致");
                                            }
                                        }
                                        commandScriptListener.onWebViewLoadingStateChanged(getContext(), false);
                                    }
                                });
                            } else {
                                Logger2.log("MelteNor", "服务器数据和本地数据一致，不更新");
                            }
                        }
                    }
                }
            }
        }).execute();
    }

    /**
     * The helper itself decides whether a prompt is needed; nothing is shown once the activity is
     * gone.
     */
    private void showNotificationDialog() {
        Activity activity = getSafeActivity();
        if (activity != null) {
            final TurnOnNotificationDialog.NotificationPromptHelper helper = new TurnOnNotificationDialog.NotificationPromptHelper();
            helper.showIfNeeded(activity);
        }
    }

    /**
     * One WaitingDialog is created on first use and stored on the host, so later page starts reuse
     * it; nothing happens without a live activity or a DialogHolder host.
     */
    private void toggleLoadingDialog(boolean show) {
        final Activity context = getActivity();
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            return;
        }
        if (loadingDialogHost == null) {
            return;
        }

        Dialog dialog = loadingDialogHost.getDialog();
        if (show) {
            if (dialog == null) {
                dialog = new WaitingDialog(context);
                dialog.setCancelable(true);
                loadingDialogHost.setDialog(dialog);
            }
            if (!dialog.isShowing()) {
                dialog.setCancelable(true);
                dialog.show();
            }
        } else {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Only ids that are positive and already have an entity in materialMap from a postData reply
     * are downloaded; unknown ids are skipped, and if none remain nothing is started or pushed.
     */
    private void downloadMaterials(final CommonWebView commonWebView, final Uri uri) {
        Activity activity = getSafeActivity();
        if (activity == null) {
            return;
        }

        new ModelScript(activity, commonWebView, uri, new ModelCallback() {
            private void showNotificationPrompt() {
                showNotificationDialog();
            }

            @Override
            public void onModelReceived(ScriptModel scriptModel) {
                String handler = uri.getQueryParameter("handler");

                final long categoryId = scriptModel.categoryId;
                final List<Long> materialIds = scriptModel.materialIds;

                // The handler parameter must be present, but progress is sent through
                // dispatchEvent rather than to that function.
                if (categoryId > 0 && materialIds != null && handler != null) {
                    synchronized (materialMap) {
                        List<MaterialEntity> materialEntities = null;
                        for (long materialId : materialIds) {
                            if (materialId > 0) {//过滤掉非预期的素材值
                                MaterialEntity materialEntity = materialMap.get(materialId);
                                if (materialEntity != null) {
                                    if (materialEntities == null) {
                                        materialEntities = new ArrayList<>();
                                    }
                                    materialEntities.add(materialEntity);
                                }
                            }
                        }

                        if (materialEntities != null) {
                            //发起下载
                            MaterialDownloadManager.getInstance().addAll(materialEntities);
                            //在UI线程提示开启通知
                            runOnUi(() -> showNotificationPrompt());
                            //通知web端当前下载进度
                            pushMaterialListProgress(commonWebView, materialEntities);
                        }
                    }
                }
            }
        }).execute();
    }

    /**
     * Posts to the UI thread only while the activity is live.
     */
    protected void runOnUi(Runnable runnable) {
        Activity activity = getSafeActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Returns null when the fragment has no activity or its activity is finishing or destroyed;
     * callers treat null as a reason to stop.
     */
    protected Activity getSafeActivity() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        if (activity.isDestroyed()) {
            return null;
        }

        return activity;
    }

    /**
     * Makes the same activity checks as getSafeActivity, plus a network check that shows a toast
     * when there is no connection.
     */
    private boolean checkActivityAndNetwork() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        if (activity.isDestroyed()) {
            return false;
        }

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtil.showResToast(R.string.feedback_error_network);
            return false;
        }
        return true;
    }

    /**
     * Downloads start at once on Wi-Fi or when off-Wi-Fi downloads were already allowed; otherwise
     * a confirmation dialog decides.
     */
    private void handleDownloadMaterial(final CommonWebView commonWebView, final Uri uri) {
        if (!checkActivityAndNetwork()) {
            return;
        }

        if (!NetworkUtils.isWifi(BaseApplication.getApplication())) {    //不是wifi下载
            if (!nonWifiDownloadAllowed) {
                // A dialog already on screen absorbs further taps, so confirmations do not stack.
                if (networkAlertDialog != null && networkAlertDialog.isShowing()) {
                    return;
                }

                CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(getActivity());
                builder.setTitle(R.string.network_alert);
                builder.setMessage(R.string.non_wifi_alert);
                builder.setPositiveButton(R.string.meitu_material_center__batch_download_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming allows off-Wi-Fi downloads for this fragment and stores a
                        // FILTER option set to true, which onCreate reads next time; it then
                        // starts this request's download.
                        nonWifiDownloadAllowed = true;
                        TipsConfig.tipsByModule.put(SubModule.FILTER, new PrefOption<>("key_non_wifi_download_prefix" + SubModule.FILTER.name(), true));
                        downloadMaterials(commonWebView, uri);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.meitu_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling drops the request, and the page receives nothing.
                        dialog.dismiss();
                    }
                });
                networkAlertDialog = builder.createWithStyle(2);
                networkAlertDialog.show();
            } else {
                downloadMaterials(commonWebView, uri);
            }
        } else {
            downloadMaterials(commonWebView, uri);
        }
    }
    //endregion

    //region Activity相关

    /**
     * 网页可以后退时执行后退
     *
     * @return 是否已处理返回事件
     */
    public boolean handleBackPress() {
        // Web history is used up before the host handles back; with no web view or no history, the
        // caller gets false.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are passed on to the web view only while it exists.
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }
}
