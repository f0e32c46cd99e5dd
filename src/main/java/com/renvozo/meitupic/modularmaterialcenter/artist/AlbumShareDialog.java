/*
 * Shows a bottom sheet that shares one album, given by an id and a preview image URL, to a social
 * platform or copies its link. A tapped button is mapped to a share type. If
 * ActivityArtistAlbumDetail.shareBeans already holds a ShareBean of that type, sharing starts at
 * once. Otherwise the share list is fetched over HTTP, and the callback shares the matching entry.
 * Downloads and sharing run off the main thread, so the waiting dialog is always shown and hidden
 * through runOnUiThread. The cancelled flag stops work between steps, and every image path used is
 * kept in a static list that clearSharedFiles deletes.
 */
package com.renvozo.meitupic.modularmaterialcenter.artist;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.common.SafeDialogFragment;
import com.renvozo.gdpr.RegionUtils;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.libmtsns.Facebook.PlatformFacebookSSOShare;
import com.renvozo.libmtsns.SinaWeibo.PlatformWeiboSSOShare;
import com.renvozo.libmtsns.Tencent.PlatformTencent;
import com.renvozo.libmtsns.Weixin.PlatformWeixin;
import com.renvozo.libmtsns.framwork.i.ShareListener;
import com.renvozo.libmtsns.framwork.i.SharePlatform2;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.mtcommunity.common.CommunitySharePlatform;
import com.renvozo.mtcommunity.common.bean.ShareBean;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.util.LanguageUtils;

import encoder.ShareImageEncoder;

import app.net.params.CommonParams;
import app.network.ApiUrls;
import app.async.BackgroundExecutor;
import app.file.FileUtils;
import app.system.android.ResourceUtils;
import com.renvozo.analyticswrapper.EventReporter;
import logging.Logger2;
import toast.ToastUtil;
import share.ShareResult;
import share2.ShareHelper;
import display.DensityUtils;
import storage.StorageUtil;
import utils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 专辑分享弹窗
 */
public class AlbumShareDialog extends SafeDialogFragment implements View.OnClickListener {
    private static final String TAG = AlbumShareDialog.class.getSimpleName();
    /**
     * Button ids in the same order as SHARE_PLATFORMS, so index i here pairs with index i there.
     * The last id, the copy-link button, has no platform entry and is handled as share type 7.
     */
    private static final int[] SHARE_VIEW_IDS = new int[] {
            R.id.tv_share_moments, R.id.tv_share_weixin,
            R.id.tv_share_sina, R.id.tv_share_qzone,
            R.id.tv_share_qq, R.id.tv_share_fb, R.id.tv_share_link
    };
    /**
     * Six platforms, one for each of the first six ids in SHARE_VIEW_IDS.
     */
    private static final CommunitySharePlatform[] SHARE_PLATFORMS = new CommunitySharePlatform[] {
            CommunitySharePlatform.WEIXIN_CIRCLE, CommunitySharePlatform.WEIXIN_FRIEND,
            CommunitySharePlatform.SINA, CommunitySharePlatform.QQ_ZONE,
            CommunitySharePlatform.QQ, CommunitySharePlatform.FACEBOOK
    };
    /**
     * Indexed by share type minus one in shareToPlatform, so share type 1 selects the first name.
     */
    private static final String[] SHARE_TYPE_NAMES = {"SHARE_ITEM_QQ", "WeChat_Friend", "QQ_Zone", "WeiBo", "WeChat_Moments", "Facebook"};

    /**
     * Static, so paths added by any instance stay recorded after that dialog is gone, until
     * clearSharedFiles empties the list.
     */
    private static ArrayList<String> sharedFilePaths = new ArrayList<>();

    /**
     * -1 means the argument was missing; onCreate dismisses the dialog in that case.
     */
    private long albumId = -1;
    private String previewUrl;

