/*
 * Drives a web page on which the user switches image effects. The page sends scheme URIs that
 * onInterruptExecuteScript dispatches by host. A getResultImage request moves the int state
 * through a chain of steps: cached result, effect-list load, cloud SDK request, material check or
 * download, and native processing. Steps that run on worker threads or in SDK callbacks report
 * back only through MessageHandler messages, which become JavaScript events, toasts or a dialog.
 * processedBitmap is the one shared image that each step replaces and recycles. Finished results
 * are cached per joint id in cachedPaths, and saving hands a written path to the share screen.
 */
package com.renvozo.meitupic.modularcloudfilter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.network.ApiUrls;
import app.metadata.BeautifyCallback;
import app.metadata.BeautifyManager;
import app.metadata.BeautifyResult;
import app.bitmap.BitmapUtil;
import app.bridge.ModuleBridge;
import callback.EffectLoadCallback;
import cloud.evvelor.ZaldeMexAnalytics;
import cloud.evvelor.ZaldeMexConfig;
import cloud.evvelor.ZaldeMexPaths;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renvozo.bean.SaveModel;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.processor.ImageEditProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpListener;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.cloudbeautify.bean.ActionBean;
import com.renvozo.library.cloudbeautify.bean.EffectInfo;
import com.renvozo.library.cloudbeautify.bean.GroupInfo;
import app.file2.FileNameUtils;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.zaldemex.ZaldeMexDialog;
import com.renvozo.meitupic.zaldemex.ShareEntity;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.meitupic.modularcloudfilter.R;
import com.renvozo.meitupic.modularcloudfilter.model.CFModel;
import com.renvozo.meitupic.modularcloudfilter.model.CateModel;
import com.renvozo.meitupic.modularcloudfilter.model.SwitchModel;
import com.renvozo.meitupic.modularcloudfilter.util.ZaldeMexUtils;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.CommonWebViewListener;
import com.renvozo.webview.utils.MTCommandWebH5Utils;

import app.net.download.ResumableFileHandler;
import app.beauty.ZaldeMexManager;
import app.beauty.ZaldeMexProcessor;
import model2.LabeledFlag;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.async.BackgroundExecutor;
import app.file.FileUtils;
import app.ui.handler.WeakFragmentHandler;
import app.image2.ImageUtils;
import frame.GlideRequestsFactory;
import json.JsonUtils;
import app.filter.ZaldeMexLogger;
import logo2.LogoHelper;
import app.zaldemex.download.ZaldeMexDownloader;
import material.CloudFilterMaterialChecker;
import utils.NetworkUtils;
import app.webview.WebViewParamParser;
import stats.StatsCollector;
import toast.ToastUtil;
import ui.BitmapUtils;
import weblistener.WebViewProtocolHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用webview加载页面的方式实现切换特效，接入云特效sdk
 */
public class ZaldeMexProcessFragment extends BaseZaldeMexFragment implements CommonWebViewListener {
    // 用于切换不同状态
    private int state;

    /**
     * Created on the first poster save and reused after that. It is shown while the poster is
     * fetched and written, and dismissed from the worker task through runOnUiThread.
     */
    WaitingDialog waitingDialog;

    //处理结果图
    private NativeBitmap processedBitmap;
    //用户点击切换后的图片model
    private CFModel currentModel;
    /**
     * Copy of the model whose result was last shown. It is set only when a result is written to
     * the cache or a cached result is shown. handleSaveImage keys its saved paths by this model's
     * joint id, and uses the empty string while nothing has been shown yet.
     */
    private CFModel lastModel;
    // 底层处理器对象
    private ZaldeMexProcessor processor;
    //提示框
    private ZaldeMexDialog filterDialog;
    // 消息处理器
    private MessageHandler handler = new MessageHandler(this);
    // 键是模型id 值是预览页展示的图片地址
    private HashMap<String, String> cachedPaths = new HashMap<>();
    // 云特效sdk返回的过程数据
    private String resultData;
    // 宽
    private int imageWidth;
    // 高
    private int imageHeight;
    /**
     * Action returned by the cloud SDK, keyed by joint id. It is stored only for result modes 0
     * and 2. shareResult attaches it to the share intent and records a save event when one is
     * present.
     */
    private HashMap<String, ActionBean> actionBeans = new HashMap<>();

    // 键是模型id 值保存本地的地址
    private HashMap<String, String> savePaths = new HashMap<>();
    /**
     * True once a joint id's image has been written to its save path. handleSaveImage resets it to
     * false when that file is gone, and the non-poster save then writes the image again instead of
     * reusing savePaths.
     */
    private HashMap<String, Boolean> savedFlags = new HashMap<>();

    // 是否进行过底层初始化
    private boolean baseInitialized = false;

    // 数据统计需要
    private String categoryId;
    /**
     * Set by downloadWatermark's completion callback or copied from a drawable resource. onDestroy
     * recycles it.
     */
    private Bitmap watermark;

    /**
     * cancel clears this during a download so the failure that cancelling produces shows no toast.
     * The download event handler sets it back to true after each failure.
     */
    private boolean showDownloadError = true;

    /**
     * Set by cancel and cleared only when a new getResultImage request arrives. Each step checks
     * it through isCancelled before it goes on.
     */
    private boolean cancelled = false;

    /**
     * Set by onDestroy when the page is left during native processing (state 7), which cannot be
     * stopped: the run then releases the processor and the result bitmap itself when it ends.
     */
    private boolean releaseAfterRun = false;

    /**
     * Each message ends with a painting event so the page can leave its busy state. Code 6 is the
     * exception and forwards arg1 as the painting type. Because worker and SDK callbacks only post
     * messages here, web view calls and toasts are made from this handler instead.
     */
    private static class MessageHandler extends WeakFragmentHandler<ZaldeMexProcessFragment> {
        /**
         * Fires a 'painting' event into the page through a javascript: URL. The type is 0 when a
         * run ends or is reset, 1 from sendProgressLoading and 2 from sendProgressDecoding.
         */
        private void dispatchPaintingState(ZaldeMexProcessFragment host, int code) {
            host.webView.loadUrl("javascript:MTJs.dispatchEvent('_eventListeners_',{name:'painting',data:{type:" + code + "}})");
        }

