/*
 * A bottom-sheet dialog that offers up to nine share targets. The static factories store the share
 * texts, URL, image content and content type, and remove blocked platforms from an ordered list.
 * onCreate sizes the board from the screen and binds the first visiblePlatformCount buttons to
 * that list in order. A click logs an event and closes the sheet. A progress dialog then turns the
 * content into a local image, and the share is posted back to the activity's UI thread, where
 * shareToPlatform picks the channel. Most methods call activityRef.get() directly, so the activity
 * is expected to be alive when they run.
 */
package com.renvozo.meitupic.framework.share;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.framework.R;
import com.renvozo.libmtsns.Facebook.PlatformFacebook;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.SecureAlertDialog;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.view.web.share.SharePlatform;
import com.mt.mtxx.mtxx.share.MeipaiShareHelper;

import encoder.ShareImageEncoder;

import toast.ToastUtil;

import ui.BitmapUtils;

import display.DensityUtils;

import storage.StorageUtil;

import utils.NetworkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharePopupWindow
        extends SecureAlertDialog
        implements View.OnClickListener {
    /**
     * Starts in SharePlatform declaration order, with blocked entries removed; button slot i
     * always shows and shares platforms.get(i).
     */
    private List<SharePlatform> platforms = new ArrayList<SharePlatform>(Arrays.asList(SharePlatform.values()));
    WeakReference<Activity> activityRef;
    /**
     * Chooses how shareContent becomes a local image. 3 means a file path, used as-is if the file
     * exists. 2 means base64 image data. Any other value, including the default 1, goes through
     * the encoder.
     */
    private int contentType = 1;
    /**
     * Selects which analytics event logShareEvent sends: 0 and 1 each have their own event, and
     * other values send none.
     */
    private int eventSource;

    private ShareHelper shareHelper;
    private String shareTitle;
    private String shareText;
    private String shareUrl;
    private String shareContent;
    /**
     * Number of leading buttons that are shown and clickable: 9 minus the number of blocked
     * platforms.
     */
    private int visiblePlatformCount = 9;
    /**
     * When true, onCreate gives the window a fixed height of the board plus 48dp instead of
     * wrapping its content.
     */
    private boolean hasExtraHeight = false;

    /**
     * Created lazily on the first Meipai share and then reused for later shares from the same
     * sheet.
     */
    private MeipaiShareHelper meipaiShareHelper;

    public SharePopupWindow(Context context) {
        this(context, R.style.material_style_scrollable_dialog);
    }

    public SharePopupWindow(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Receives the outcome of a Meipai image share. It holds the activity weakly, so a pending
     * share does not keep the activity alive. Only the not-installed case shows anything: a toast,
     * after checking that the activity is still alive.
     */
    private static final class PlatformShareCallback implements MeipaiShareHelper.MeipaiShareCallback {
        private WeakReference<Activity> activityRef;
        private String filePath;

        PlatformShareCallback(Activity activity, String filePath) {
            activityRef = new WeakReference<>(activity);
            this.filePath = filePath;
        }

        @Override
        public void onShareFinished() {

        }

        @Override
        public void onMeipaiNotInstalled() {
            Activity activity = activityRef.get();
            if (!MeipaiShareHelper.isActivityAlive(activity)) {
                return;
            }
            ToastUtil.showShortToast(activity.getString(R.string.install_meipai_tips));
        }

        @Override
        public void errorCall(String msg) {
            Activity activity = activityRef.get();
            if (!MeipaiShareHelper.isActivityAlive(activity)) {
                return;
            }
        }
    }


    /**
     * Returns false and shows a failure toast when the path is empty or names no existing file.
     * The toast text is read from the activity, so activityRef must still resolve.
     */
    private boolean validateFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            ToastUtil.showShortToast(activityRef.get().getString(R.string.share_request_failed_and_try));
            return false;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            ToastUtil.showShortToast(activityRef.get().getString(R.string.share_request_failed_and_try));
            return false;
        }
        return true;
    }

    /**
     * Same as createWithOptions with hasExtraHeight false, so the window wraps its content.
     */
    public static SharePopupWindow create(Activity context, boolean supportVideo, String shareImageUrl, int contentType,
                                          String titlePrefix, String titleSuffix, String shareUrl, int eventSource, SharePlatform[] blockedPlatforms) {
        return createWithOptions(context, supportVideo, shareImageUrl, contentType,
                titlePrefix, titleSuffix, shareUrl, eventSource, blockedPlatforms, false);
    }

    /**
     * Instances built only through the constructors have no shareHelper or activityRef; shares and
     * several methods depend on both being set here.
     */
    public static SharePopupWindow createWithOptions(Activity context, boolean supportVideo,
            String shareImageUrl, int contentType,
            String titlePrefix, String titleSuffix,
            String shareUrl, int eventSource,
            SharePlatform[] blockedPlatforms, boolean hasExtraHeight) {
        SharePopupWindow popUpWindow = new SharePopupWindow(context);
        popUpWindow.eventSource = eventSource;
        popUpWindow.activityRef = new WeakReference<>(context);
        popUpWindow.shareHelper = new ShareHelper();
        popUpWindow.shareTitle = titlePrefix;
        popUpWindow.shareText = titleSuffix;
        popUpWindow.shareUrl = shareUrl;
        popUpWindow.shareContent = shareImageUrl;
        popUpWindow.contentType = contentType;

        popUpWindow.hasExtraHeight = hasExtraHeight;

        if (blockedPlatforms == null) {
            popUpWindow.visiblePlatformCount = 9;
        } else {
            // Example: two blocked platforms give 7, so onCreate fills and enables only the first
            // seven buttons and hides the last two.
            popUpWindow.visiblePlatformCount = 9 - blockedPlatforms.length;
        }

        if (blockedPlatforms != null) {
            // removeAll drops every occurrence of each blocked value, so later entries shift left
            // and keep their relative order.
            popUpWindow.platforms.removeAll(Arrays.asList(blockedPlatforms));
        }
        return popUpWindow;
    }

    /**
     * Used as the progress dialog's dismiss callback. It ignores the dialog argument and clears
     * the ShareImageEncoder cache.
     */
    private static void cancelShareProgress(DialogInterface dialog) {
        new ShareImageEncoder().clearCache();
    }

    /**
     * Maps the platform's share id to the channel name that ShareHelper expects, passing the
     * prepared image path with the stored title, text and URL. Meipai takes a separate file-based
     * route, and unknown ids do nothing. The method returns early when shareHelper was never set.
     */
    private void shareToPlatform(SharePlatform platform, String encodedShareImagePath) {
        if (shareHelper == null) {
            return;
        }

        switch (platform.getShareId()) {
            case "sina":
                shareHelper.shareLinkToChannel(activityRef.get(), "WeiBo", encodedShareImagePath, shareTitle, shareText, shareUrl);
                break;
            case "wechat":
                shareHelper.shareLinkToChannel(activityRef.get(), "WeChat_Friend", encodedShareImagePath, shareTitle, shareText, shareUrl);
                break;
            case "wechattimeline":
                shareHelper.shareLinkToChannel(activityRef.get(), "WeChat_Moments", encodedShareImagePath, shareTitle, shareText, shareUrl);
                break;
            case "qq":
                shareHelper.shareLinkToChannel(activityRef.get(), "SHARE_ITEM_QQ", encodedShareImagePath, shareTitle, shareText, shareUrl);
                break;
            case "qzone":
                shareHelper.shareLinkToChannel(activityRef.get(), "QQ_Zone", encodedShareImagePath, shareTitle, shareText, shareUrl);
                break;
            case "meipai":
                shareToMeipai(encodedShareImagePath);
                break;
            case "facebook":
                // The Facebook SDK is initialised on demand, right before the share that needs it.
                if (!FacebookSdk.isInitialized()) {
                    new PlatformFacebook(activityRef.get()).initSdk();
                }
                shareHelper.shareLinkToChannel(activityRef.get(), "Facebook", encodedShareImagePath, shareTitle, shareText, shareUrl);
                break;
            case "line":
                shareHelper.shareLinkToChannel(activityRef.get(), "Line", encodedShareImagePath, shareTitle, shareText, shareUrl);
                break;

            case "instagram":
                shareHelper.shareLinkToChannel(activityRef.get(), "Instagram", encodedShareImagePath, shareTitle, shareText, shareUrl);
                break;
            default:
                break;
        }
    }

    private void shareToMeipai(String encodedShareImagePath) {
        // Meipai needs an existing file, so an empty or missing path stops the share here with a
        // toast.
        if (validateFile(encodedShareImagePath)) {
            if (meipaiShareHelper == null) {
                meipaiShareHelper = new MeipaiShareHelper(activityRef.get());
            }
            meipaiShareHelper.shareImageToMeipai(encodedShareImagePath, null,
                    new PlatformShareCallback(activityRef.get(), encodedShareImagePath), 0, false);
        }
    }

    /**
     * 上报点击统计后，在后台准备分享图片并分享到对应平台
     *
     * @param sharePlatform 分享的平台
     */
    private void shareViaPlatform(final SharePlatform sharePlatform) {
        // The click is logged and the sheet closed before the network check. An offline tap
        // therefore still records the event and dismisses the sheet, and then only shows an error
        // toast.
        logShareEvent(sharePlatform.getEventName());
        dismiss();

        if (!NetworkUtils.isNetworkAvailable(activityRef.get())) {
            ToastUtil.showResToast(R.string.feedback_error_network);
            return;
        }

        // runTask turns shareContent into a local image path. If both content and URL are empty,
        // nothing is shared. If content is empty but the URL is set, an empty path is passed and
        // the share carries only the link. For contentType 3 with a missing file, the else-if
        // checks only for 2, so the content falls through to the encoder.
        MtprogressDialog progressDialog = new MtprogressDialog(activityRef.get(), true) {
            @Override
            public void runTask() {
                if (TextUtils.isEmpty(shareContent) && TextUtils.isEmpty(shareUrl)) {
                    return;
                }
                String encodedShareImagePath;
                if (!TextUtils.isEmpty(shareContent)) {
                    if (contentType == 3
                            && new File(shareContent).exists()) {
                        encodedShareImagePath = shareContent;
                    } else if (contentType == 2) {
                        // 存base64文件
                        byte[] decodedString = Base64.decode(shareContent, Base64.NO_WRAP);
                        // Base64 content is decoded to a bitmap and written as a JPEG into the app
                        // cache directory under a timestamped name, so each share gets its own
                        // file.
                        Bitmap base64Bitmap = BitmapFactory.decodeByteArray(
                                decodedString, 0, decodedString.length);
                        final String shareGifCacheName = "temp_" + System.currentTimeMillis() + ".thm";
                        File gifDir = new File(StorageUtil.getCacheDirectory(BaseApplication.getApplication()));
                        encodedShareImagePath = new File(gifDir, shareGifCacheName).getAbsolutePath();
                        boolean bret = BitmapUtils.saveBitmap(base64Bitmap, encodedShareImagePath,
                                Bitmap.CompressFormat.JPEG);
                        // The bitmap is recycled whatever the save result; a failed save ends the
                        // task without any share.
                        BitmapUtils.recycleBitmap(base64Bitmap);
                        if (!bret) {
                            return;
                        }
                    } else {
                        // Every other content is encoded for the qzone channel, whatever platform
                        // was tapped, and that path is passed to it.
                        encodedShareImagePath = new ShareImageEncoder().encodeForChannel(shareContent, "qzone");
                    }
                } else {
                    encodedShareImagePath = "";
                }

                runShareOnUiThread(sharePlatform, encodedShareImagePath);
            }
        };
        progressDialog.setDismissCallback(dialog -> cancelShareProgress(dialog));
        progressDialog.show();
    }

    //确认 Activity 仍然存活
    private void runShareOnUiThread(final SharePlatform sharePlatform, final String encodedShareImagePath) {
        if (activityRef.get() == null) {
            return;
        }
        if (activityRef.get().isFinishing()) {
            return;
        }
        if (activityRef.get().isDestroyed()) {
            return;
        }
        // shareToPlatform is posted to the activity's UI thread only after the activity passes all
        // three checks, because every share call receives that activity.
        activityRef.get().runOnUiThread(() -> shareToPlatform(sharePlatform, encodedShareImagePath));

    }

    /**
     * Sends the platform's event name under the event chosen by eventSource; a value other than 0
     * or 1 matches no case and records nothing.
     */
    private void logShareEvent(String platformType) {
        switch (eventSource) {
            case 0:
                EventReporter.onEvent("yjmt_shareplatform", "各分享平台icon点击",
                        platformType);
                break;
            case 1:
                EventReporter.onEvent("zaldemex_shareclick", "分享平台", platformType);
                break;
        }
    }

    /**
     * A dialog does not receive activity results, so the owning activity has to forward them here,
     * and they go on to ShareHelper's static handler.
     */
    public void handleActivityResult(int requestCode, int responseCode, Intent data) {
        ShareHelper.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.share_platform_a) {
            shareViaPlatform(platforms.get(0));
        } else if (viewId == R.id.share_platform_b) {
            shareViaPlatform(platforms.get(1));
        } else if (viewId == R.id.share_platform_c) {
            shareViaPlatform(platforms.get(2));
        } else if (viewId == R.id.share_platform_d) {
            shareViaPlatform(platforms.get(3));
        } else if (viewId == R.id.share_platform_e) {
            shareViaPlatform(platforms.get(4));
        } else if (viewId == R.id.share_platform_f) {
            shareViaPlatform(platforms.get(5));
        } else if (viewId == R.id.share_platform_g) {
            shareViaPlatform(platforms.get(6));
        } else if (viewId == R.id.share_platform_h) {
            shareViaPlatform(platforms.get(7));
        } else if (viewId == R.id.share_platform_i) {
            shareViaPlatform(platforms.get(8));
        } else if (viewId == R.id.btn_cancel) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.pop_window_share_view, null);
        View svShare = view.findViewById(R.id.sv_share_board);
        ViewGroup.LayoutParams params = svShare.getLayoutParams();
        int shareBoardHeight;
        // Long screens take the height from a dimension resource minus 48dp. Other screens use the
        // long side minus four thirds of the short side minus 48dp. Example: 2000 by 1080 px at
        // density 3 gives 2000 - 1440 - 144 = 416 px.
        if (ScreenInfo.isLongScreen) {
            shareBoardHeight = BaseApplication.getApplication().getResources().getDimensionPixelSize(
                    R.dimen.meitu_framework__share_popupwindow_height) - DensityUtils.dp2px(
                    48.0f);
        } else {
            //”屏幕高 - 屏幕宽 * 4/3 - 48dp“为Item高度;
            shareBoardHeight = (int) (ScreenInfo.getInstance().getLongSide()
                    - ScreenInfo.getInstance().getShortSide() * 4 / 3f - DensityUtils.dp2px(48.0f));
        }
        params.height = shareBoardHeight;
        svShare.setLayoutParams(params);
        svShare.requestLayout();

        // The window sits at the bottom, spans the full width and uses the items-dialog animation.
        // Its height is the board plus 48dp when hasExtraHeight is set, and wraps the content
        // otherwise.
        Window window = this.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, hasExtraHeight ?
                    (shareBoardHeight + DensityUtils.dp2px(48.0f)) : android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(R.style.uxkit_dialog__common_items_dialog_animation_style);
        }

        this.setContentView(view);
        this.setCanceledOnTouchOutside(true);

        View btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        view.setBackgroundColor(Color.WHITE);

        int[] ids = new int[] {
                R.id.share_platform_a,
                R.id.share_platform_b,
                R.id.share_platform_c,
                R.id.share_platform_d,
                R.id.share_platform_e,
                R.id.share_platform_f,
                R.id.share_platform_g,
                R.id.share_platform_h,
                R.id.share_platform_i};
        for (int i = 0; i < ids.length; i++) {
            View containerView = view.findViewById(ids[i]);

            // Slots below visiblePlatformCount get the platform's name, icon and click listener;
            // the rest are set to GONE and take no space.
            if (i < visiblePlatformCount) {
                TextView tvTitle = (TextView) containerView.findViewById(
                        R.id.pop_window_view_zone_item_content);
                tvTitle.setText(platforms.get(i).getPlatformNameId());

                ImageView ivIcon = (ImageView) containerView.findViewById(
                        R.id.pop_window_view_zone_item_image);
                ivIcon.setImageResource(platforms.get(i).getShareIcon());
                containerView.setOnClickListener(this);
            } else {
                containerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dialog has no onDestroy callback, so the owner must call this; it passes the activity to
     * ShareHelper.initSsoSdk.
     */
    public void onDestroy() {
        ShareHelper.initSsoSdk(activityRef.get());
    }

    /**
     * Owners forward new intents here so that ShareHelper can handle a Weibo SSO result delivered
     * to the activity.
     */
    public void handleNewIntent(Intent intent) {
        ShareHelper.onWeiboSsoResult(activityRef.get(), intent);
    }
}