    private ShareHelper shareHelper = new ShareHelper();
    /**
     * Set to true by a back press on the waiting dialog and by onDestroy, and reset to false when
     * a fetch or download starts. It is checked after the list response and after the image
     * download, so a cancelled share stops before it reaches the platform.
     */
    private boolean cancelled = false;
    /**
     * Share type of the last tapped button: a platform's type, or 7 for copy link. The list
     * callback uses it to pick the matching bean, and the result listener uses it for tracking.
     */
    private int shareType;
    private WaitingDialog waitingDialog;
    private ShareImageEncoder imageProcessor = new ShareImageEncoder();
    /**
     * Non-null only while the list request is in flight, so the back key can cancel it; both
     * callbacks set it back to null.
     */
    private HttpRequest2 shareRequest;

    /**
     * Handles the share list response. On success it replaces the shared shareBeans cache with the
     * result, then copies or shares the entry whose type equals shareType.
     */
    private BaseResponseCallback<ShareBean> shareListCallback = new BaseResponseCallback<ShareBean>() {
        @Override
        public void handleResponseFailure(ResponseBean responseBean) {
            super.handleResponseFailure(responseBean);
            shareRequest = null;
            // The host may be gone by the time the response arrives; then no toast is shown.
            Activity activity = getHostActivity();
            if (activity == null) {
                return;
            }
            hideWaitingDialog();
            // A null bean or empty message falls back to the generic network error toast in
            // showErrorToast.
            final String msg = responseBean != null ? responseBean.getMsg() : "";
            activity.runOnUiThread(() -> showErrorToast(msg));
        }

        @Override
        public void handleResponseList(List<ShareBean> resultList, boolean isCache) {
            super.handleResponseList(resultList, isCache);
            shareRequest = null;
            // The user backed out of the waiting dialog while the request was running.
            if (cancelled) {
                hideWaitingDialog();
                return;
            }
            Activity activity = getHostActivity();
            if (activity == null) {
                return;
            }
            if (resultList != null) {
                // Caching the list lets later taps in onShareItemClicked skip the request.
                ActivityArtistAlbumDetail.shareBeans.clear();
                ActivityArtistAlbumDetail.shareBeans.addAll(resultList);
                for (ShareBean bean : ActivityArtistAlbumDetail.shareBeans) {
                    if (bean != null && bean.getShare_type() == shareType) {
                        trackShareClick(bean.getShare_type());

                        // 7：复制链接
                        if (shareType == 7) {
                            hideWaitingDialog();
                            activity.runOnUiThread(() -> copyLink(bean));
                        } else {
                            shareToPlatform(activity, bean, shareResultListener);
                        }
                        return;
                    }
                }
            }
            // Reached when the list is null or no bean matches shareType; the spinner is hidden
            // and nothing is shared.
            hideWaitingDialog();
        }

        private void copyLink(ShareBean bean) {
            copyShareLink(bean);
        }

        private void showErrorToast(String message) {
            if (TextUtils.isEmpty(message)) {
                ToastUtil.showResToast(R.string.feedback_error_network);
            } else {
                ToastUtil.showShortToast(message);
            }
        }
    };

    private void requestShareListAsync() {
        // fetchShareList runs on the background executor and posts its own UI work back through
        // showWaitingDialog.
        BackgroundExecutor.execute(this::fetchShareList);
    }

    /**
     * onCancel and result codes -1008 and -1001 close this dialog. Success is tracked for code 0,
     * and for -1001 only when the share type is Facebook's.
     */
    private ShareListener shareResultListener = new ShareListener() {

        @Override
        public void onCancel(SharePlatform2 sharePlatform, int stype) {
            AlbumShareDialog.this.dismissAllowingStateLoss();
        }

        @Override
        public void onStatus(SharePlatform2 sharePlatform, int stype, ShareResult shareResult, Object... objects) {
            if (shareResult.getCode() == -1008) {
                AlbumShareDialog.this.dismissAllowingStateLoss();
            } else if (shareResult.getCode() == -1001) {
                AlbumShareDialog.this.dismissAllowingStateLoss();
                if (shareType == CommunitySharePlatform.FACEBOOK.getShareType()) {
                    trackShareSuccess(shareType);
                }
            } else if (shareResult.getCode() == 0) {
                trackShareSuccess(shareType);
            }
        }
    };

