/*
 * Shows a promotional dialog whose body is either a remote image or a web page. The constructor
 * copies the parameters, decides image or web mode, builds the views, and starts loading. The
 * dialog appears only when loading succeeds. A web page shows it on its first page result, and an
 * image shows it when Glide delivers the drawable. Taps on the image, or script URIs from the
 * page, go through handleUrl, which routes commands and decides whether to dismiss. Show, confirm
 * and cancel events are reported for positive event ids, and each shown ad is recorded per type
 * id.
 */
package com.renvozo.meitupic.framework.pushagent.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.framework.R;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.SecureDialog;
import com.renvozo.library.uxkit.util.codingUtil.VersionReminder;
import com.renvozo.meitupic.framework.pushagent.helper.MatrixPushDataHelper;
import com.renvozo.meitupic.framework.pushagent.helper.OperateAdHelper;
import com.renvozo.meitupic.framework.web.MTCommonWebView;
import com.renvozo.common.MeiyanMatrixHelper;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.SimpleCommonWebViewListener;
import com.renvozo.webview.utils.Utils;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.util.Locale;

import analytics.CommunityUriUtil;
import anim.AnimHelper;
import app.webhandler.CommandDispatcher;
import app.webhandler.SchemeRouter;
import app.webview2.PageScriptListener;
import cloud.evvelor.ZaldeMexPaths;

/**
 * 运营弹框，兼容图片和web弹框，
 */
public class OperateAdDialog extends SecureDialog {

    private final String tag = "OperateAdDialog";

    /**
     * Input to the constructor, read once while the dialog is built; later changes to an instance
     * have no effect.
     */
    public static class OperateAdParams {
        public String webUrl;
        public String imageUrl;
        /**
         * The value -1 means no layout was supplied, so initViews picks a default layout from the
         * embedWebView and image-ad flags.
         */
        @IdRes
        public int layoutId = -1;
        public int backgroundColor = android.R.color.white; //背景色
        public boolean progressVisible = true;//加载进度条是否可见
        public boolean updatable = false;//是否有更新功能
        /**
         * The show, confirm and cancel reports fire only when this is greater than zero.
         */
        public int eventId;
        /**
         * Selects which shown-history entry recordShown writes.
         */
        public long typeId;
        /**
         * Together with a non-empty imageUrl, this turns the dialog into an image ad, and it is
         * the URI handled when the image is tapped.
         */
        public String jumpUrl;
        public int subType;
        public int widthDp;//可选参数，弹框的宽度，单位DP,默认为270Dp
        public int heightDp;//可选参数，弹框的高度，单位DP,默认为360Dp
        public boolean closable = true;
        public String downloadPackageName;
        /**
         * When true, the web view is created in code and added to a container; otherwise it comes
         * from the inflated layout.
         */
        public boolean embedWebView;
    }

    /**
     * Stays null only after onDestroy, which is why the public entry points check it.
     */
    @Nullable
    private MTCommonWebView webView;
    private View contentView;
    @Nullable
    private String jumpUrl;
    // 运营事件ID
    private int eventId;
    @Nullable
    private ImageView imageView;
    /**
     * Fixed in the constructor and read by show, the page callbacks and onCloseClick to choose the
     * display path.
     */
    private boolean imageAd;
    private ProgressBar progressBar;
    private OnAdClickListener clickListener;
    private OnCloseListener2 closeListener;
    /**
     * Bound to the looper of the thread that builds the dialog; dismiss uses it to run onPause on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Copied from params.closable and checked before back or download handling cancels or
     * dismisses.
     */
    private boolean cancelable;
    private long typeId;
    private int subType;

    public OperateAdDialog(Activity activity, OperateAdParams params) {
        this(activity, params, R.style.OperateAdDialog);
    }

    public interface OperateAdEventCallback {

        void reportEvent(long typeId, long eventId);

        boolean shouldSkip(long typeId);

    }

    /**
     * Web-mode loading; the dialog is shown later from the page success or error callback.
     */
    private void loadWebUrl(OperateAdParams params) {
        if (webView != null) {
            webView.loadUrl(params.webUrl);
        }
    }

    /**
     * Runs on every real show, including the direct super.show call used by image ads, so
     * shown-history is written in both modes.
     */
    private DialogInterface.OnShowListener showListener = dialogInterface -> {
        recordShown(dialogInterface);
    };

    private void reportConfirm() {
        if (eventId > 0) {
            EventReporter.onEvent("operationwindowyes", "运营弹窗确定", String.valueOf(eventId));
        }
    }