        @Override
        protected void handleFragmentMessage(ZaldeMexProcessFragment host, Message msg) {
            // A message that arrives after the H5 activity is gone is dropped, so late results
            // never reach a closed page.
            Activity activity = host.getH5Activity();
            if (activity == null) {
                return;
            }
            // Codes: 2 runs the result script, 3 shows an error toast and also closes the page
            // when arg1 is 1, 4 and 5 show error toasts, 6 forwards a progress step, and 7 shows
            // the reselect-picture dialog. Any other code is ignored.
            switch (msg.what) {
                case 2:
                    dispatchPaintingState(host, 0);
                    ZaldeMexLogger.logInfo("mission complete");
                    String resultImageScript = (String) msg.obj;
                    host.webView.loadUrl(resultImageScript);
                    break;
                case 3:
                    dispatchPaintingState(host, 0);
                    ToastUtil.showShortToast(host.getString(R.string.meitu_cloud_evvelor__error));
                    // Only sendErrorMessage(1) closes the page; it comes from native errors that
                    // keep the material. Code 2, from a failed material recheck, leaves the page
                    // open.
                    if (msg.arg1 == 1) {
                        activity.finish();
                    }
                    break;
                case 4:
                    dispatchPaintingState(host, 0);
                    ToastUtil.showShortToast(host.getString(R.string.meitu_cloud_evvelor__wrong));
                    break;
                case 5:
                    dispatchPaintingState(host, 0);
                    ToastUtil.showShortToast(host.getString(R.string.feedback_error_network));
                    break;
                case 6:
                    dispatchPaintingState(host, msg.arg1);
                    break;
                case 7:
                    dispatchPaintingState(host, 0);
                    // The dialog is built once and reused, so repeated state-5 cloud failures only
                    // show the same dialog again when it is hidden.
                    if (host.filterDialog == null) {
                        host.filterDialog = new ZaldeMexDialog(activity,
                            BaseApplication.getApplication().getResources().getString(R.string.meitu_cloud_evvelor__dialog_text),
                            BaseApplication.getApplication().getResources().getString(R.string.meitu_cloud_evvelor__reselect_pic),
                            null);
                    }
                    if (!host.filterDialog.isShowing()) {
                        host.filterDialog.show();
                    }
                    break;
            }
        }

        private MessageHandler(ZaldeMexProcessFragment fragment) {
            super(fragment);
        }
    }

    /**
     * Each send helper builds a fresh Message for the handler. The helpers that report an outcome
     * also set state to 8, which marks the run as finished so cancel has nothing left to stop.
     */
    private void sendErrorMessage(int errorCode) {
        state = 8;
        Message message = new Message();
        message.what = 3;
        message.arg1 = errorCode;
        handler.sendMessage(message);
    }

    /**
     * Returns the page's painting type to 0 without a toast. isCancelled and the reselect path use
     * it.
     */
    private void sendProgressReset() {
        Message message = new Message();
        message.what = 6;
        message.arg1 = 0;
        handler.sendMessage(message);
    }

    private void sendProgressDecoding() {
        Message message = new Message();
        message.what = 6;
        message.arg1 = 2;
        handler.sendMessage(message);
    }

    private void sendProgressLoading() {
        Message message = new Message();
        message.what = 6;
        message.arg1 = 1;
        handler.sendMessage(message);
    }

    private void sendNetworkError() {
        state = 8;
        Message message = new Message();
        message.what = 5;
        handler.sendMessage(message);
    }

    /**
     * Unlike the other outcome helpers, this one leaves state unchanged.
     */
    private void showReselectDialog() {
        Message message = new Message();
        message.what = 7;
        message.arg1 = 0;
        handler.sendMessage(message);
    }

    /**
     * The script comes from ZaldeMexUtils.buildResultImageScript, and the handler runs it with
     * webView.loadUrl.
     */
    private void sendResultImage(String script) {
        state = 8;
        Message message = new Message();
        message.what = 2;
        message.obj = script;
        handler.sendMessage(message);
    }

    private void sendWrongError() {
        state = 8;
        Message message = new Message();
        message.what = 4;
        handler.sendMessage(message);
    }