    /**
     * Returns true for a null platform, since copy link needs no app. Otherwise it checks the app
     * for the platform's share type and toasts the platform name when that app is missing.
     */
    private boolean isPlatformAvailable(CommunitySharePlatform platform) {
        if (platform == null) {
            return true;
        }
        boolean result = isShareAppInstalled(getHostActivity(), platform.getShareType());
        if (!result) {
            ToastUtil.showShortToast(String.format(ResourceUtils.getString(R.string.share_unable_format), platform.getPlatformName()));
        }
        return result;
    }

    /**
     * 清除分享所产生的临时缓存文件
     */
    public static void clearSharedFiles() {
        // Deletes each recorded path that still exists, using deleteDirectory for folders, then
        // empties the list so the same paths are not processed again.
        ArrayList<String> paths = sharedFilePaths;
        if (paths == null || paths.isEmpty()) {
            return;
        }
        for (String path : paths) {
            File file = new File(path);
            if (!file.exists()) {
                continue;
            }
            if (file.isDirectory()) {
                FileUtils.deleteDirectory(file);
            } else {
                FileUtils.delete(file);
            }
        }

        sharedFilePaths.clear();
    }
    /**
     * Takes one of two paths. If the image is empty, does not start with http (case-insensitive),
     * or the share is to Facebook, the bean is shared with its image unchanged. Otherwise the
     * network image is first downloaded into the share cache, and the bean is pointed at the local
     * file. Both paths set mini program support, the feed id and a detail page path before calling
     * shareHelper.share. downloadImage returns the file path, so this method waits for downloads.
     */
    private void shareToPlatform(Activity activity, ShareBean shareData, ShareListener shareResultListener) {
        String platform = SHARE_TYPE_NAMES[shareData.getShare_type() - 1];

        String shareFile;
        if (TextUtils.isEmpty(shareData.getImage())
                || !shareData.getImage().substring(0, 4).equalsIgnoreCase("http")
                || shareData.getShare_type() == CommunitySharePlatform.FACEBOOK.getShareType()) {

            shareFile = shareData.getImage();
            if (!TextUtils.isEmpty(shareFile)) {
                // Recorded so clearSharedFiles can delete it later.
                sharedFilePaths.add(shareFile);
            }
            shareData.setSupportMiniPro(true);
            shareData.setFeedId("" + albumId);
            if (platform == "WeChat_Friend") {
                String mCacheDir = getShareCacheDir(activity);
                shareFile = imageProcessor.downloadImage(previewUrl, "facebook", mCacheDir);
                if (!TextUtils.isEmpty(shareFile)) {
                    sharedFilePaths.add(shareFile);
                }
                shareData.setImage(shareFile);
            }
            // %1$s takes the album id and %2$s the current language code; for example, id 42 gives
            // /beautify/pages/detail?id=42&lang= followed by that code.
            shareData.setMinProgramPath(String.format("/beautify/pages/detail?id=%1$s&lang=%2$s", albumId, LanguageUtils.getLanguageCode()));
            shareHelper.share(activity, platform, shareData, shareResultListener);
        } else {
            // Checked before the spinner appears, so an offline share stops with a network toast.
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                hideWaitingDialog();
                ToastUtil.showResToast(R.string.feedback_error_network);
                return;
            }

            // Reset so that a back press during the download below can be detected afterwards.
            cancelled = false;
            showWaitingDialog();
            String mCacheDir = getShareCacheDir(activity);
            // getShareCacheDir returns null when the folder cannot be created. Then nothing is
            // shared, and only the spinner is hidden at the end.
            if (!TextUtils.isEmpty(mCacheDir)) {
                String completeUrl = processImageUrl(shareData.getImage());
                shareFile = imageProcessor.downloadImage(completeUrl, "facebook", mCacheDir);
                if (TextUtils.isEmpty(shareFile)) {
                    // An empty result while the network is up and available storage is below 1024
                    // is reported as low storage; any other failure is reported as a network
                    // error.
                    if (NetworkUtils.isNetworkAvailable(activity) && StorageUtil.getAvailableStorage() < 1024) {
                        ToastUtil.showResToast(R.string.storage_no_enough);
                    } else {
                        ToastUtil.showResToast(R.string.feedback_error_network);
                    }
                    hideWaitingDialog();
                    return;
                }

                sharedFilePaths.add(shareFile);
                shareData.setImage(shareFile);

                // The user may have pressed back during the download, which also calls
                // imageProcessor.cancel.
                if (cancelled) {
                    hideWaitingDialog();
                    return;
                }

                shareData.setSupportMiniPro(true);
                shareData.setFeedId("" + albumId);
                if (platform == "WeChat_Friend") {
                    shareFile = imageProcessor.downloadImage(previewUrl, "facebook", mCacheDir);
                    if (!TextUtils.isEmpty(shareFile)) {
                        sharedFilePaths.add(shareFile);
                    }
                    shareData.setImage(shareFile);
                }
                shareData.setMinProgramPath(String.format("/beautify/pages/detail?id=%1$s&lang=%2$s", albumId, LanguageUtils.getLanguageCode()));
                shareHelper.share(activity, platform, shareData, shareResultListener);
            }
        }

