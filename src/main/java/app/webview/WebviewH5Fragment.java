/*
 * Hosts an H5 page in a fragment and connects it to native features. The page asks for the camera,
 * photo library, album or an ad video through custom-scheme URIs, which onInterruptExecuteScript
 * handles. Replies go back by loading javascript: URLs on the web view. Images from
 * onActivityResult are decoded and optionally face-detected on a background executor, then posted
 * on the UI thread to both WebviewJsBridge and MTJs. jsHandlerCode is set when the page asks for
 * an image and read when the result is posted. onCreate registers the EventBus subscriber and
 * account receiver, which onDestroy unregisters before destroying the web view.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.renvozo.album2.ui.AlbumActivity;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.account.AccountEvent;
import com.renvozo.business.ads.core.view.MtbBaseLayout;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.framework.R;
import com.renvozo.image_process.FaceManagerReflector;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.library.account.webauth.AccountSdkTokenBroadcastReceiver;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.framework.web.MTCommonWebView;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.bean.FeedBean;
import com.renvozo.mtcommunity.publish.MeituPublishScript;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.CommonWebViewListener;
import com.renvozo.webview.listener.SimpleCommonWebViewListener;
import com.renvozo.webview.utils.MTCommandWebH5Utils;
import com.tencent.smtt.sdk.WebView;

import screen.ScreenConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.webview2.PageScriptListener;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.CommunityLauncher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.model2.ActivityConfig;
import app.model2.ActivityOptions;
import app.model2.StringSource;

import toast.ToastUtil;
import logging.Logger2;
import app.bitmap.BitmapUtil;
import app.async.BackgroundExecutor;
import app.async.CameraLauncher;
import analytics.report.StatisticsManager;
import json.JsonUtils;
import weblistener.WebViewProtocolHelper;
import util.UriPathResolver;
import display.DensityUtils;
import app.script2.ScriptBase;
import adcallback.AdLoadListener;
import listener.AdShowCallback;

/**
 * The hosting activity, or failing that the parent fragment, must implement PageScriptListener, or
 * onAttach throws; the same object receives script commands from the web view.
 */
public class WebviewH5Fragment extends Fragment implements CommonWebViewListener {
    public static final String TAG = WebviewH5Fragment.class.getSimpleName();
    public static final String CLASS_NAME = WebviewH5Fragment.class.getName();

    /**
     * Null until onCreateView runs initWebView, and reset to null in onDestroy; event handlers and
     * back handling check it for null for that reason.
     */
    private MTCommonWebView webView;
    /**
     * Assigned in onAttach, which runs before onCreateView, so it is ready when initWebView hands
     * it to the web view.
     */
    private PageScriptListener commandListener;
    private AccountSdkTokenBroadcastReceiver accountReceiver;
    /**
     * One instance, created with the fragment, so onCreate registers and onDestroy unregisters the
     * same subscriber object.
     */
    private EventReceiver eventReceiver = new EventReceiver();
    private View rootView;
    /**
     * Non-null only after showPublishScheduleBar has run; FeedBean events are forwarded to the
     * page only while it exists.
     */
    private View publishView;
    /**
     * Created lazily by AdPlayerTask.showAd and then reused for later ads, each time with a new
     * config id.
     */
    private MtbBaseLayout adLayout;
    /**
     * Optional delegate for page and script callbacks; every forwarding method checks it for null
     * before calling it.
     */
    private SimpleCommonWebViewListener webViewListener;

    //  网页请求打开摄像头、拍照和相册后，需要回调的handlercode
    private String jsHandlerCode = "0";
    /**
     * Cleared when the launching intent carries requestPublishPermission; buildImageData then
     * skips decoding and sends an empty facepoint list.
     */
    private boolean detectFaces = true;
    /**
     * Set after an image comes back from openAlbum (request code 10); back navigation then cancels
     * the pending publish upload.
     */
    private boolean albumPicked = false;
    /**
     * needControlBack and needControlClose are read from the page in onPageSuccess and decide
     * whether handleBackPressed hands back and close events to the page.
     */
    private boolean needControlBack;
    private boolean needControlClose;