    private void reportShow() {
        if (eventId > 0) {
            EventReporter.onEvent("operationwindowshow", "运营弹窗曝光", String.valueOf(eventId), EventType.AUTO);
        }
    }

    /**
     * Guards the first-load show in web mode so a later page load cannot pop the dialog again;
     * dismiss also clears it.
     */
    private boolean pendingShow = true;

    private MTCommonWebView createWebView(@NonNull Activity activity) {
        return new MTCommonWebView(activity, null);
    }

    /**
     * Builds contentView and webView for both modes. The dialog needs a web view even for image
     * ads, because handleUrl dispatches commands through it.
     */
    private void initViews(Activity activity, OperateAdParams params, boolean imageAd) {

        if (params.embedWebView) {
            int layoutId = params.layoutId;
            // Default layout when none was given: a stub layout for web ads or a layout without a
            // web view for image ads.
            if (layoutId == -1) {
                if (imageAd) {
                    layoutId = R.layout.meitu_operate_ad_dialog_without_webview;
                } else {
                    layoutId = R.layout.uxkit_dialog__common_webview_dialog_layout_stub;
                }

            }

            contentView = View.inflate(activity, layoutId, null);

            // Image ads start invisible until the drop-in animation runs after the image loads.
            if (imageAd) {
                imageView = contentView.findViewById(R.id.dialog_operate_image_view);
                contentView.setVisibility(View.INVISIBLE);
            }

            webView = createWebView(activity);
            webView.setBackgroundColor(0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                // The flag is static and is set here, so the locale refresh and user-agent suffix
                // happen only for the first embedded web view built while the flag is false.
                if (!ZaldeMexPaths.ready) {
                    Locale language = BaseApplication.getApplication().getResources().getConfiguration().locale;
                    ZaldeMexPaths.ready = true;
                    Configuration configuration = BaseApplication.getApplication().getResources().getConfiguration();
                    configuration.locale = language;
                    DisplayMetrics metricsb = BaseApplication.getApplication().getResources().getDisplayMetrics();
                    BaseApplication.getApplication().getResources().updateConfiguration(configuration, metricsb);

                    WebSettings settings = webView.getSettings();
                    String userAgentString = settings.getUserAgentString();
                    settings.setUserAgentString(userAgentString + " " + Utils.getMeituUATag(getContext(), webView.getWebLanguage()));
                }
            }

            ViewGroup container = contentView.findViewById(R.id.dialog_operate_fl);

            // A size of zero or less falls back to 270 by 360 dp. For example, widthDp 0 at
            // density 2.0 gives 270 dp, which is 540 px wide.
            int widthDp = (int) (params.widthDp > 0 ? params.widthDp : (270f));
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, BaseApplication.getApplication().getResources().getDisplayMetrics());
            int heightDp = (int) (params.heightDp > 0 ? params.heightDp : (360f));
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, BaseApplication.getApplication().getResources().getDisplayMetrics());