        // Reached on each path that does not return early, so the spinner is cleared once the
        // share has been handed to shareHelper.
        hideWaitingDialog();
    }

    /**
     * Builds "ShareLink" under the app's external cache folder and creates it if needed; returns
     * null only when mkdirs fails.
     */
    public static String getShareCacheDir(Context context) {
        String cacheDir = context.getApplicationContext().getExternalCacheDir() + "/ShareLink";

        File file = new File(cacheDir);
        if (file.exists()) {
            return cacheDir;
        }
        if (!file.mkdirs()) {// 文件夹不存在，创建失败
            return null;
        }

        return cacheDir;
    }

    /**
     * onCreate reads these arguments back; a missing id or empty preview URL makes the dialog
     * dismiss itself.
     */
    public static AlbumShareDialog newInstance(long albumId, String previewUrl) {
        Bundle bundle = new Bundle();
        bundle.putLong("key_album_id", albumId);
        bundle.putString("key_preview_url", previewUrl);
        AlbumShareDialog shareFragment = new AlbumShareDialog();
        shareFragment.setArguments(bundle);
        return shareFragment;
    }

    /**
     * Returns null for empty input and the same URL text otherwise. GIF URLs return early, and
     * other URLs pass through a StringBuilder unchanged.
     */
    private String processImageUrl(String srcUrl) {
        if (TextUtils.isEmpty(srcUrl)) {
            return null;
        }

        if (srcUrl.toLowerCase().endsWith("gif")) {
            return srcUrl;
        }

        StringBuilder completeUrlBuilder = new StringBuilder(srcUrl);
        return completeUrlBuilder.toString();
    }

    /**
     * Can be called from a background thread because the dismiss is posted to the UI thread; does
     * nothing when the fragment has no host.
     */
    private void hideWaitingDialog() {
        Activity activity = getHostActivity();
        if (activity != null) {
            activity.runOnUiThread(this::dismissWaitingDialog);
        }
    }

    /**
     * Inflates one of three stub layouts by region: China, Hong Kong/Macao/Taiwan, or everywhere
     * else. Ids that are not present in the inflated layout are skipped when click listeners are
     * attached.
     */
    private void initShareViews(View root) {
        View shareLayout;
        RegionUtils.COUNTRY region = RegionUtils.INSTANCE.countryCode();
        if (region == RegionUtils.COUNTRY.China) {
            //国内站
            ViewStub stub = root.findViewById(R.id.share_stub_domestic);
            shareLayout = stub.inflate();
        } else if (region == RegionUtils.COUNTRY.HongKong || region == RegionUtils.COUNTRY.Macao || region == RegionUtils.COUNTRY.TaiWan) {
            //港澳台站
            ViewStub stub = root.findViewById(R.id.share_stub_hongkong);
            shareLayout = stub.inflate();
        } else {
            //海外站
            ViewStub stub = root.findViewById(R.id.share_stub_oversea);
            shareLayout = stub.inflate();
        }
        root.findViewById(R.id.cancel).setOnClickListener(this);

        for (int id : SHARE_VIEW_IDS) {
            View actionItem = shareLayout.findViewById(id);
            if (actionItem != null) {
                actionItem.findViewById(id).setOnClickListener(this);
            }
        }
    }

    /**
     * Both WeChat types check for WeChat and both QQ types check for QQ. Any other type, including
     * 7 (copy link), is logged and returns false.
     */
    public static boolean isShareAppInstalled(@NonNull Context context, int shareType) {
        boolean result = false;
        if (CommunitySharePlatform.WEIXIN_CIRCLE.getShareType() == shareType) {
            result = PlatformWeixin.isWeixinInstalled(context);
        } else if (CommunitySharePlatform.WEIXIN_FRIEND.getShareType() == shareType) {
            result = PlatformWeixin.isWeixinInstalled(context);
        } else if (CommunitySharePlatform.SINA.getShareType() == shareType) {
            result = PlatformWeiboSSOShare.isInstalled(context);
        } else if (CommunitySharePlatform.QQ_ZONE.getShareType() == shareType) {
            result = PlatformTencent.isQQInstalled(context);
        } else if (CommunitySharePlatform.QQ.getShareType() == shareType) {
            result = PlatformTencent.isQQInstalled(context);
        } else if (CommunitySharePlatform.FACEBOOK.getShareType() == shareType) {
            result = PlatformFacebookSSOShare.isInstalled(context);
        } else {
            Logger2.log(TAG, "not find share type");
        }
        return result;
    }

    /**
     * 请求分享信息列表
     */
    private void fetchShareList() {
        // Clears the cancel flag and shows the spinner before sending; shareListCallback hides the
        // spinner on each outcome.
        cancelled = false;
        showWaitingDialog();

        shareRequest = new HttpRequest2();
        shareRequest.url(ApiUrls.getApiUrlPreHwBeta() + "tool/share/lists.json");
        shareRequest.addUrlParam("busi_type", String.valueOf(101));
        // The album id is sent as sticker_id.
        shareRequest.addUrlParam("sticker_id", String.valueOf(albumId));
        CommonParams.onRequestStart(shareRequest);

        HttpClient.getInstance().requestAsync(shareRequest, shareListCallback);
    }

    private void dismissWaitingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    private void shareInBackground(ShareBean bean) {
        // Runs on a BackgroundExecutor thread, started from onShareItemClicked.
        shareToPlatform(getHostActivity(), bean, shareResultListener);
    }

    /**
     * Back on the waiting dialog stops the image download and the pending list request, and sets
     * cancelled so later checks stop the share. Returns false so the key event still gets its
     * default handling.
     */
    private boolean onWaitingDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && waitingDialog.isShowing()) {
            try {
                waitingDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageProcessor.cancel();
            if (shareRequest != null) {
                shareRequest.cancel();
                shareRequest = null;
            }
            cancelled = true;
        }
        return false;
    }

    /**
     * Cancel needs nothing more here, because the work is stopped in onWaitingDialogKey.
     */
    private static void onWaitingDialogCancel(DialogInterface dialog) {
    }

    /**
     * Created once and reused afterwards. It runs on the UI thread because showWaitingDialog posts
     * it there. Back can close the dialog, but an outside touch cannot.
     */
    private void createAndShowWaitingDialog() {
        if (waitingDialog == null) {
            waitingDialog = new WaitingDialog(getHostActivity());
            waitingDialog.setCanceledOnTouchOutside(false);
            waitingDialog.setCancelable(true);
            waitingDialog.setOnCancelListener(AlbumShareDialog::onWaitingDialogCancel);
            waitingDialog.setOnKeyListener(this::onWaitingDialogKey);
        }
        if (!waitingDialog.isShowing()) {
            waitingDialog.show();
        }
    }

    /**
     * Maps the tapped id to a platform by its index in SHARE_VIEW_IDS; for example, tv_share_qq is
     * index 4, which gives QQ. The copy-link id yields platform null and share type 7. If the
     * cached shareBeans hold a bean of that type, the click is tracked, the app is checked, and
     * the link is copied or sharing starts in the background. If not, the app is checked and the
     * share list is fetched.
     */
    private void onShareItemClicked(int viewId) {
        CommunitySharePlatform platform = null;

        for (int i = 0; i < SHARE_VIEW_IDS.length; i++) {
            if (SHARE_VIEW_IDS[i] == viewId && viewId != R.id.tv_share_link) {
                platform = SHARE_PLATFORMS[i];
                break;
            }
        }

        // The id is neither a platform button nor the copy-link button.
        if (platform == null && viewId != R.id.tv_share_link) {
            return;
        } else if (platform == null) {
            shareType = 7;
        } else {
            shareType = platform.getShareType();
        }

        for (ShareBean shareBean : ActivityArtistAlbumDetail.shareBeans) {
            if (shareBean != null && shareBean.getShare_type() == shareType) {

                trackShareClick(shareBean.getShare_type());

                // Tracking happens before the install check, so a click is counted even when the
                // app is missing.
                if (!isPlatformAvailable(platform)) {
                    return;
                }

                if (shareType == 7) {
                    copyShareLink(shareBean);
                } else {
                    BackgroundExecutor.execute(() -> shareInBackground(shareBean));
                }
                return;
            }
        }

        if (!isPlatformAvailable(platform)) {
            return;
        }
        requestShareListAsync();
    }

    private void showWaitingDialog() {
        Activity activity = getHostActivity();
        if (activity != null) {
            activity.runOnUiThread(this::createAndShowWaitingDialog);
        }
    }

    /**
     * Reports the Chinese share label and the album id with the click event.
     */
    private void trackShareClick(int type) {
        HashMap<String, String> map = new HashMap<>();
        map.put("分类", getShareTypeLabel(type));
        map.put("ID", String.valueOf(albumId));
        EventReporter.onEvent("mh_stickersalbumshareclic", map);
    }

    private void trackShareSuccess(int type) {
        HashMap<String, String> map = new HashMap<>();
        map.put("分类", getShareTypeLabel(type));
        map.put("ID", String.valueOf(albumId));
        EventReporter.onEvent("mh_stickersalbumsharesuccess", map);
    }

    /**
     * Maps share types 1–7 to the labels sent with tracking events; any other value gives an empty
     * string.
     */
    private String getShareTypeLabel(int type) {
        String result = "";
        switch (type) {
            case 1:
                result = "QQ好友";
                break;
            case 2:
                result = "微信";
                break;
            case 3:
                result = "QQ空间";
                break;
            case 4:
                result = "新浪微博";
                break;
            case 5:
                result = "朋友圈";
                break;
            case 6:
                result = "Facebook";
                break;
            case 7:
                result = "复制链接";
                break;
        }
        return result;
    }

    /**
     * A null bean shows a retry toast. Otherwise the bean's URL is put on the clipboard, a
     * confirmation toast is shown, and the dialog closes.
     */
    public void copyShareLink(ShareBean bean) {
        if (bean == null) {
            ToastUtil.showShortToast(getString(R.string.share_request_failed_and_try));
            return;
        }
        ClipboardManager cmb = (ClipboardManager) getHostActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("mtxx", bean.getUrl()));
        ToastUtil.showResToast(R.string.community_share_copy_success_notify);
        dismissAllowingStateLoss();
    }

    @Override
    public int getTheme() {
        return R.style.BottomShareDialog_Bright;
    }

    /**
     * Cancel closes the dialog; any other id is passed on as a share button.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.cancel) {
            dismissAllowingStateLoss();
        } else {
            onShareItemClicked(viewId);
        }
    }

    /**
     * Reads the arguments set by newInstance; without a valid id and preview URL the dialog closes
     * at once.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            albumId = getArguments().getLong("key_album_id", -1);
            previewUrl = getArguments().getString("key_preview_url");
        }

        if (albumId == -1 || TextUtils.isEmpty(previewUrl)) {
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Removes the title bar; Android requires this before the dialog's content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return inflater.inflate(R.layout.meitu_community_share, container, false);
    }

    /**
     * Marks the share cancelled so background steps stop before sharing, and hides any spinner
     * that is still showing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelled = true;
        hideWaitingDialog();
    }

    /**
     * Makes the window screen-wide, bottom-anchored and transparent, and lets an outside tap close
     * it.
     */
    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        WindowManager.LayoutParams attr = getDialog().getWindow().getAttributes();
        attr.width = DensityUtils.getScreenWidth();
        attr.gravity = Gravity.BOTTOM;

        getDialog().getWindow().setAttributes(attr);
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().setWindowAnimations(R.style.dialog_show_bottom_style);
        // Wired here because initShareViews inflates stubs inside the created view.
        initShareViews(view);
    }
}