    /**
     * Builds a JavaScript object literal with unquoted keys, for example
     * [{img:'/a.jpg',width:800,height:600,facepoint:[]}]. It is pasted straight into javascript:
     * URLs, so it is not strict JSON. Face detection decodes the file, which is slow, so this is
     * called only from the background task in postImageData.
     */
    private String buildImageData(String filePath, int width, int height, boolean detectFaces) {
        StringBuilder sb = new StringBuilder();
        sb.append("[{img:'");
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; a path a'b becomes a\'b inside the single-quoted string.
        sb.append(filePath.replace("\\", "\\\\").replace("'", "\\'"));
        sb.append("',width:");
        sb.append(width);
        sb.append(",height:");
        sb.append(height);
        sb.append(",facepoint:");
        List<PointF> facePoint = null;
        if (detectFaces) {
            // The decode limit is the smaller of the save size's longer side and the image's
            // longer side; with a 1920x1080 save size and an 800x600 image, the limit is min(1920,
            // 800) = 800.
            int edittingSize = Math.max(ScreenConfig.saveWidth, ScreenConfig.saveHeight);
            Logger2.debug(TAG, "根据美容美化保存图片的规格获取的最大边： " + edittingSize);
            final int maxSize = Math.min(edittingSize, Math.max(width, height));
            NativeBitmap nativeBitmap = MteImageLoader.loadImageFromFileToNativeBitmap(filePath, maxSize);
            int nativeBitmapWidth = nativeBitmap.getWidth();
            int nativeBitmapHeight = nativeBitmap.getHeight();
            Logger2.debug(TAG, "nativeBitmapWidth: " + nativeBitmapWidth);
            Logger2.debug(TAG, "nativeBitmapHeight: " + nativeBitmapHeight);
            // A zero width or height means the decode failed; detection is skipped and facepoint
            // stays empty, but the bitmap is still recycled below.
            if (nativeBitmapWidth > 0 && nativeBitmapHeight > 0) {
                Logger2.debug(TAG, "decode image succeed");
                final MTFaceData data = FaceManagerReflector.detectFace(nativeBitmap,
                        MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);
                if (data != null && data.getFaceCounts() > 0) {
                    Logger2.debug(TAG, "has facedata");
                    InterPoint interPoint = new InterPoint();
                    interPoint.run(nativeBitmap, FaceUtil.toEffectFaceData(data));
                    // Only the first detected face (index 0) is reported, as 171-point landmarks.
                    facePoint = interPoint.getLandmarks(0, InterPoint.PointType.TYPE_171);
                    Logger2.debug(TAG, "detect face finished");
                }
            }
            // Recycled on every path once detection is attempted, since the native bitmap's memory
            // is not freed by the Java heap.
            nativeBitmap.recycle();
        }
        // A null list, from skipped or failed detection, becomes "[]".
        sb.append(buildFacePointString(facePoint));
        sb.append("}]");
        Logger2.debug(TAG, "data Str: " + sb.toString());
        return sb.toString();
    }