            ViewGroup.LayoutParams wvParams = new ViewGroup.LayoutParams(width, height);
            webView.setLayoutParams(wvParams);
            // Index 0 puts the web view beneath any other children of the container.
            container.addView(webView, 0);
        } else {
            int layoutId = params.layoutId;
            if (layoutId == -1) {
                if (imageAd) {
                    layoutId = R.layout.meitu_operate_ad_dialog_with_webview;
                } else {
                    layoutId = R.layout.uxkit_dialog__common_webview_dialog_layout;
                }
            }
            contentView = View.inflate(activity, layoutId, null);

            if (imageAd) {
                imageView = contentView.findViewById(R.id.dialog_operate_image_view);
                contentView.setVisibility(View.INVISIBLE);
            }
            // Here the web view already sits in the layout, so the container is resized instead,
            // with the same dp defaults.
            ViewGroup scrollView = contentView.findViewById(R.id.dialog_operate_fl);
            ViewGroup.LayoutParams params1 = scrollView.getLayoutParams();
            params1.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, params.widthDp > 0 ? params.widthDp : (270f), BaseApplication.getApplication().getResources().getDisplayMetrics());
            params1.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, params.heightDp > 0 ? params.heightDp : (360f), BaseApplication.getApplication().getResources().getDisplayMetrics());
            scrollView.requestLayout();

            webView = contentView.findViewById(R.id.dialog_operate_webview);
            webView.setBackgroundColor(0);
        }

        // These settings apply in both modes, since webView is non-null after either branch.
        webView.setIsUpdate(params.updatable);
        webView.setDownloadPackageName(params.downloadPackageName);

        // Page scripts are forwarded to the owner activity only when it implements
        // PageScriptListener.
        if (activity instanceof PageScriptListener) {
            webView.setMTCommonCommandScriptListener((PageScriptListener) activity);
        }
        webView.setCommonWebViewListener(new SimpleCommonWebViewListener() {
            @Override
            public boolean onInterruptDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, long contentLength) {
                return super.onInterruptDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }

            // Each script URI counts as an ad click: the listener is notified, a confirm is
            // reported, and the result of handleUrl tells the web view whether the URI was
            // consumed.
            @Override
            public boolean onInterruptExecuteScript(CommonWebView view, Uri uri) {
                if (clickListener != null) {
                    clickListener.onClick();
                }
                reportConfirm();
                return handleUrl(uri, view);
            }

            @Override
            public void onPageError(WebView view, int errorCode, String description, String failingUrl) {
                super.onPageError(view, errorCode, description, failingUrl);
                // A failed page still shows a web ad, the same as a successful one. The isShowing
                // check avoids a second show when the dialog is already visible.
                if (pendingShow && !imageAd) {
                    pendingShow = false;
                    if (!OperateAdDialog.this.isShowing()) {
                        OperateAdDialog.this.show();
                    }
                    AnimHelper.playAnimation(contentView, R.anim.operate_ad_dialog_anim_show, 2, null);
                }
            }

            @Override
            public void onPageSuccess(WebView view, String url) {
                super.onPageSuccess(view, url);
                // This is the normal show path for web ads. pendingShow turns false here, so later
                // navigations inside the page do not replay the show animation.
                if (pendingShow && !imageAd) {
                    pendingShow = false;
                    if (!OperateAdDialog.this.isShowing()) {
                        OperateAdDialog.this.show();
                    }
                    AnimHelper.playAnimation(contentView, R.anim.operate_ad_dialog_anim_show, 2, null);
                }
            }

        });

        // progressBar is looked up after initViews returns; this client reads it only when
        // progress events arrive.
        webView.setWebChromeClient(new MTCommonWebView.TitleChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Below 100 the bar is shown and updated, and at 100 it is hidden. With progress
                // disabled it stays hidden.
                if (params.progressVisible) {
                    if (newProgress == 100) {
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (View.INVISIBLE == progressBar.getVisibility()) {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        progressBar.setProgress(newProgress);
                    }
                } else {
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }

                super.onProgressChanged(view, newProgress);
            }
        });
    }

    private boolean handleUrl(Uri uri, @NonNull CommonWebView commonWebView) {

        boolean flag = true;

        String scheme = uri.getScheme();

        // A "meiyin" scheme goes straight to the command dispatcher after dismissing; no host
        // checks run.
        if ("meiyin".equals(scheme)) {
            dismiss();
            return CommandDispatcher.handleCommand(getOwnerActivity(), commonWebView, uri);
        }

        // Schemes that SchemeRouter accepts end handling here with true.
        if (SchemeRouter.handleUrl(getOwnerActivity(), scheme)) {
            dismiss();
            return true;
        }

        // A closeWebview host or query flag dismisses the dialog. A matching query on another host
        // still reaches the dispatcher below.
        if ("closeWebview".equals(uri.getHost()) || "true".equals(uri.getQueryParameter("closeWebview"))) {
            dismiss();
        } else {
            // Hosts not in either group leave the dialog open; the dispatcher is still called for
            // them.
            String host = uri.getHost();
            if (!TextUtils.isEmpty(host)) {
                switch (host) {
                    case "album_detail":
                    case "community":
                    case "camera":
                    case "sketchselfie":
                    case "meltenor":
                    case "meihua":
                    case "puzzle":
                    case "link":
                    case "redirectModular":
                    case "meirong":
                    case "AutoBeauty":
                    case "webview":
                        // Only this first group rewrites the URI before it is dispatched.
                        uri = CommunityUriUtil.appendCommunityTypeForFeed(uri, 0);
                        dismiss();
                        break;

                    case "favorites":
                    case "recommendUser":
                    case "realShoot":
                    case "memberCenter":
                    case "TextVideoRecording":
                    case "music":
                    case "TextImageEdit":
                    case "private_album":
                        dismiss();
                        break;
                }
            }
        }

        // A closeWebview host is treated as handled without dispatching anything.
        if ("closeWebview".equals(uri.getHost())) {
            flag = true;
        } else {
            flag = CommandDispatcher.handleCommand(getOwnerActivity(), commonWebView, uri);
        }
        return flag;
    }

    /**
     * Click handler for the image, set only in image mode, where jumpUrl is non-empty.
     */
    private void onAdClick(View view) {
        if (clickListener != null) {
            clickListener.onClick();
        }
        reportConfirm();

        // The dialog is dismissed after handleUrl whatever it returns, even for hosts that
        // handleUrl leaves open.
        Uri uri = Uri.parse(jumpUrl);
        handleUrl(uri, webView);

        dismiss();
    }

    /**
     * Records that this ad was shown. Type ids 36864 and 32768 also stamp the home dialog show
     * time, and each listed type id writes a VersionReminder under its own preference key. Other
     * ids record nothing.
     */
    private void recordShown(DialogInterface dialogInterface) {
        if (typeId == 36864L || typeId == 32768L) {
            OperateAdHelper.recordHomeDialogShowTime();
        }
        if (typeId == 11L) {
            VersionReminder reminder = new VersionReminder("sp_key_meihua_shown_ids_json", String.valueOf(eventId));
            reminder.markCurrentVersionShown();
        } else if (typeId == 12L) {
            VersionReminder reminder = new VersionReminder("sp_key_meirong_shown_ids_json", String.valueOf(eventId));
            reminder.markCurrentVersionShown();
        } else if (typeId == 28672L) {
            // A subType of zero or less falls back to 1 as the third VersionReminder argument.
            VersionReminder reminder = new VersionReminder("sp_key_save_and_share_shown_ids_json", String.valueOf(eventId), subType > 0 ? subType : 1);
            reminder.markCurrentVersionShown();
        } else if (typeId == 32768L) {
            VersionReminder reminder = new VersionReminder("sp_key_tool_home_page_shown_ids_json", String.valueOf(eventId));
            reminder.markCurrentVersionShown();
        } else if (typeId == 16384L) {
            VersionReminder reminder = new VersionReminder("sp_key_camera_shown_ids_json", String.valueOf(eventId));
            reminder.markCurrentVersionShown();
        } else if (typeId == 16385L) {
            // This type also sets the pop day. The third VersionReminder argument comes from the
            // installed or uninstalled total, chosen by MeiyanMatrixHelper.isMeiyanInstalled(),
            // and a show event is reported.
            MatrixPushDataHelper.setPopDay();
            if (MeiyanMatrixHelper.isMeiyanInstalled()) {
                VersionReminder reminder = new VersionReminder("sp_key_matrix_push_ids_json", String.valueOf(eventId), MatrixPushDataHelper.getInstalledPopTotal());
                reminder.markCurrentVersionShown();
            } else {
                VersionReminder reminder = new VersionReminder("sp_key_matrix_push_ids_json", String.valueOf(eventId), MatrixPushDataHelper.getUninstalledPopTotal());
                reminder.markCurrentVersionShown();
            }
            EventReporter.onEvent("camera_beautycam_show", EventType.AUTO);
        } else if (typeId == 36864L) {
            VersionReminder reminder = new VersionReminder("sp_key_community_shown_ids_json", String.valueOf(eventId));
            reminder.markCurrentVersionShown();
        }
    }

    /**
     * Close-button handler, wired only for closable dialogs.
     */
    private void onCloseClick(View view) {
        if (closeListener != null) {
            closeListener.onClose();
        }
        // Image ads play the drop-out animation first and cancel when it ends, using the duration
        // AnimHelper returns. Cancelling triggers reportCancel.
        if (imageAd) {
            long animTime = AnimHelper.playAnimation(contentView, R.anim.meitu_anim_drop_out, 1, null);
            view.postDelayed(this::cancel, animTime);
        } else {
            cancel();
        }
    }

    /**
     * Set as the cancel listener, so it covers the close button and back-key cancels, but not
     * dismiss calls.
     */
    private void reportCancel(DialogInterface dialogInterface) {
        if (eventId > 0) {
            EventReporter.onEvent("operationwindowno", "运营弹窗取消", String.valueOf(eventId));
        }
    }

    /**
     * Relays activity results to the web view, for example file choosers opened by the page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * WebView跳转到前一一个页面，或者当Web无法后退的时候直接取消
     *
     * @return true-在当前页跳转到上一个页面，false-Web已经不能后退了，可关闭时取消弹框.
     */
    public boolean goBackOrCancel() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            // The dialog is cancelled only if it is showing and closable. It still returns false
            // either way.
            if (isShowing() && cancelable) {
                cancel();
            }
            return false;
        }
    }

    /**
     * 处理Webview开启下载新apk功能
     */
    public void setDownloadApkListener(OnDownloadApkListener listener) {
        // Has no effect when the web view is gone, so call it before onDestroy.
        if (webView != null) {
            webView.setDownloadApkListener((url, fileName) -> onDownloadApk(listener, url, fileName));
        }
    }

    /**
     * Notifies the caller first, then dismisses closable dialogs; non-closable ones stay open
     * during the download.
     */
    private void onDownloadApk(OnDownloadApkListener listener, String url, String fileName) {
        if (listener != null) {
            listener.onDownloadRequested();
        }
        if (cancelable) {
            dismiss();
        }
    }

    public interface OnDownloadApkListener {

        /**
         * 开启下载
         */
        void onDownloadRequested();

    }

    public interface OnAdClickListener {
        void onClick();
    }

    public void setClickListener(OnAdClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnCloseListener2 {

        void onClose();

    }

    public void setCloseListener(OnCloseListener2 listener) {
        this.closeListener = listener;
    }

    /**
     * Image mode shows the dialog from the Glide callbacks below, not from show().
     */
    private void loadImageAd(OperateAdParams params) {

        if (imageView != null) {
            imageView.setOnClickListener(this::onAdClick);

            // Skips loading when the context is a destroyed activity, so the dialog never appears.
            if (getContext() instanceof Activity && ((Activity) getContext()).isDestroyed()) {
                return;
            }
            // Both callbacks return false, so Glide still sets the image or the error on the view
            // itself.
            Glide.with(getContext()).load(params.imageUrl).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                    if (OperateAdDialog.this.isShowing()) {
                        OperateAdDialog.this.dismiss();
                    }
                    return false;
                }

                // Calling super.show skips the overridden show, which holds image ads back and
                // also reports a show. So no show event is reported here, while the show listener
                // still records the ad.
                @Override
                public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                    OperateAdDialog.super.show();//这里要调用父类的show方法，
                    AnimHelper.playAnimation(contentView, R.anim.meitu_anim_drop_in, 2, null);
                    return false;
                }
            }).into(imageView);
        }
    }

    /**
     * Exceptions from dismissing, for example when the window is already gone, are printed rather
     * than thrown.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
            // Clearing pendingShow stops a page callback that arrives after dismissal from showing
            // the dialog again.
            pendingShow = false;

            // Pauses the web view directly when the handler's looper is the main looper; otherwise
            // the pause is posted to the handler's thread.
            if (Looper.getMainLooper() == handler.getLooper()) {
                onPause();
            } else {
                handler.post(this::onPause);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        goBackOrCancel();
    }

    /**
     * Detaches and destroys the web view before dismissing. Calls that check webView afterwards
     * become no-ops.
     */
    public void onDestroy() {
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        // The onPause that dismiss triggers finds webView null and does nothing.
        dismiss();
    }

    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * A show is reported again on each resume while the dialog is visible.
     */
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }

        if (isShowing()) {
            reportShow();
        }
    }

    /**
     * For image ads this only reports a show. The window opens after the image loads.
     */
    @Override
    public void show() {
        if (!imageAd) {
            super.show();
        }
        reportShow();
    }

    /**
     * The order matters here. imageAd and the ids must be set before initViews, the show listener
     * before any load can show the dialog, and contentView before setContentView and the view
     * lookups.
     */
    public OperateAdDialog(Activity activity, OperateAdParams params, int theme) {
        super(activity, theme);
        setOwnerActivity(activity);
        eventId = params.eventId;
        jumpUrl = params.jumpUrl;
        cancelable = params.closable;

        typeId = params.typeId;
        subType = params.subType;

        // An image ad needs both a jump URL and an image URL; if either is empty, the web URL is
        // loaded instead.
        if (!TextUtils.isEmpty(jumpUrl) && !TextUtils.isEmpty(params.imageUrl)) {
            imageAd = true;
        } else {
            imageAd = false;
        }
        setOnShowListener(showListener);
        initViews(activity, params, imageAd);
        setContentView(contentView);
        if (imageAd) {
            loadImageAd(params);
        } else {
            loadWebUrl(params);
        }
        // Image ads hide the progress bar entirely (GONE), while web ads let the chrome client
        // toggle it.
        progressBar = contentView.findViewById(R.id.dialog_operate_progressbar);
        if (imageAd) {
            progressBar.setVisibility(View.GONE);
        }
        View close = contentView.findViewById(R.id.dialog_operate__close);
        // A non-closable dialog hides the close button, and goBackOrCancel will not cancel it.
        if (params.closable) {
            close.setOnClickListener(this::onCloseClick);
        } else {
            close.setVisibility(View.GONE);
        }
        // Touches outside the dialog never cancel it.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(this::reportCancel);
    }
}