    /**
     * 保存处理的图片，并通知webview展示
     */
    private void saveAndShowResult() {
        // The cache file name is the joint id plus .jpg under cacheDir, for example cacheDir/X.jpg
        // for joint id X. A later run of the same effect writes to the same file.
        ZaldeMexLogger.logInfo("处理成功，保存图片到本地，并存入缓存");
        String cacheDir = ZaldeMexPaths.cacheDir;
        String localPath = cacheDir + File.separator + currentModel.getJointId() + ".jpg";
        File file = new File(cacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Only a successful write registers the path in cachedPaths and updates lastModel. The
        // result script below is sent whether or not the write succeeded.
        if (MteImageLoader.saveImageToDisk(processedBitmap, localPath, 100)) {
            cachedPaths.put(currentModel.getJointId(), localPath);
            lastModel = currentModel.copy();
        }
        // The width and height are taken from processedBitmap, which at this point holds the image
        // just written.
        String resultImageScript = ZaldeMexUtils.buildResultImageScript(localPath, processedBitmap.getWidth(), processedBitmap.getHeight(), "file", resultData);
        sendResultImage(resultImageScript);
    }

    /**
     * 初始化到底层，二次初始化
     *
     * @param maskPath 云特效服务器返回的mask图片
     * @return 是否初始化成功
     */
    private boolean initBaseLayer(String maskPath) {
        // Setup happens once per fragment. After the first mode-1 result, later mode-1 requests
        // skip the cloud and reuse this processor through requestCloudProcess's cached branch.
        if (baseInitialized) {
            return true;
        }
        ZaldeMexLogger.logInfo("开始底层初始化");
        // The source image is the cut image at cutEffectBitmapPath. Its size becomes imageWidth
        // and imageHeight, which runBaseProcess compares with 600.
        NativeBitmap nativeBitmap = MteImageLoader.loadImageFromFileToNativeBitmap(ZaldeMexPaths.cutEffectBitmapPath, -1);
        MTFaceData faceData = ZaldeMexConfig.FaceState.secondFace;
        InterPoint point = ZaldeMexConfig.FaceState.secondPoint;

        // setSource needs both the second face data and the point. When either is missing, the
        // page is closed and false keeps the caller from going on to checkMaterial.
        if (faceData == null || point == null) {
            Activity activity = getH5Activity();
            if (activity != null) {
                activity.finish();
            }
            return false;
        }

        imageWidth = nativeBitmap.getWidth();
        imageHeight = nativeBitmap.getHeight();
        processor = new ZaldeMexProcessor(BaseApplication.getBaseApplication().getApplicationContext(), ZaldeMexPaths.processCacheDir);
        processor.setSource(nativeBitmap, faceData, point);
        NativeBitmap nativeBitmap2 = MteImageLoader.loadImageFromFileToNativeBitmap(maskPath, -1);
        processor.prepareHairMasks(nativeBitmap2);
        nativeBitmap2.recycle();
        if (processedBitmap != null && !processedBitmap.isRecycled()) {
            processedBitmap.recycle();
        }
        // processedBitmap starts as a copy of the source. A save made before any native run
        // therefore stores the unprocessed cut image.
        processedBitmap = nativeBitmap.copy();
        baseInitialized = true;
        ZaldeMexLogger.logInfo("底层初始化完成");
        return true;
    }

    /**
     * 调用云特效sdk接口上传图片处理
     */
    private void requestCloudProcess() {
        // resultType is read from the effect's extra JSON, falls back to the group's extra when
        // that field is empty, and defaults to "0". For example, an effect extra of
        // {"resultType":"1"} gives mode 1. A JSON error is only printed, and resultType keeps the
        // last value it was given.
        GroupInfo group = ZaldeMexManager.getInstance().findGroup(currentModel);
        EffectInfo effect = ZaldeMexManager.getInstance().findEffect(currentModel, group);
        int mode = 0;
        String resultType = "0";
        try {
            if (effect != null && !TextUtils.isEmpty(effect.getExtra())) {
                resultType = new JSONObject(effect.getExtra()).optString("resultType");
                if (TextUtils.isEmpty(resultType)) {
                    resultType = new JSONObject(group.getExtra()).optString("resultType");
                }
            } else {
                resultType = new JSONObject(group.getExtra()).optString("resultType");
            }
            if (TextUtils.isEmpty(resultType)) {
                resultType = "0";
            }
            ZaldeMexLogger.logInfo("解析额外字段 resultType=" + resultType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Modes: 0 returns the finished image, 1 returns a mask that goes through native
        // processing, and 2 returns an image whose top half is kept.
        mode = Integer.valueOf(resultType);

        // 如果类型是1，看有没有缓存过 有就直接用
        if (mode == 1 && baseInitialized) {
            ZaldeMexLogger.logInfo("使用缓存mask图");
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    checkMaterial();
                }
            });
            return;
        }

        // With no network, sendNetworkError ends the run with state 8 before any request starts.
        if (!NetworkUtils.isNetworkAvailable(getH5Activity())) {
            sendNetworkError();
            return;
        }
        // State 3 is set before the cancel check, so a cancel that arrives while the request runs
        // calls cancelRequest on the manager.
        state = 3;
        if (isCancelled()) {
            ZaldeMexLogger.logError("已经被取消（请求云美化前）");
            return;
        }
        final int finalMode = mode;
        ZaldeMexManager.getInstance().startProcessing(effect, new BeautifyCallback() {
            @Override
            public void onProgress(int status) {
                ZaldeMexLogger.logInfo("云特效sdk处理 status:" + status);
            }

            @Override
            public void onResult(BeautifyResult result) {
                // A cancelled result is dropped without sending any message to the page.
                if (result.isCanceled()) {
                    ZaldeMexLogger.logError("已经被取消 result 取消");
                    return;
                }
                state = 4;
                ZaldeMexLogger.logInfo("云特效sdk处理完成 是否成功？" + result.isSuccess());
                // Success needs a path and an id. If the extra JSON has no "data" key, the
                // exception is only printed and resultData keeps the value from an earlier result.
                if (result.isSuccess() && result.getPath() != null && result.getId() != null) {
                    if (isCancelled()) {
                        ZaldeMexLogger.logError("已经被取消（请求云美化后）");
                        return;
                    }
                    try {
                        JSONObject jsonObject = result.getExtra();
                        resultData = jsonObject.getString("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Mode 0 replaces processedBitmap with the returned image, caches it under the
                    // current joint id and shows it.
                    if (finalMode == 0) {
                        // 返回的是最终效果图，直接展示到webview
                        actionBeans.put(currentModel.getJointId(), result.getAction());
                        ZaldeMexLogger.logInfo("云特效sdk返回的是最终效果图，直接展示");
                        if (processedBitmap != null && !processedBitmap.isRecycled()) {
                            processedBitmap.recycle();
                        }
                        processedBitmap = MteImageLoader.loadImageFromFileToNativeBitmap(result.getPath(), -1);
                        saveAndShowResult();
                    } else if (finalMode == 1) {
                        ZaldeMexLogger.logInfo("云特效sdk返回的是mask图，进入底层处理");
                        // 第二种情况返回alphaMask图，需要初始化
                        if (initBaseLayer(result.getPath())) {
                            checkMaterial();
                        }
                    } else if (finalMode == 2) {
                        // 返回mask图 + 原图，裁剪上半部分作为效果图
                        actionBeans.put(currentModel.getJointId(), result.getAction());
                        ZaldeMexLogger.logInfo("云特效sdk返回的是mask图 + 原图，需要截取一部分展示");
                        if (processedBitmap != null && !processedBitmap.isRecycled()) {
                            processedBitmap.recycle();
                        }
                        processedBitmap = MteImageLoader.loadImageFromFileToNativeBitmap(result.getPath(), -1);

                        // The crop rect is in fractions of the image: full width and the top half.
                        // For a 1000x2000 image that is the region from 0 to 1000 across and 0 to
                        // 1000 down.
                        NativeBitmap tempBitmap = processedBitmap.copy();
                        ImageEditProcessor.cut(processedBitmap, new RectF(0f, 0f, 1f, 0.5f));

                        File file = new File(ZaldeMexPaths.cacheDir);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        if (!tempBitmap.isRecycled()) {
                            tempBitmap.recycle();
                        }
                        saveAndShowResult();
                    }
                } else {
                    // A failed result with state 5 resets the painting type and offers the
                    // reselect-picture dialog. Any other failure shows the generic wrong toast.
                    if (!result.isCanceled()) {
                        ZaldeMexLogger.logInfo("失败原因 " + result.getMessage() + "   " + result.getCode() + "  " + result.getState());
                        if (result.getState() == 5) {
                            sendProgressReset();
                            showReselectDialog();
                        } else {
                            sendWrongError();
                        }
                    }
                }
            }
        });
    }

    /**
     * 保存分享图片
     *
     * @param path    保存的地址
     * @param jointId 特效id
     * @param model   页面传来的保存参数
     */
    private void saveShareImage(final String path, final String jointId, SaveModel model) {
        // With a logo selected, a watermark is fetched from the model's URL through
        // downloadWatermark, which sets watermark only in its completion callback. If watermark is
        // still null right after the call, the bundled drawable is copied instead. The scale ratio
        // comes from ZaldeMexUtils.computeScaleRatio using the image size and the watermark width.
        if (LogoHelper.hasLogoSelected()) {
            watermark = null;
            downloadWatermark(model.getWaterMark());
            if (watermark == null) {
                BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.meitu_camera__watermark_meitu);
                if (drawable == null) {
                    return;
                }
                if (watermark == null) {
                    // Bitmap.copy makes a separate bitmap, so recycling watermark in onDestroy
                    // does not recycle the drawable's own bitmap.
                    watermark = drawable.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
                }
            }
            Matrix matrix = new Matrix();
            float ratio = ZaldeMexUtils.computeScaleRatio(processedBitmap.getWidth(), processedBitmap.getHeight(), watermark.getWidth());
            matrix.setScale(ratio, ratio);
        }
        // Runs on a worker thread in both callers. A successful write records the path and flag
        // for the joint id, posts the analytics and toast to the UI thread, and clears the image
        // cache entry for the path. A failed write records nothing.
        if (MteImageLoader.saveImageToDisk(processedBitmap, path, 100)) {
            runOnUiThread(() -> saveAndNotify(jointId, model));
            savedFlags.put(jointId, true);
            savePaths.put(jointId, path);
            ImageUtils.deleteImageCache(path, BaseApplication.getApplication());
        }
    }

    /**
     * 底层处理入口
     */
    private void runBaseProcess() {
        // Runs on a worker thread, either from BackgroundExecutor or the cloud callback. It needs
        // initBaseLayer to have set processor and the image size first.
        if (isCancelled()) {
            ZaldeMexLogger.logError("已经被取消（底层处理前）");
            return;
        }
        // State 7 marks the native run, which cancel cannot stop. onDestroy reads this state to
        // leave releasing the processor and bitmap to the run itself.
        state = 7;
        ZaldeMexLogger.logInfo("开始切换特效 " + currentModel.getJointId());
        // 再次检查素材是否可用
        if (!CloudFilterMaterialChecker.getInstance().isMaterialAvailable(currentModel)) {
            deleteMaterial();
            sendErrorMessage(2);
            return;
        }
        // With strategy 1, an 800x500 image has a height under 600, so both matting and blend are
        // turned off. Strategy 2 turns off only blend. Any other strategy keeps both on.
        boolean matting = true;
        boolean blend = true;
        if (currentModel.getStrategy() == 1) {
            // 跨次元相机策略，宽或高小于600时不做背景和头发
            if (imageWidth < 600 || imageHeight < 600) {
                ZaldeMexLogger.logInfo("跨次元相机策略，宽高分别为 " + imageWidth + "," + imageHeight + ",不做背景头发");
                matting = false;
                blend = false;
            }
        } else if (currentModel.getStrategy() == 2) {
            ZaldeMexLogger.logInfo("芭比娃娃分类 不做背景");
            blend = false;
        }
        sendProgressDecoding();
        // The two middle flags are fixed to true for every run. matting and blend fill the first
        // and fifth flag positions.
        processor.process(ZaldeMexUtils.getLocalFilePath(currentModel),
            matting, true, true, blend, new ZaldeMexProcessor.ProcessCallback() {
                @Override
                public boolean onProgress(long id, int index) {
                    // Indexes 0 to 4 only pick a stage name for the log. Any other index logs an
                    // empty name, and every call returns true.
                    String stage = "";
                    switch (index) {
                        case 0:
                            stage = "hair draw ";
                            break;
                        case 1:
                            stage = "makeup ";
                            break;
                        case 2:
                            stage = "filterOnline ";
                            break;
                        case 3:
                            stage = "background draw ";
                            break;
                        case 4:
                            stage = "line draw ";
                            break;
                    }
                    ZaldeMexLogger.logInfo("底层处理 " + " " + stage);
                    return true;
                }

                @Override
                public void onComplete(NativeBitmap bitmap) {
                    ZaldeMexLogger.logInfo("底层处理成功");
                    // A null or recycled bitmap counts as a failure. The new bitmap replaces
                    // processedBitmap before it is saved and shown.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        if (processedBitmap != null && !processedBitmap.isRecycled()) {
                            processedBitmap.recycle();
                        }
                        processedBitmap = bitmap;
                        saveAndShowResult();
                    } else {
                        sendWrongError();
                    }
                    // This must come after saveAndShowResult. If the page was left during the run,
                    // it recycles processedBitmap, which the save has just read.
                    releaseIfLeftDuringRun();
                }

                @Override
                public void onError(int errCode) {
                    ZaldeMexLogger.logInfo("底层处理失败" + errCode);
                    // Codes 2, 6, 7 and 8 keep the material and close the page through
                    // sendErrorMessage(1). Codes 1, 3, 4 and 5 delete the material so the next
                    // attempt downloads it again. Every code outside the first group shows the
                    // wrong toast.
                    if (errCode == 6 || errCode == 7 || errCode == 2 || errCode == 8) {
                        // 不删除素材
                        sendErrorMessage(1);
                        releaseIfLeftDuringRun();
                        return;
                    } else if (errCode == 1 || errCode == 3 || errCode == 4 || errCode == 5) {
                        deleteMaterial();
                    }
                    sendWrongError();
                    releaseIfLeftDuringRun();
                }
            });
    }

    /**
     * What gets stopped depends on state: 1 stops the effect-list request, 3 the cloud request,
     * and 5 the material download. In every other state only the flag is set, and the next
     * isCancelled check honours it. A native run in state 7 keeps going.
     */
    private void cancel() {
        cancelled = true;
        // 取消正在进行的操作 根据不同阶段取消
        switch (state) {
            case 1:
                ZaldeMexLogger.logError("取消了列表请求");
                ZaldeMexManager.getInstance().cancelCurrentRequest();
                break;
            case 3:
                ZaldeMexLogger.logError("取消了云美化处理");
                ZaldeMexManager.getInstance().cancelRequest();
                break;
            case 5:
                // 取消素材任务
                showDownloadError = false;
                ZaldeMexLogger.logError("取消了素材下载");
                // The task is cancelled by joint id, so currentModel must still be the model whose
                // download started.
                ZaldeMexDownloader.getInstance().cancelTask(currentModel.getJointId());
                break;
        }
    }

    private void finishActivity() {
        Activity activity = getH5Activity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Each time the flag is found set, the page's painting type is reset, so every step that
     * aborts also tells the page.
     */
    private boolean isCancelled() {
        if(cancelled){
            sendProgressReset();
        }
        return cancelled;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment life so download results arrive through
        // onEventMainThread. onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Cancel comes first so pending SDK or download callbacks stop before the processor is
        // released and the bitmaps are recycled. A native run (state 7) cannot be stopped and
        // still uses both, so it releases them itself when it ends.
        cancel();
        // The lock is shared with releaseIfLeftDuringRun. If state is still 7 here, the run
        // releases the processor and bitmap when it ends. If the run has already finished with
        // state 8, this method releases them and the run's check finds the flag false.
        synchronized (this) {
            releaseAfterRun = state == 7;
        }
        if (processor != null && !releaseAfterRun) {
            processor.release();
        }
        if (processedBitmap != null && !processedBitmap.isRecycled() && !releaseAfterRun) {
            processedBitmap.recycle();
        }
        // watermark is passed to BitmapUtil.recycle whether or not one was ever loaded.
        BitmapUtil.recycle(watermark);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Called by a native run as it ends, after its result or error has set state 8: releases what
     * onDestroy left to the run if the page was left while it ran.
     */
    private synchronized void releaseIfLeftDuringRun() {
        // The flag is read under the same lock onDestroy uses to set it. When it is false, the
        // fragment still owns the processor and bitmap, and onDestroy releases them.
        if (releaseAfterRun) {
            processor.release();
            processedBitmap.recycle();
        }
    }

    /**
     * 检查素材是否可用，可用则进行底层处理，否则删除并重新下载
     */
    private void checkMaterial() {
        // Both callers run this on a worker thread. Available material goes straight to the native
        // run. Otherwise the material is deleted and downloaded, and the download event later
        // starts runBaseProcess.
        if (isCancelled()) {
            ZaldeMexLogger.logError("已经被取消（检查素材前）");
            return;
        }
        ZaldeMexLogger.logInfo("检查素材是否正常 " + currentModel.getJointId());
        if (!CloudFilterMaterialChecker.getInstance().isMaterialAvailable(currentModel)) {
            ZaldeMexLogger.logInfo("素材不可用或没有素材  删除素材 " + currentModel.getJointId());
            deleteMaterial();
            if (!NetworkUtils.isNetworkAvailable(getH5Activity())) {
                sendNetworkError();
                return;
            }
            downloadMaterial();
        } else {
            runBaseProcess();
        }
    }

    /**
     * 如果检查到内存中有之前处理过的相同图片 就直接显示
     */
    private boolean loadCachedResult() {
        // A cache hit skips the list, cloud and native steps entirely. The resultData sent with it
        // is whatever the most recent cloud result left.
        if (currentModel == null) {
            return false;
        }
        String key = currentModel.getJointId();
        if (cachedPaths.get(key) != null && !cachedPaths.get(key).isEmpty()) {
            ZaldeMexLogger.logInfo("存在缓存的图片，直接展示");
            // The width and height sent with a cached path are read from the cached file itself.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(cachedPaths.get(key), options);
            String resultImageScript = ZaldeMexUtils.buildResultImageScript(cachedPaths.get(key),
                options.outWidth, options.outHeight, "file", resultData);
            lastModel = currentModel.copy();
            // sendResultImage sets state 8, so a cancel after a cache hit has nothing to stop.
            sendResultImage(resultImageScript);
            return true;
        }
        return false;
    }

    // 删除素材
    private void deleteMaterial() {
        // The material folder is filtersDir plus the model's id. The whole folder is removed, so
        // the next download starts with no leftover files.
        File materialFile = new File(ZaldeMexPaths.filtersDir + File.separator + currentModel.getId());
        if (materialFile.exists()) {
            FileUtils.deleteDirectory(materialFile);
        }
    }

    // 下载素材
    private void downloadMaterial() {
        // State 5 is set before the network check so cancel can stop the download. The outcome
        // returns later as a LabeledFlag event.
        state = 5;
        ZaldeMexLogger.logInfo("触发下载素材 " + currentModel.getJointId());
        if (!NetworkUtils.isNetworkAvailable(getH5Activity())) {
            sendNetworkError();
            return;
        }
        ZaldeMexDownloader.getInstance().startDownload(currentModel);
    }

    // 这个函数必须在工作线程中
    @WorkerThread
    private void downloadWatermark(String url) {
        // An empty URL returns at once and leaves watermark null, so the caller falls back to the
        // drawable.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        File file = new File(ZaldeMexPaths.cacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        HttpListener listener = new HttpListener();
        // The 3000 ms timeout is set on the HttpListener that is passed along with the request.
        listener.setTimeout(3000L);
        HttpRequest2 request = new HttpRequest2();
        request.url(url);
        HttpClient.getInstance().execute(request, new ResumableFileHandler(ZaldeMexPaths.watermarkBitmapPath) {
            @Override
            public void onFinish(long offset, long total, long speed) {
                ZaldeMexLogger.logInfo("下载水印成功");
                // Loads watermark from the file written at watermarkBitmapPath. A failed download
                // is only logged and leaves watermark unchanged.
                watermark = BitmapUtils.loadBitmap(ZaldeMexPaths.watermarkBitmapPath);
            }

            @Override
            public void onProgress(long offset, long total, long speed) {

            }

            @Override
            public void onDownloadStart(long total, long speed) {

            }

            @Override
            public void onFailure(HttpRequest2 request, int group, Exception e) {
                ZaldeMexLogger.logInfo("下载水印失败");
            }
        }, listener);
    }

    /**
     * 素材下载结果回调，成功则进行底层处理，失败则提示
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final LabeledFlag labeledFlag) {
        // Only events with index 0 are handled. They set state 6 even when the label belongs to
        // another joint id, but only a label equal to the current joint id continues the run.
        if (labeledFlag.index == 0) {
            state = 6;
            if (currentModel != null && labeledFlag.label.equals(currentModel.getJointId())) {
                if (labeledFlag.enabled) {
                    ZaldeMexLogger.logInfo(currentModel.getJointId() + " 素材下载成功");
                    // 这个时候要做底层处理了
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                runBaseProcess();
                            } catch (Exception e) {
                                // 忽略底层处理中的异常
                            }
                        }
                    });
                } else {
                    ZaldeMexLogger.logInfo(currentModel.getJointId() + " 素材下载失败");
                    // The failure toast appears only when the failure did not come from cancel.
                    // The flag is then restored for the next download.
                    if (showDownloadError) {
                        ToastUtil.showShortToast(getString(R.string.download_fail));
                    }
                    showDownloadError = true;
                }
            }
        }
    }

    // 以下都是webview的代理回调，拦截协议的地方 用于和页面进行交互
    @Override
    public boolean onInterruptExecuteScript(CommonWebView commonWebView, Uri uri) {
        // Page calls are dispatched by URI host. Returning true consumes the URI and false leaves
        // it to the web view. isFirstStartInThisLife runs its script and still falls through to
        // return false.
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        switch (host) {
            // 前端请求执行协议
            case "getResultImage":
                // A new request clears the cancel flag and state before anything else, so a cancel
                // from the previous request does not block this one.
                cancelled = false;
                state = 0;
                webViewHelper.parseWithModel(uri, new WebViewParamParser.ModelCallback<CFModel>(CFModel.class) {
                    @Override
                    public void onModelParsed(CFModel model) {
                        // Dismisses the current tip when its extra equals the selected model's
                        // joint id.
                        if (StatsCollector.getTipsBean() != null && model.getJointId().equals(StatsCollector.getTipsBean().getExtra())) {
                            StatsCollector.dismissTips();
                        }
                        ZaldeMexLogger.logInfo("收到切换特效协议  " + model.toString());
                        // 做个备份
                        currentModel = model.copy();
                        // 在此次使用中做过同样的底层处理，直接显示
                        if (loadCachedResult()) {
                            return;
                        }
                        // Puts the page in its loading state, painting type 1, before any list or
                        // cloud work starts.
                        sendProgressLoading();
                        // Without an effect list, the list is loaded first with state 1 and then
                        // 2, and requestCloudProcess follows. With a list already present,
                        // requestCloudProcess is called directly from this callback.
                        if (ZaldeMexManager.getInstance().getGroups() == null) {
                            if (!NetworkUtils.isNetworkAvailable(getH5Activity())) {
                                sendNetworkError();
                                return;
                            }
                            state = 1;
                            ZaldeMexLogger.logInfo("效果列表为空，请求效果列表开始");
                            if (isCancelled()) {
                                ZaldeMexLogger.logError("已经被取消（请求列表前）");
                                return;
                            }

                            // 列表没请求到 先请求列表
                            ZaldeMexManager.getInstance().loadEffects(new EffectLoadCallback() {
                                @Override
                                public void onLoaded(boolean isSuccess) {
                                    if (isCancelled()) {
                                        ZaldeMexLogger.logError("已经被取消（请求列表后）");
                                        return;
                                    }
                                    state = 2;
                                    if (isSuccess) {
                                        // 列表请求成功 继续请求美化参数
                                        ZaldeMexLogger.logInfo("请求效果列表成功");

                                        // requestCloudProcess is posted to the UI thread instead
                                        // of running on whatever thread delivers the list
                                        // callback.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                requestCloudProcess();
                                            }
                                        });
                                    } else {
                                        ZaldeMexLogger.logInfo("请求效果列表失败");
                                        sendWrongError();
                                    }
                                }
                            });
                        } else {
                            // 列表不为空 直接请求美化
                            ZaldeMexLogger.logInfo("效果列表不为空");
                            requestCloudProcess();
                        }
                    }
                });
                return true;
            case "isFirstStartInThisLife":
                ModuleBridge.createFirstRunTestScript(getHostActivity(), webView, uri).execute();
                break;
            case "saveImage":
                // 保存并进入分享页
                webViewHelper.parseWithModel(uri, new WebViewParamParser.ModelCallback<SaveModel>(SaveModel.class) {
                    @Override
                    public void onModelParsed(SaveModel model) {
                        // handleSaveImage chooses between a poster URL from the page and the
                        // current processed image.
                        handleSaveImage(model);
                    }
                });
                return true;
            case "painting":
                ZaldeMexLogger.logInfo("收到cancel协议");
                // The page's painting call acts as its cancel action, and cancel decides by state
                // what to stop.
                cancel();
                return true;
            case "switchCategory":
                webViewHelper.parseWithModel(uri, new WebViewParamParser.ModelCallback<SwitchModel>(SwitchModel.class) {
                    @Override
                    public void onModelParsed(SwitchModel model) {
                        // Category settings go into the shared ZaldeMexConfig state. This
                        // fragment's categoryId field is not updated here.
                        ZaldeMexConfig.CategoryState.categoryId = model.categoryId;
                        ZaldeMexConfig.CategoryState.sketchSelfie = model.isSketchSelfie;
                        ZaldeMexConfig.CategoryState.multiFace = model.multiFace;
                        ZaldeMexConfig.CategoryState.cameraTips = model.cameraTips;
                        ZaldeMexConfig.CategoryState.redEnvelope = model.redEnvelope;
                    }
                });
                return true;
            case "effchangeclick":
                webViewHelper.parseWithCallback(uri, new WebViewParamParser.JsonCallback() {
                    @Override
                    public void onJsonParsed(String jsonParam) {
                        try {
                            // With a raw Map, Gson parses numbers as Double, so each id is unboxed
                            // and truncated to int. For 12.0 and 3.0 the extra is "id=12_3" when
                            // the tip's extra contains an underscore, and "id=12" otherwise. Any
                            // parse or cast failure is ignored.
                            Map map = new HashMap();
                            map = JsonUtils.getGson().fromJson(jsonParam, map.getClass());
                            int material_id = (int) ((double) ((Double) map.get("分类")));
                            int child_id = (int) ((double) ((Double) map.get("子分类")));
                            String extra = !StatsCollector.getTipsBean().getExtra().contains("_") ? ("id=" + material_id) : ("id=" + material_id + "_" + child_id);
                            if (StatsCollector.getTipsBean() != null && extra.equals(StatsCollector.getTipsBean().getExtra())) {
                                StatsCollector.dismissTips();
                            }
                        } catch (Exception exception) {
                            // 参数解析失败时忽略
                        }
                    }
                });
                return true;
            case "goBack":
                finishActivity();
                return true;
            case "goHome":
                goHome();
                return true;
            case "postData":
                webViewHelper.parseWithModel(uri, new WebViewParamParser.ModelCallback<CateModel>(CateModel.class) {
                    @Override
                    public void onModelParsed(final CateModel cateModel) {
                        BackgroundExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Runs on a worker thread. Within each subcategory folder,
                                    // folders whose material id is missing from the page's list
                                    // are deleted. Folders whose zip name differs from the listed
                                    // zip are only logged.
                                    CateModel.DataBean dataBean = cateModel.getData();
                                    ZaldeMexLogger.logInfo("开始处理删除素材逻辑");
                                    int categoryId = dataBean.getCategoryId();
                                    for (CateModel.DataBean.SubcatBean subcatBean : dataBean.getSubcat()) {
                                        int subcatId = subcatBean.getSubcatId();
                                        File materialParentFile = new File(ZaldeMexPaths.filtersDir + File.separator + categoryId + File.separator + subcatId);
                                        // Every folder under a subcategory must be named with a
                                        // numeric material id. A non-numeric name throws, and
                                        // that ends the whole cleanup pass through the catch. A
                                        // missing subcategory folder is skipped.
                                        File[] subFiles = materialParentFile.listFiles();
                                        if (subFiles == null) {
                                            continue;
                                        }
                                        for (File subFile : subFiles) {
                                            // Integer.parseInt throws on a non-numeric folder
                                            // name, and the outer catch then ends the whole pass.
                                            int materialId = Integer.parseInt(subFile.getName());
                                            CateModel.DataBean.SubcatBean.MaterialBean bean = ZaldeMexUtils.findMaterialById(materialId, subcatBean.getMaterial());
                                            if (bean == null) {
                                                // 说明被禁用了，要删除这个文件夹
                                                ZaldeMexLogger.logInfo("删除素材因为被禁用 " + subFile.getAbsolutePath());
                                                FileUtils.deleteDirectory(subFile);
                                            } else {
                                                // 素材包文件名不一致时只记录日志
                                                if (!FileNameUtils.getFileName(bean.getZip()).equals(FileNameUtils.getFileName(subFile.listFiles()[0].getName()))) {
                                                    ZaldeMexLogger.logInfo("删除素材因为被换包 " + subFile.getAbsolutePath());
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // 防止崩溃
                                    return;
                                }
                            }
                        });
                    }
                });
                return true;
        }
        return false;
    }

    @Override
    public boolean onExecuteUnKnownScheme(CommonWebView commonWebView, Uri uri) {
        // Unknown schemes are left to the web view.
        return false;
    }

    @Override
    public boolean onInterceptIntent(Context context, Intent intent, String uri) {
        // Intent handling is delegated to WebViewProtocolHelper together with this fragment.
        return WebViewProtocolHelper.onInterceptIntent(this, context, intent, uri);
    }

    @Override
    public boolean onInterruptDownloadStart(String s, String s1, String s2, String s3, long l) {
        return false;
    }

    @Override
    public boolean onInterruptInitJavaScript(CommonWebView commonWebView) {
        return false;
    }

    @Override
    public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
        WebViewProtocolHelper.onPageStarted(this, webView, s, bitmap);
    }

    /**
     * Page events from the second WebView type are ignored. Only the android.webkit callbacks are
     * forwarded to WebViewProtocolHelper.
     */
    @Override
    public void onPageStarted(com.tencent.smtt.sdk.WebView tencentWebView, String s, Bitmap bitmap) {
    }

    @Override
    public void onPageSuccess(com.tencent.smtt.sdk.WebView tencentWebView, String s) {

    }

    @Override
    public void onPageSuccess(WebView webView, String s) {
        WebViewProtocolHelper.onPageSuccess(this, webView, s);
    }

    @Override
    public void onPageError(com.tencent.smtt.sdk.WebView tencentWebView, int i, String s, String s1) {
    }

    @Override
    public void onPageError(WebView webView, int i, String s, String s1) {
        WebViewProtocolHelper.onPageError(this, webView, i, s, s1);
    }

    @Override
    protected void initContent(View rootView, Bundle savedInstanceState) {

        // isTestInterface is "0" in the online environment and "1" otherwise, and it is sent with
        // the page request.
        Map<String, String> authInfo = new HashMap<>();
        authInfo.put("isTestInterface", ApiUrls.isOnlineEnv() ? "0" : "1");
        String url = null;
        String localModular = null;
        String localRelativePath = null;
        String data = null;

        Intent intent = getHostActivity().getIntent();
        if (intent != null) {
            localModular = intent.getStringExtra("EXTRA_LOCAL_MODULAR");
            localRelativePath = intent.getStringExtra("EXTRA_LOCAL_ASSETS_RELATIVE_PATH");
            String indexRelativePath = intent.getStringExtra("EXTRA_LOCAL_INDEX_RELATIVE_PATH");
            String indexFilePath = MTCommandWebH5Utils.getAbsoluteIndexPath(localModular, indexRelativePath);
            // With no index file, the host activity is finished. url stays null and is still
            // passed to request below.
            if (TextUtils.isEmpty(indexFilePath)) {
                getHostActivity().finish();
            } else {
                url = Uri.fromFile(new File(indexFilePath)).toString();
            }
            data = intent.getStringExtra("EXTRA_DATA");
        }

        // 注册长按事件
        registerForContextMenu(webView);
        // 页面相关事件监听
        webView.setCommonWebViewListener(this);
        // Webview命令expand协议驱动监听
        webView.setMTCommonCommandScriptListener(scriptExpandListener);
        webView.setIsNeedShowErrorPage(false);
        webView.setIsCanSaveImageOnLongPress(false);
        webView.request(url, localModular, localRelativePath, data, authInfo);
        // The category is read once when the content is set up. Later switchCategory messages
        // update ZaldeMexConfig but not this field, which is used only for save analytics.
        categoryId = String.valueOf(ZaldeMexConfig.CategoryState.categoryId);
    }

    public void handleSaveImage(SaveModel model) {
        // isRapidClick drops repeated taps before any save work starts.
        if (isRapidClick()) {
            return;
        }
        // A null save path means the save module is missing. The toast is shown only while the H5
        // activity still exists.
        final String finalPath = ModuleBridge.getSavePath(4);
        if (finalPath == null) {
            if (getH5Activity() == null) {
                return;
            }
            ToastUtil.showShortToast("保存分享模块不存在");
            return;
        }
        // The save is keyed by the last shown model, not currentModel. A save after a switch that
        // produced no result therefore uses the previous result.
        String jointId = lastModel == null ? "" : lastModel.getJointId();
        String temPath = savePaths.get(jointId);
        // A recorded path whose file no longer exists resets the flag and path, so the image is
        // written again.
        if (TextUtils.isEmpty(temPath) || !new File(temPath).exists()) {
            // 清除一些记录
            savedFlags.put(jointId, false);
            savePaths.put(jointId, "");
        }

        if (model.getUrl() != null && !model.getUrl().isEmpty()) {
            // 有海报url，用Glide获取图片，转成NativeBitmap保存后再分享
            if (waitingDialog == null) {
                waitingDialog = new WaitingDialog(getHostActivity());
            }
            // The dialog can be cancelled, so the user can dismiss it while the poster loads.
            waitingDialog.setCancelable(true);
            waitingDialog.show();
            final String finalJointId = jointId;
            GlideRequestsFactory.with(this).asBitmap().load(model.getUrl()).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    // The poster replaces processedBitmap. A later non-poster save of an unsaved
                    // id therefore reloads the image from the cache or from the cut image.
                    if (bitmap != null) {
                        if (processedBitmap != null && !processedBitmap.isRecycled()) {
                            processedBitmap.recycle();
                        }
                        processedBitmap = NativeBitmap.createBitmap(bitmap);
                        BackgroundExecutor.execute(() -> {
                            saveShareImage(finalPath, finalJointId, model);
                            // localPath is read after saveShareImage, so it holds the path just
                            // written. If the write failed, it holds the value recorded earlier,
                            // which may be empty or null.
                            String localPath = savePaths.get(finalJointId);
                            ShareEntity shareEntity = new ShareEntity();
                            shareEntity.originPath = cachedPaths.get(finalJointId) == null ? ZaldeMexPaths.cutEffectBitmapPath : cachedPaths.get(finalJointId);
                            shareEntity.jointId = finalJointId;
                            runOnUiThread(() -> {
                                if (waitingDialog != null && waitingDialog.isShowing()) {
                                    waitingDialog.dismiss();
                                }
                            });
                            shareResult(model, localPath, shareEntity);
                        });
                    }
                }
            });
        } else {
            final String finalJointId1 = jointId;
            new MtprogressDialog(getH5Activity(), true) {
                @Override
                public void runTask() {
                    String path = finalPath;
                    // An id that is already saved reuses its path without writing again. Otherwise
                    // the bitmap is reloaded from the joint id's cache file, or from
                    // cutEffectBitmapPath when nothing is cached at all.
                    if (savedFlags.get(finalJointId1) != null && savedFlags.get(finalJointId1)) {
                        path = savePaths.get(finalJointId1);
                    } else {
                        if (processedBitmap != null && !processedBitmap.isRecycled()) {
                            processedBitmap.recycle();
                        }
                        if (cachedPaths.size() != 0) {
                            processedBitmap = MteImageLoader.loadImageFromFileToNativeBitmap(cachedPaths.get(finalJointId1), -1);
                        } else {
                            processedBitmap = MteImageLoader.loadImageFromFileToNativeBitmap(ZaldeMexPaths.cutEffectBitmapPath, -1);
                        }
                        saveShareImage(finalPath, finalJointId1, model);
                    }
                    ShareEntity shareEntity = new ShareEntity();
                    shareEntity.originPath = cachedPaths.get(finalJointId1) == null ? ZaldeMexPaths.cutEffectBitmapPath : cachedPaths.get(finalJointId1);
                    shareEntity.jointId = finalJointId1;
                    shareResult(model, path, shareEntity);
                }
            }.show();
        }
    }

    private void shareResult(SaveModel model, String localPath, ShareEntity shareInfo) {
        AbsWebviewH5Activity activity = getH5Activity();
        if (activity == null) {
            return;
        }
        Intent shareMaterial = new Intent();
        // The action bean exists only for cloud modes 0 and 2, so a mode-1 result is shared
        // without a pic id or a save record.
        ActionBean bean = actionBeans.get(shareInfo.jointId);
        if (bean != null) {
            ZaldeMexLogger.logInfo("统计保存的picId ");
            BeautifyManager.createFileInfo("user_action").record(bean.getApmAction(ZaldeMexUtils.getLoginUserId(), "save"));
            shareMaterial.putExtra("KEY_CF_PIC_ID", bean);
        }
        shareMaterial.putExtra("from_model", 4);
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_CF_SHARE_INFO", shareInfo);
        bundle.putInt("PicOperateType", 4);
        bundle.putBoolean("extra_need_save", false);
        // The share screen receives the already written localPath, and type 4 matches both
        // from_model and the request code passed below.
        bundle.putString("extra_last_save_path", localPath);
        shareMaterial.putExtra("extra_material_share_text_for_weibo", model.getTopic());
        shareMaterial.putExtra("extra_material_share_text_for_meipai", model.getTopic());
        shareMaterial.putExtras(bundle);
        ModuleBridge.startSaveAndShareActivityForResult(activity, shareMaterial, 4);
    }

    private void saveAndNotify(String path, SaveModel model) {
        // The first argument is the joint id passed by saveShareImage. Analytics use the
        // categoryId read once in initContent.
        ZaldeMexAnalytics.logFilterPhoto(path, categoryId, model);

        if (getH5Activity() == null) {
            return;
        }

        // The save toast is skipped when AppConfig testing is enabled.
        if (!AppConfig.isTestingEnabled()) {
            ToastUtil.showToastWithContext(BaseApplication.getApplication(), getString(R.string.meitu_cloud_evvelor__save));
        }
    }
}