    /**
     * Flattens points into one array of alternating x and y values; points (1.5,2) and (3,4) give
     * [1.5,2.0,3.0,4.0].
     */
    private String buildFacePointString(List<PointF> list) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (null != list) {
            int listSize = list.size();
            Logger2.debug(TAG, "listSize: " + listSize);
            for (int i = 0; i < listSize; i++) {
                PointF pointF = list.get(i);
                sb.append(pointF.x);
                sb.append(",");
                sb.append(pointF.y);
                // A comma separates values but never follows the last one, so the array has no
                // trailing comma.
                if (i != listSize - 1) {
                    sb.append(",");
                }
            }
        }
        sb.append("]");
        Logger2.debug(TAG, "facePointString :" + sb.toString());
        return sb.toString();
    }

    /**
     * Does nothing unless the host is WebviewH5Activity with a dialog that is currently showing;
     * other hosts have no loading dialog here.
     */
    private void dismissLoading() {
        Activity activity = getSafeActivity();
        if (activity != null) {
            if (activity instanceof WebviewH5Activity) {
                Dialog dialog = ((WebviewH5Activity) activity).getDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Opens the single-image album picker with request code 6; onActivityResult handles code 6
     * like code 10, except that albumPicked stays false.
     */
    private void openAlbumForImage() {
        Activity activity = getSafeActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, AlbumActivity.class);
        intent.putExtra("FromTo", 6);
        intent.putExtra("enable_cancel_button", false);
        intent.putExtra("IS_NEED_SHOW_GIF", false);
        intent.putExtra("isMultipleSelected", false);
        String saveDirectory = AppConfig.getInstance().getSaveDirectory(BaseApplication.getApplication());
        if (!TextUtils.isEmpty(saveDirectory)) {
            intent.putExtra("DefaultBucketPath", saveDirectory);
        }
        // Started from the fragment, not the activity, so the result reaches this fragment's
        // onActivityResult.
        startActivityForResult(intent, 6);
    }

    // 启动摄像头
    private void startCamera() {
        // Uses request code 502; the intent carries no output path, and onActivityResult reads the
        // photo from a fixed temp file in the external cache directory.
        Activity activity = getSafeActivity();
        if (activity == null) {
            return;
        }
        Intent intent = CameraLauncher.buildDefaultCameraIntent(null);
        if (intent != null) {
            startActivityForResult(intent, 502);
            // A zero transition with no animation, applied right after the camera activity starts.
            activity.overridePendingTransition(0, 0);
        }
    }

    @SuppressLint("AddJavascriptInterface")
    private void initWebView(View view, Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();
        String onlineHtmlFile = null;
        String localModular = null;
        String localAssetsRelativePath = null;
        String localIndexRelativePath = null;

        // Extra request parameters for webView.request; the only key put here is "data".
        Map<String, String> param = new HashMap<>(8);

        boolean needLongClickSave = true;
        // 获取页面传递来的post数据
        String data = null;

        if (intent != null) {
            onlineHtmlFile = intent.getStringExtra("EXTRA_ONLINE_HTML_FILE");
            needLongClickSave = intent.getBooleanExtra("EXTRA_IS_NEED_LONG_CLICK_SAVE", true);
            if (TextUtils.isEmpty(onlineHtmlFile)) {
                localModular = intent.getStringExtra("EXTRA_LOCAL_MODULAR");
                localAssetsRelativePath = intent.getStringExtra("EXTRA_LOCAL_ASSETS_RELATIVE_PATH");
                localIndexRelativePath = intent.getStringExtra("EXTRA_LOCAL_INDEX_RELATIVE_PATH");
                String htmlRelativePath = MTCommandWebH5Utils.getAbsoluteIndexPath(localModular, localIndexRelativePath);
                if (!TextUtils.isEmpty(htmlRelativePath)) {
                    onlineHtmlFile = Uri.fromFile(new File(htmlRelativePath)).toString();
                } else {
                    // Returning here leaves webView null; later calls such as onPause and
                    // onDestroy null-check it.
                    this.getActivity().finish();
                    return;
                }
            }

            // Only for the AutoBeauty_new module: the enter event is reported on first creation
            // but not on state restore, and the auto-close check is turned off.
            if (localModular != null && localModular.equals("AutoBeauty_new")) {
                if (null == savedInstanceState) {
                    EventReporter.onEvent("yjmt_enter");
                }
                //不检测是否需要自动关闭
                needCheckAutoClose = false;
            }

            data = intent.getStringExtra("EXTRA_DATA");
            boolean needPublishScheduleView = intent.getBooleanExtra("EXTRA_NEED_PUBLISH_VIEW", false);
            if (needPublishScheduleView) {
                showPublishScheduleBar();
            }

            // The presence of the extra, not its value, turns off face detection; the value goes
            // to the page as data, so a permission of 1 becomes {"status":1}.
            if (intent.hasExtra("requestPublishPermission")) {
                detectFaces = false;
                int permission = intent.getIntExtra("requestPublishPermission", 0);
                JsonObject object = new JsonObject();
                object.addProperty("status", permission);
                param.put("data", object.toString());
            }
        }

        webView = view.findViewById(R.id.common_web_view);

        // When AppConfig is not restricted, a toast shows which web core is in use.
        if (AppConfig.isNotRestricted()) {
            ToastUtil.showShortToast("目前使用内核为  " + webView.getWebCoreDes());
        }
        String userAgent = webView.getSettings().getUserAgentString();

        //追加美图通信H5的标识
        webView.getSettings().setUserAgentString(userAgent + " MeituWebViewSupportOpenAppLogin");
        webView.setIsCanSaveImageOnLongPress(needLongClickSave);
        // Registering the web view for a context menu lets long presses show the context menu;
        // long-press image saving is set just above from the intent flag.
        registerForContextMenu(webView);

        webView.setCommonWebViewListener(this);
        webView.setMTCommonCommandScriptListener(commandListener);
        webView.setIsNeedShowErrorPage(true);
        webView.setIsNeedCheckAutoClose(needCheckAutoClose);

        boolean needCache = intent.getBooleanExtra("EXTRA_NEED_CACHE", true);
        // The cache is cleared before the request only when the caller asks not to use it; the
        // extra defaults to true.
        if (!needCache) {
            webView.clearCache(true);
        }
        webView.request(onlineHtmlFile, localModular, localAssetsRelativePath, data, param);
    }

    /*设置是否需要控制回退按钮*/
    private void setNeedControlBack(String value) {
        // The JavaScript result is compared as text, so only the exact value true turns the flag
        // on; null, undefined or any other value turns it off.
        needControlBack = TextUtils.equals(value, "true");
    }

    /*设置是否需要控制关闭按钮*/
    private void setNeedControlClose(String value) {
        needControlClose = TextUtils.equals(value, "true");
    }

    /**
     * Defaults to true and is cleared in initWebView only for AutoBeauty_new, before it is passed
     * to setIsNeedCheckAutoClose.
     */
    private boolean needCheckAutoClose = true;  //是否检测页面自动关闭

    /**
     * Heavy work (decode and face detection) runs on BackgroundExecutor; only the two loadUrl
     * calls and dismissing the dialog shown by onActivityResult run on the UI thread.
     */
    private void postImageData(final WebView webView,
                               final String imagePath, final int imageWidth, final int imageHeight) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // detectFaces and jsHandlerCode are read when the task runs, not when it is
                    // queued.
                    final String faceStr = buildImageData(imagePath, imageWidth, imageHeight, detectFaces);
                    //  这里使用WebviewJSBridge的callback回调需要用_getCameraData_作为handle值
                    final String jsCommand = "javascript:WebviewJsBridge.dispatchEvent('_getCameraData_'," + faceStr + ")";
                    // Both bridges receive the same payload; a handler code of 12 gives handler:
                    // 12, while a non-numeric code such as cb is sent as the quoted string "cb".
                    final String jsBridgeCommand = "javascript:MTJs.postMessage({handler: " + toJsHandlerValue(jsHandlerCode) + ", data: " + faceStr + "});";
                    Logger2.debug(TAG, "postImageData " + jsCommand);
                    runOnUiThreadSafely(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(jsCommand);
                            webView.loadUrl(jsBridgeCommand);
                            dismissLoading();
                        }
                    });
                } catch (Exception e) {
                    PugLog.recordLevel4("WebviewH5Fragment", "通过jsBridge调用_getCameraData_失败");
                    PugLog.recordThrowable("WebviewH5Fragment", e);
                }
            }
        });
    }

    private static String toJsHandlerValue(String handler) {
        if (handler != null && handler.matches("-?\\d+")) {
            return handler;
        }
        return JSONObject.quote(handler).replace("%", "\\u0025");
    }

    /**
     * Entry point for the openPhotoLibrary scheme host; it opens the request-code-6 album picker.
     */
    private void openPhotoLibrary() {
        openAlbumForImage();
    }

    /**
     * Entry point for the openCamera scheme host.
     */
    private void openCamera() {
        startCamera();
    }

    /**
     * Same album picker as openAlbumForImage, but with request code and FromTo 10 and without the
     * cancel-button extra; its result also sets albumPicked.
     */
    private void openAlbum() {
        Activity activity = getSafeActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, AlbumActivity.class);
        intent.putExtra("FromTo", 10);
        intent.putExtra("IS_NEED_SHOW_GIF", false);
        intent.putExtra("isMultipleSelected", false);
        String saveDirectory = AppConfig.getInstance().getSaveDirectory(BaseApplication.getApplication());
        if (!TextUtils.isEmpty(saveDirectory)) {
            intent.putExtra("DefaultBucketPath", saveDirectory);
        }
        startActivityForResult(intent, 10);
    }

    /**
     * Mirror of dismissLoading: shows the host's dialog only when it exists and is not already
     * showing.
     */
    private void showLoading() {
        Activity activity = getSafeActivity();
        if (activity != null) {
            if (activity instanceof WebviewH5Activity) {
                Dialog dialog = ((WebviewH5Activity) activity).getDialog();
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        }
    }

    /**
     * Drops the runnable without running it when getSafeActivity returns null, so late background
     * results do not touch a dying activity.
     */
    protected void runOnUiThreadSafely(Runnable runnable) {
        Activity activity = getSafeActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Reports the share event only when there is a redirect URL, then asks the page for its share
     * info through the bridge; webView must be non-null.
     */
    public void shareWebPage() {
        if (!TextUtils.isEmpty(webView.getRedirectUrl())) {
            EventReporter.onEvent("yjmt_share", "详情类", webView.getRedirectUrl());
        }
        webView.loadUrl("javascript:WebviewJsBridge.callSharePageInfo();");
    }


    /**
     * Returns null for a detached, finishing or destroyed activity; callers treat null as "do
     * nothing".
     */
    protected Activity getSafeActivity() {
        Activity activity = getActivity();
        if (activity == null
                || activity.isFinishing()
                || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }


    /**
     * Returns early once the bar exists, so repeated calls add only one view. rootView must
     * already be set and be a RelativeLayout, as it is when initWebView runs from onCreateView.
     */
    public void showPublishScheduleBar() {
        if (publishView != null) {
            return;
        }
        publishView = CommunityLauncher.createPublishScheduleView(getContext());
        RelativeLayout layout = (RelativeLayout) rootView;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // 8dp is converted to pixels once and used for the top, left and right margins.
        int margin = DensityUtils.dp2px(8f);
        params.topMargin = margin;
        params.leftMargin = margin;
        params.rightMargin = margin;
        publishView.setBackgroundResource(R.drawable.community_publish_schedu_bg);
        layout.addView(publishView, params);
    }

    /**
     * Returns true when the press was consumed. History navigation comes first: with a loaded URL
     * and history, the page either gets a back event (when it asked to control back) or the web
     * view goes back. Only when there is no history can the page take the close event. Returning
     * false lets the host handle the press.
     */
    public boolean handleBackPressed() {
        if (webView != null && !TextUtils.isEmpty(webView.getOriginalUrl()) && webView.canGoBack()) {
            if (needControlBack) {
                webView.loadUrl("javascript:window.MTJs.dispatchEvent('_mtjs_webview_back_')");
            } else {
                webView.goBack();
            }
            // After an album pick, going back also cancels the pending publish upload, whether the
            // page or the web view handles the back.
            if (albumPicked) {
                MeituPublishScript.cancelUpload();
            }
            return true;
        }
        if (webView != null && needControlClose) {
            webView.loadUrl("javascript:window.MTJs.dispatchEvent('_mtjs_webview_close_')");
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger2.debug(TAG, "onActivityResult: requestCode: " + requestCode + "resultCode: " + resultCode);
        if (null != data) {
            Logger2.debug(TAG, data.toString());
        }
        //从相册中选择照片
        if ((requestCode == 6 || requestCode == 10)
                && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                showLoading();
                Uri uri = data.getData();
                String filePath = null;
                if (null != uri) {
                    // The picker may return a content URI, which is resolved to a file path;
                    // otherwise the path comes from an extra for photos taken inside the album.
                    filePath = UriPathResolver.getPath(BaseApplication.getApplication(), uri);
                } else {
                    filePath = data.getStringExtra("key_take_photo_in_album_result_path");
                }
                Logger2.debug(TAG, "pick image from album: filePath: " + filePath);
                // getTargetSize returns {width, height} for the file fitted to the save size;
                // these are the width and height sent to the page.
                int[] size = BitmapUtil.getTargetSize(ScreenConfig.saveWidth, ScreenConfig.saveHeight, filePath);
                Logger2.debug(TAG, "width: " + size[0] + "height: " + size[1]);
                postImageData(webView, filePath, size[0], size[1]);
                if (requestCode == 10) {
                    albumPicked = true;
                }
            }
        } else if (requestCode == 502
                && resultCode == Activity.RESULT_OK) {
            showLoading();
            // Path of the fixed temp file that the camera result is read from.
            String filePath = BaseApplication.getApplication().getExternalCacheDir() + "/mtxx_album_take_photo_temp.jpg";
            int[] size = BitmapUtil.getTargetSize(ScreenConfig.saveWidth, ScreenConfig.saveHeight, filePath);
            Logger2.debug(TAG, "width: " + size[0] + "height: " + size[1]);
            postImageData(webView, filePath, size[0], size[1]);
        }
        //webview的回调
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof PageScriptListener) {
            commandListener = (PageScriptListener) activity;
        } else {
            Fragment fragment = getParentFragment();
            if (null != fragment && fragment instanceof PageScriptListener) {
                commandListener = (PageScriptListener) fragment;
            } else {
                throw new ClassCastException(activity.toString()
                        + " must implement OnMTCommandScriptExpandListener");
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(eventReceiver);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renvozo.account");
        accountReceiver = new AccountSdkTokenBroadcastReceiver();
        getContext().registerReceiver(accountReceiver, filter);
    }

    /**
     * rootView is assigned before initWebView because showPublishScheduleBar, which initWebView
     * may call, casts it to RelativeLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview_h5, container, false);
        rootView = view;
        initWebView(view, savedInstanceState);
        return view;
    }

    /**
     * Unregisters in the reverse of onCreate. unregisterReceiver is wrapped because it throws if
     * the receiver is not registered. The web view is detached from its parent before destroy(),
     * then nulled so later events skip it.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(eventReceiver);
        try {
            if (null != accountReceiver) {
                getContext().unregisterReceiver(accountReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != webView) {
            ViewParent parent = webView.getParent();
            if (null != parent && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }


    /**
     * Only logs; returning false leaves the unknown scheme unhandled here.
     */
    @Override
    public boolean onExecuteUnKnownScheme(CommonWebView webView, Uri uri) {
        Logger2.debug(TAG, "onExecuteUnKnownScheme " + uri);
        return false;
    }

    /**
     * Handles a playAdsVideo request. It runs the page's request-parameter script, reads ad_id
     * from the result and shows that ad. The outcome goes to the page's MTJs handler as status 1
     * (started), 4 (completed) or 2 (error, load failure, or closed before it started).
     */
    class AdPlayerTask extends ScriptBase {
        private String callbackTemplate;

        public AdPlayerTask(Activity activity, CommonWebView webView, Uri uri) {
            super(activity, webView, uri);
            // Built once per task with the handler already filled in, leaving %d as the only
            // format specifier for the status.
            callbackTemplate = "javascript:MTJs.postMessage({handler: " + toJsHandlerValue(getHandlerCode()) + ", data: {status: %d}});";
        }

        @Override
        public boolean execute() {
            String params;
            if (hasHandlerCode() && getWebView() != null) {
                params = getRequestParamJS();
                getWebView().executeJavascript(params, data -> handleAdResponse(data));
            }
            return true;
        }

        @Override
        public boolean canHandle() {
            return false;
        }

        @Override
        public boolean isNeedProcessInterval() {
            return false;
        }

        /**
         * Invalid JSON or a missing ad_id throws JSONException and returns without showing
         * anything; an empty id is ignored in showAd.
         */
        private void handleAdResponse(String response) {
            String adId = "";
            try {
                JSONObject json = new JSONObject(response);
                adId = json.getString("ad_id");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            showAd(adId);
        }


        /**
         * The loading dialog stays up until the ad loads or fails.
         */
        private void showAd(String adId) {
            if (TextUtils.isEmpty(adId)) {
                return;
            }
            if (adLayout == null) {
                adLayout = new MtbBaseLayout(WebviewH5Fragment.this.getContext());
            }
            adLayout.setAdConfigId(adId);
            showLoading();
            adLayout.setLoadAdListener(new AdLoadListener() {
                @Override
                public void onAdLoaded() {
                    dismissLoading();
                    adLayout.show(AdPlayerTask.this.getActivity(), new AdShowCallback() {
                        // Tracks one show: 0 until a callback changes it; onAdStart sets 1 and
                        // onAdComplete sets 4.
                        private int adStatus = 0;

                        @Override
                        public void onAdError(int errorCode, String msg) {
                            // An error reports status 2 right away; the loading dialog was already
                            // dismissed when the ad loaded.
                            String command = String.format(callbackTemplate, 2);
                            WebviewH5Fragment.this.webView.loadUrl(command);
                        }

                        @Override
                        public void onAdComplete() {
                            adStatus = 4;
                        }

                        @Override
                        public void onAdStart() {
                            adStatus = 1;
                        }

                        @Override
                        public void onAdClosed() {
                            // Closing before start or completion reports 2; start then close
                            // reports 1, and start, complete, close reports 4.
                            if (adStatus <= 0) {
                                adStatus = 2;
                            }
                            String command = String.format(callbackTemplate, adStatus);
                            WebviewH5Fragment.this.webView.loadUrl(command);
                        }
                    });
                }

                @Override
                public void onFailed(int code, String msg) {
                    // A load failure reports status 2 and then dismisses the loading dialog shown
                    // in showAd.
                    String command = String.format(callbackTemplate, 2);
                    WebviewH5Fragment.this.webView.loadUrl(command);
                    dismissLoading();
                }
            });
        }
    }

    @Override
    public void onPageError(WebView webView, int errorCode, String description, String failingUrl) {
        // Logs, then forwards to the optional delegate.
        Logger2.debug(TAG, "onPageError " + errorCode + " " + description + " " + failingUrl);
        if (null != webViewListener) {
            webViewListener.onPageError(webView, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        // Logs the URL, then forwards to the optional delegate.
        Logger2.debug(TAG, "onPageStarted " + url);
        if (null != webViewListener) {
            webViewListener.onPageStarted(webView, url, favicon);
        }
    }

    @Override
    public void onPageSuccess(WebView webView, final String url) {
        // The control flags are read again on each successful page load, so each page's values
        // replace the previous page's. The reads are asynchronous, so the old values apply until
        // the callbacks arrive.
        Logger2.debug(TAG, "onPageSuccess " + url);
        webView.evaluateJavascript("window.MTJs.needControlBack", value -> setNeedControlBack(value));
        webView.evaluateJavascript("window.MTJs.needControlClose", value -> setNeedControlClose(value));
        if (null != webViewListener) {
            webViewListener.onPageSuccess(webView, url);
        }
    }

    @Override
    public void onPause() {
        // Keeps the web view's pause state in step with the fragment; webView may be null if
        // initWebView returned early.
        super.onPause();
        if (null != webView) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        // Resumes the web view with the fragment, with the same null check as onPause.
        super.onResume();
        if (null != webView) {
            webView.onResume();
        }
    }

    @Override
    public boolean onInterceptIntent(Context context, Intent intent, String url) {
        // Intent handling is handed to WebViewProtocolHelper with this fragment.
        return WebViewProtocolHelper.onInterceptIntent(this, context, intent, url);
    }

    @Override
    public boolean onInterruptDownloadStart(String url, String userAgent, String decoration, String mimetype, long length) {
        // Returning false means downloads are not intercepted here.
        return false;
    }

    /**
     * Handles page-to-native scheme calls; true means consumed. An activity opened on a fixed
     * promotion page first reports every call as a click event. Image hosts store their handler
     * before opening the picker. goBack, camera and community only record state or report stats,
     * then return false so default handling continues. Other hosts go to the optional delegate.
     */
    @Override
    public boolean onInterruptExecuteScript(CommonWebView webView, Uri uri) {
        //首页页面统计
        Activity activity = getActivity();
        if (null != activity) {
            Intent intent = activity.getIntent();
            if (null != intent && "https://promotion.example/api/promotion/h5/20180402142903/index.html".equals(intent.getStringExtra("EXTRA_ONLINE_HTML_FILE"))) {
                EventReporter.onEvent("home_h5click", "ID", uri.toString());
            }
        }
        String host = uri.getHost();
        if (null != host) {
            switch (host) {
                case "openCamera": {
                    String handle = uri.getQueryParameter("handler");
                    if (!TextUtils.isEmpty(handle)) {
                        jsHandlerCode = handle;
                    }
                    openCamera();
                    return true;
                }
                case "openPhotoLibrary": {
                    String handle = uri.getQueryParameter("handler");
                    if (!TextUtils.isEmpty(handle)) {
                        jsHandlerCode = handle;
                    }
                    openPhotoLibrary();
                    return true;
                }
                case "openAlbum": {
                    String handle = uri.getQueryParameter("handler");
                    if (!TextUtils.isEmpty(handle)) {
                        jsHandlerCode = handle;
                    }
                    openAlbum();
                    return true;
                }
                case "goBack":
                    if (albumPicked)
                        MeituPublishScript.cancelUpload();
                    return false;
                case "playAdsVideo":
                    // Uses the fragment's own webView field, not the method parameter, for the ad
                    // task.
                    return new AdPlayerTask(getActivity(), this.webView, uri).execute();
                case "preloadAdsVideo":
                    // Consumed with no native action.
                    return true;
                case "camera":
                    if (null != activity) {
                        // The current page URL is saved with the host activity's class name, and
                        // the title flag with it, as the return point after publishing.
                        PublishStore.INSTANCE.setReturnUrlWithBackActivity(this.webView.getUrl(), activity.getClass().getName());
                        PublishStore.INSTANCE.setEnabled(activity.getIntent().getBooleanExtra("EXTRA_IS_NEED_SHOW_TITLE", true));
                    } else {
                        PublishStore.INSTANCE.setReturnUrl(this.webView.getUrl());
                    }
                    return false;
                case "community": {
                    List<String> pathSegments = uri.getPathSegments();
                    // Only a first path segment of "popular" reports a community visit, with
                    // enter_type "0".
                    if (null != pathSegments && !pathSegments.isEmpty() && pathSegments.get(0).equals("popular")) {
                        JsonObject object = new JsonObject();
                        object.addProperty("enter_type", "0");
                        StatisticsManager.getInstance().onEvent("community/visit", object);
                    }
                    return false;
                }
                default:
                    break;
            }
        }
        if (null != webViewListener) {
            return webViewListener.onInterruptExecuteScript(webView, uri);
        }
        return false;
    }

    @Override
    public boolean onInterruptInitJavaScript(CommonWebView webView) {
        // Returning false means no custom JavaScript initialization is done here.
        return false;
    }

    @Override
    public void onPageError(android.webkit.WebView webView, int errorCode, String description, String failingUrl) {
        // Overloads for the android.webkit WebView are handed to WebViewProtocolHelper; the
        // overloads above take the smtt WebView.
        WebViewProtocolHelper.onPageError(this, webView, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(android.webkit.WebView webView, String url, Bitmap favicon) {
        // Page-start callback of the android.webkit WebView, passed to WebViewProtocolHelper.
        WebViewProtocolHelper.onPageStarted(this, webView, url, favicon);
    }

    @Override
    public void onPageSuccess(android.webkit.WebView webView, String url) {
        // Page-success callback of the android.webkit WebView, passed to WebViewProtocolHelper.
        WebViewProtocolHelper.onPageSuccess(this, webView, url);
    }

    /**
     * EventBus subscriber whose handlers run on the main thread. userId is set by StringSource
     * events and then used as the event name that ActivityConfig and ActivityOptions events are
     * sent under.
     */
    public class EventReceiver {
        private String userId;

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(FeedBean feed) {
            // Forwarded only while the publish bar is shown; the feed is serialized with Gson and
            // wrapped as {data:...}.
            if (publishView != null && webView != null) {
                String appendArgs;
                String postCommand;
                appendArgs = JsonUtils.getGson().toJson(feed);

                //  这里使用WebviewJSBridge的callback回调需要用_publishFeedCallback_作为handle值
                postCommand = "javascript:WebviewJsBridge.dispatchEvent('_publishFeedCallback_'," + "{data:" + appendArgs + "});";
                webView.loadUrl(postCommand);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(StringSource event) {
            if (null == event) {
                return;
            }
            // The id is stored even when the fragment is not resumed; only a resumed fragment
            // starts the login flow.
            userId = event.getText();
            if (isResumed()) {
                AccountLoginHelper.loginFrom(getActivity(), 21, "default_tag");
            }

        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(AccountEvent event) {
            if (null == event) {
                return;
            }
            int index = event.getType();
            if ((index == 0 || index == 4) && null != webView) {
                TextUtils.isEmpty(userId);
            }
        }

        private String buildDispatchScript(String userId, int code, String arg) {
            // Inserts arg raw, so it must be a valid JavaScript expression; userId u1, code 1 and
            // arg x give WebviewJsBridge.dispatchEvent('u1',{type:1,data:x}).
            return "javascript:WebviewJsBridge.dispatchEvent('" + userId + "',{type:" + code + ",data:" + arg + "});";
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(ActivityConfig event) {
            if (null == event) {
                return;
            }
            // Sent as type 1, and only after a StringSource event has set userId.
            if (!TextUtils.isEmpty(userId) && null != webView) {
                webView.loadUrl(buildDispatchScript(userId, 1, event.tag));
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(ActivityOptions event) {
            if (null == event) {
                return;
            }
            // Sent as type 2, under the same userId rule as ActivityConfig.
            if (!TextUtils.isEmpty(userId) && null != webView) {
                webView.loadUrl(buildDispatchScript(userId, 2, event.tag));
            }
        }
    }
}
