/*
 * Shows a share panel for one processed picture and sends that picture to the channel the user
 * picks. Each panel callback logs a click event, then shareToChannel runs saveImageAndNotify. That
 * method posts at once if the file exists, or else first writes the JPEG again inside a progress
 * dialog. The posted Message uses a drawable resource id as its code and carries the file path.
 * ShareHandler maps that code to a channel key, calls ShareHelper, the system chooser or the
 * shareToMeipai path, and then closes the panel through onCancel. The host sets imagePath, and
 * optionally the text fields, before a share is tapped.
 */
package com.renvozo.app.meitucamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.facebook.FacebookSdk;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.controller.postprocess.picture.PictureSaveController;
import com.renvozo.app.meitucamera.controller.postprocess.picture.PicturePostController;
import com.renvozo.app.meitucamera.widget.PreviewLayoutHelper;
import com.renvozo.libmtsns.Facebook.PlatformFacebook;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.share.ShareHelper;
import com.renvozo.mtxx.global.config.AppPaths;
import com.mt.mtxx.mtxx.share.MeipaiInstallDialog;
import com.mt.mtxx.mtxx.share.MeipaiShareHelper;
import com.mt.mtxx.mtxx.share.ShareConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import app.media.DirUtils;
import display.DensityUtils;
import files.FileUtils;
import app.ui.handler.WeakFragmentHandler;
import app.image2.ImageUtils;
import logging.Logger2;
import app.share.ShareActionListener;
import app.share.ShareModel;
import app.share.SharePanel;
import app.media.MediaScanner;
import storage.StorageUtil;
import toast.ToastUtil;
import ui.BitmapUtils;

/**
 * Acts both as the click listener for the cancel button and as the ShareActionListener that
 * SharePanel calls for each channel item.
 */
public class FragmentPhotoShare extends BaseCameraFragment implements View.OnClickListener, ShareActionListener {
    public static final String TAG = FragmentPhotoShare.class.getSimpleName();

    /**
     * Guards shareToMeipai: an empty path and a path with no file on disk both show the same
     * failure toast and return false.
     */
    private boolean isFileValid(String path) {
        if (TextUtils.isEmpty(path)) {
            ToastUtil.showShortToast(getString(R.string.share_request_failed_and_try));
            return false;
        }

        File shareFile = new File(path);
        if (!shareFile.exists()) {
            ToastUtil.showShortToast(getString(R.string.share_request_failed_and_try));
            return false;
        }

        return true;
    }

    /**
     * The three custom texts are read by ShareHandler for the qzone, weibo and meipai branches.
     * Each may stay null if its setter is never called, and each is passed to
     * ShareConfig.resolveShareText together with a string resource.
     */
    private String weiboContent;

    private String qzoneContent;

    private String meipaiContent;

    /**
     * Every panel callback passes this as both the source and the destination path, and
     * saveImageAndNotify may replace it with the path returned by
     * PictureSaveController.saveAndGetPath.
     */
    private String imagePath;

    /**
     * Created lazily by shareToMeipai and then reused, including by ShareCallback when it retries
     * a share.
     */
    private MeipaiShareHelper shareHelper;

    /**
     * Time of the last click seen by isRapidClick, in milliseconds; it starts at 0, so the first
     * click always passes.
     */
    private long lastClickTime;

    public static FragmentPhotoShare newInstance() {
        return new FragmentPhotoShare();
    }

    /**
     * When a controller is set, onCancel hides this fragment through it; when none is set,
     * onCancel falls back to the host activity.
     */
    public void setController(PicturePostController controller) {
        this.controller = controller;
    }

    @Nullable
    private PictureSaveController getPictureSaveController() {
        // Casts the host to ActivityPicturePostProcess, so this fragment expects that activity as
        // its host; returns null once the fragment is detached.
        ActivityPicturePostProcess activitySafe = (ActivityPicturePostProcess) getActivitySafe();
        return activitySafe == null ? null : activitySafe.getPictureSaveController();
    }

    /**
     * Messages posted here reach ShareHandler on the handler's looper, and the handler reaches the
     * fragment through WeakFragmentHandler.
     */
    private Handler handler = new ShareHandler(this);
    PicturePostController controller;
    /**
     * Called after every handled share message and by the cancel button. A set controller takes
     * precedence; otherwise the host's filter controller is resumed, and a detached fragment does
     * nothing.
     */
    private void onCancel() {
        if (controller != null) {
            controller.hideShareFragment();
        } else {
            ActivityPicturePostProcess activityPicturePostProcess = (ActivityPicturePostProcess) getActivitySafe();
            if (activityPicturePostProcess != null) {
                activityPicturePostProcess.resumeFilterController();
            }
        }
    }


    /**
     * A click within 600 ms of the previous one counts as rapid. The time is updated even on rapid
     * clicks, so steady tapping stays blocked: clicks at 1000 and 1400 ms give 400 < 600, which is
     * rapid, and a third click at 2100 gives 700, which is accepted.
     */
    private synchronized boolean isRapidClick() {
        boolean isRapid = System.currentTimeMillis() - lastClickTime < 600 ? true : false;
        lastClickTime = System.currentTimeMillis();

        return isRapid;
    }

    // Writes the current image to filePath if it is not there yet, then posts sharePlatformWhat to the handler.
    private void saveImageAndNotify(final int sharePlatformWhat, final String filePath, final boolean isUserSave, final boolean showWaitingDialog) {
        // Only a negative value from StorageUtil stops the save with a toast; zero or more lets it
        // continue.
        long sdAvailableSize = StorageUtil.getAvailableStorage();
        if (sdAvailableSize < 0) {//检查可用空间
            ToastUtil.showResToast(R.string.storage_no_enough);
            return;
        }

        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        // An existing file skips both the dialog and the rewrite, and the path is posted straight
        // to the handler with the platform code as msg.what.
        if (FileUtils.isFileExists(filePath)) {
            Logger2.log(TAG, "FileTools.isFileExist");
            handler.obtainMessage(sharePlatformWhat, filePath)
                    .sendToTarget();
            return;
        }

        // The dialog needs a live activity, so a detached fragment posts nothing and the panel
        // stays open.
        final Activity activity = getActivitySafe();
        if (activity == null) {
            return;
        }

        new MtprogressDialog(activity, false) {

            @Override
            public void runTask() {
                // rep records whether the JPEG was written, and it decides whether code 1 or the
                // platform code is posted.
                boolean rep = false;
                // A directory failure posts code 1 and stops the save below.
                if (!DirUtils.ensureDirectory(AppPaths.getSaveDirectory()) || !DirUtils.ensureDirectory(AppPaths.getTemplateDirectory())) {
                    handler.sendEmptyMessage(1);
                    return;
                }

                // An empty imagePath leaves rep false, which is reported below as code 1.
                if (!TextUtils.isEmpty(imagePath)) {
                    // If the source file is gone, the save controller writes the image again and
                    // its returned path becomes imagePath. Callers pass imagePath as filePath, so
                    // filePath keeps the old value and is still the file written below.
                    if (!new File(imagePath).exists()) {
                        PictureSaveController controller = getPictureSaveController();
                        if (controller != null) {
                            imagePath = controller.saveAndGetPath();
                        }
                    }
                    // Decodes with 1000 x 1000 as the requested size and encodes the result as
                    // JPEG at filePath; a null or invalid bitmap leaves rep false.
                    Bitmap bitmap = ImageUtils.decodeSampledBitmap(imagePath, 1000, 1000);
                    if (BitmapUtils.isBitmapValid(bitmap)) {
                        rep = BitmapUtils.saveBitmap(bitmap, filePath, Bitmap.CompressFormat.JPEG);
                    }
                }


                // On failure, code 1 makes ShareHandler show a toast and then close the panel.
                if (!rep) {
                    handler.sendEmptyMessage(1);
                } else {
                    // Only user saves are added to the media store; shareToChannel passes false,
                    // so shared files are not scanned. If the fragment has been detached by this
                    // point, the method returns without posting the share message.
                    if (isUserSave) {
                        Activity activity = getActivitySafe();
                        if (activity == null) {
                            return;
                        }

                        MediaScanner.broadcastMediaScan(filePath, activity);
                        MediaScanner.insertImage(filePath, activity);
                    }
                    handler.obtainMessage(sharePlatformWhat, filePath)
                            .sendToTarget();
                }

            }
        }.show();
    }


    /**
     * Every channel, including the more button, shares the current imagePath as both source and
     * target.
     */
    private void shareToChannel(final int sharePlatformWhat, final String filePath) {
        saveImageAndNotify(sharePlatformWhat, filePath, false, true);
    }

    /**
     * Called from the handler's meipai branch after the file check. It passes a new ShareCallback
     * that holds the fragment weakly, together with the arguments 3 and true that ShareHandler
     * also uses.
     */
    private void shareToMeipai(final String filePath, String shareText) {
        if (isFileValid(filePath)) {
            if (shareHelper == null) {
                Activity activity = getActivitySafe();
                if (activity == null) {
                    return;
                }

                shareHelper = new MeipaiShareHelper(activity);
            }

            MeipaiShareHelper.MeipaiShareCallback callback = new ShareCallback(this, filePath, shareText);
            shareHelper.shareImageToMeipai(filePath, shareText, callback, 3, true);
        }
    }

    /**
     * Holds the fragment weakly so that a pending callback does not keep a destroyed fragment
     * reachable, and keeps filePath and shareText for a retry from the install dialog.
     */
    private static final class ShareCallback implements MeipaiShareHelper.MeipaiShareCallback {
        private WeakReference<FragmentPhotoShare> activityRef;

        private String filePath;

        private String shareText;

        /**
         * Kept so the dialog's listener can dismiss the dialog it belongs to.
         */
        private MeipaiInstallDialog dialog;

        public ShareCallback(FragmentPhotoShare fragment, String filePath, String shareText) {
            this.activityRef = new WeakReference<FragmentPhotoShare>(fragment);
            this.filePath = filePath;
            this.shareText = shareText;
        }

        @Override
        public void onMeipaiNotInstalled() {
            // Returns silently if the fragment has already been collected.
            final FragmentPhotoShare fragment = activityRef.get();
            if (fragment != null) {
                final Activity activity = fragment.getActivitySafe();
                // No dialog is shown once the host activity is no longer alive.
                if (!MeipaiShareHelper.isActivityAlive(activity)) {
                    return;
                }

                dialog = new MeipaiInstallDialog(activity);
                dialog.setListener(new MeipaiInstallDialog.MeipaiDialogListener() {
                    @Override
                    public void onDownloadClick() {
                        Logger2.log(TAG, "onOkPressed");
                        // If the helper now reports the app as installed, the dialog closes and
                        // the share is retried with this same callback; a null helper does
                        // nothing. Otherwise an analytics event is sent,
                        // MeipaiShareHelper.launchMeipai runs and the dialog closes.
                        if (fragment.shareHelper == null || fragment.shareHelper.isMeipaiInstalled()) {
                            if (fragment.shareHelper != null) {
                                dialog.dismissDialog();
                                fragment.shareHelper.shareImageToMeipai(filePath, shareText, ShareCallback.this, 3, true);
                            }
                        } else {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("\u529f\u80fd", "\u76f8\u673a");
                            map.put("\u672a\u5b89\u88c5\u786e\u5b9a", "\u7f8e\u62cd");

                            EventReporter.onEvent("shareicontoappyes", map);

                            MeipaiShareHelper.launchMeipai(activity);
                            dialog.dismissDialog();
                        }
                    }

                    @Override
                    public void onCloseClick() {
                        // Closing the dialog only sends an analytics event, and the share is
                        // dropped.
                        Logger2.log(TAG, "onDialogDismiss");
                        HashMap<String, String> map = new HashMap<>();
                        map.put("\u529f\u80fd", "\u76f8\u673a");
                        map.put("\u672a\u5b89\u88c5\u53d6\u6d88", "\u7f8e\u62cd");

                        EventReporter.onEvent("shareicontoappno", map);
                    }
                });
                dialog.show();
            }
        }

        @Override
        public void errorCall(String s) {

        }

        @Override
        public void onShareFinished() {
        }

    }

    /**
     * Opens the system share chooser for the file after the same empty-path and existence checks
     * that isFileValid makes.
     */
    private void sendImageIntent(final String filePath) {

        if (TextUtils.isEmpty(filePath)) {
            ToastUtil.showShortToast(getString(R.string.share_request_failed_and_try));
            return;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            ToastUtil.showShortToast(getString(R.string.share_request_failed_and_try));
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(BaseApplication.getApplication(),
                            BaseApplication.getApplication().getPackageName() + ".fileProvider",
                            file));
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }

        intent.setType("image/*");
        startActivity(Intent.createChooser(intent, getString(R.string.share_more2)));
    }

    /**
     * These setters take effect only if called before a panel callback fires, because the save
     * step and the handler read the fields at that moment.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setQzoneContent(String qzoneContent) {
        this.qzoneContent = qzoneContent;
    }

    public void setWeiboContent(String weiboContent) {
        this.weiboContent = weiboContent;
    }

    public void setMeipaiContent(String meipaiContent) {
        this.meipaiContent = meipaiContent;
    }

    @Override
    public void onClick(View v) {
        // Rapid-click filtering covers only this listener, which handles the cancel button;
        // channel taps arrive through the SharePanel callbacks instead.
        if (isRapidClick()) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.btn_cancel) {
            onCancel();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meitu_camera__fragment_share_layout, container, false);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        View shareContainer = view.findViewById(R.id.cl_share);

        ViewGroup.LayoutParams params = shareContainer.getLayoutParams();
        // The panel height is the preview's top offset minus 48 dp; for example, topOffset 500 px
        // on a 3x-density screen gives 500 - 144 = 356 px.
        params.height = PreviewLayoutHelper.topOffset - DensityUtils.dpToPx(48.0F);
        shareContainer.setLayoutParams(params);
        shareContainer.setBackgroundResource(R.drawable.share_dialog_bg_bright);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A detached fragment skips building the panel, which leaves the view without share items.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The wrapped container sends each item tap back to this fragment's ShareActionListener
        // methods, and configureMore takes the item sizes and text color from the resources passed
        // to it.
        SharePanel sharePanel = new SharePanel(activity,this,
                new WrappedUi(TAG).wrapUi(view.findViewById(R.id.cl_share),true));
        sharePanel.setItems(ShareModel.getInstance()
                .configureMore(
                        R.dimen.meitu_share_size_70,
                        R.dimen.meitu_share_size_50,
                        R.dimen.meitu_share_size_11,
                        R.color.c_2c2e30
                )
                .getItems(false));
    }

    @Override
    public void onMtAlbumShare() {

    }

    /**
     * Each channel callback from here on follows one pattern: build an analytics map, send the
     * shareclic event, then call shareToChannel with that channel's drawable id as the message
     * code ShareHandler matches on.
     */
    @Override
    public void onIboneShare() {
        HashMap<String, String> map = new HashMap<>();
        map.put("\u529f\u80fd", "\u76f8\u673a");
        map.put("\u7c7b\u578b", "\u56fe\u7247");
        map.put("\u5404\u5206\u4eab\u5e73\u53f0icon\u70b9\u51fb", "ibon");

        EventReporter.onEvent("shareclic", map);
        shareToChannel(R.drawable.save_and_share__btn_ibon_normal, imagePath);
    }

    @Override
    public void onWxFriendShare() {
        HashMap<String, String> map = new HashMap<>();
        map.put("\u529f\u80fd", "\u76f8\u673a");
        map.put("\u7c7b\u578b", "\u56fe\u7247");
        map.put("\u5404\u5206\u4eab\u5e73\u53f0icon\u70b9\u51fb", "\u5fae\u4fe1\u597d\u53cb");

        EventReporter.onEvent("shareclic", map);
        shareToChannel(R.drawable.save_and_share__weixin_released, imagePath);
    }

    @Override
    public void onWxCircleShare() {
        HashMap<String, String> map = new HashMap<>();
        map.put("\u529f\u80fd", "\u76f8\u673a");
        map.put("\u7c7b\u578b", "\u56fe\u7247");
        map.put("\u5404\u5206\u4eab\u5e73\u53f0icon\u70b9\u51fb", "\u670b\u53cb\u5708");

        EventReporter.onEvent("shareclic", map);
        shareToChannel(R.drawable.save_and_share__weixin_circle_released, imagePath);
    }

    @Override
    public void onSinaShare() {
        HashMap<String, String> map = new HashMap<>();
        map.put("\u529f\u80fd", "\u76f8\u673a");
        map.put("\u7c7b\u578b", "\u56fe\u7247");
        map.put("\u5404\u5206\u4eab\u5e73\u53f0icon\u70b9\u51fb", "\u65b0\u6d6a\u5fae\u535a");

        EventReporter.onEvent("shareclic", map);
        shareToChannel(R.drawable.save_and_share__weibo_released, imagePath);
    }

    @Override
    public void onQqFriendShare() {
        HashMap<String, String> map = new HashMap<>();
        map.put("\u529f\u80fd", "\u76f8\u673a");
        map.put("\u7c7b\u578b", "\u56fe\u7247");
        map.put("\u5404\u5206\u4eab\u5e73\u53f0icon\u70b9\u51fb", "QQ\u597d\u53cb");

        EventReporter.onEvent("shareclic", map);
        shareToChannel(R.drawable.save_and_share__qq_released, imagePath);
    }

    @Override
    public void onQzoneShare() {
        HashMap<String, String> map = new HashMap<>();
        map.put("\u529f\u80fd", "\u76f8\u673a");
        map.put("\u7c7b\u578b", "\u56fe\u7247");
        map.put("\u5404\u5206\u4eab\u5e73\u53f0icon\u70b9\u51fb", "QQ\u7a7a\u95f4");

        EventReporter.onEvent("shareclic", map);
        shareToChannel(R.drawable.save_and_share__qzone_released, imagePath);
    }

    @Override
    public void onInstagramShare() {
        HashMap<String, String> map = new HashMap<>();
        map.put("\u529f\u80fd", "\u76f8\u673a");
        map.put("\u7c7b\u578b", "\u56fe\u7247");
        map.put("\u5404\u5206\u4eab\u5e73\u53f0icon\u70b9\u51fb", "Instagram");


        EventReporter.onEvent("shareclic", map);
        shareToChannel(R.drawable.save_and_share__instagram_released, imagePath);
    }

    @Override
    public void onInstagramStoryShare() {
        HashMap<String, String> map = new HashMap<>();
        map.put("\u529f\u80fd", "\u76f8\u673a");
        map.put("\u7c7b\u578b", "\u56fe\u7247");
        map.put("\u5404\u5206\u4eab\u5e73\u53f0icon\u70b9\u51fb", "Instagram Story");

        EventReporter.onEvent("shareclic", map);
        shareToChannel(R.drawable.meitu_share_instagram_story, imagePath);

    }

    @Override
    public void onTiktokShare() {
        HashMap<String, String> map = new HashMap<>();
        map.put("\u529f\u80fd", "\u76f8\u673a");
        map.put("\u7c7b\u578b", "\u56fe\u7247");
        map.put("\u5404\u5206\u4eab\u5e73\u53f0icon\u70b9\u51fb", ShareHelper.getTikTokName());

        EventReporter.onEvent("shareclic", map);
        shareToChannel(R.drawable.save_and_share__tiktok_released, imagePath);
    }

    @Override
    public void onWhatsappShare() {
        HashMap<String, String> map = new HashMap<>();
        map.put("\u529f\u80fd", "\u76f8\u673a");
        map.put("\u7c7b\u578b", "\u56fe\u7247");
        map.put("\u5404\u5206\u4eab\u5e73\u53f0icon\u70b9\u51fb", "WhatsApp");

        EventReporter.onEvent("shareclic", map);
        shareToChannel(R.drawable.meitu_share_whats, imagePath);
    }

    @Override
    public void onLineShare() {
        HashMap<String, String> map = new HashMap<>();
        map.put("\u529f\u80fd", "\u76f8\u673a");
        map.put("\u7c7b\u578b", "\u56fe\u7247");
        map.put("\u5404\u5206\u4eab\u5e73\u53f0icon\u70b9\u51fb", "Line");

        EventReporter.onEvent("shareclic", map);
        shareToChannel(R.drawable.save_and_share__line_released, imagePath);
    }

    @Override
    public void onFacebookShare() {
        HashMap<String, String> map = new HashMap<>();
        map.put("\u529f\u80fd", "\u76f8\u673a");
        map.put("\u7c7b\u578b", "\u56fe\u7247");
        map.put("\u5404\u5206\u4eab\u5e73\u53f0icon\u70b9\u51fb", "Facebook");

        EventReporter.onEvent("shareclic", map);
        shareToChannel(R.drawable.save_and_share__facebook_released, imagePath);
    }

    @Override
    public void onMessengerShare() {
        HashMap<String, String> map = new HashMap<>();
        map.put("\u529f\u80fd", "\u76f8\u673a");
        map.put("\u7c7b\u578b", "\u56fe\u7247");
        map.put("\u5404\u5206\u4eab\u5e73\u53f0icon\u70b9\u51fb", "Messenger");

        EventReporter.onEvent("shareclic", map);
        shareToChannel(R.drawable.meitu_share_messenger, imagePath);
    }

    @Override
    public void onMeipaiShare() {


        HashMap<String, String> map = new HashMap<>();
        map.put("\u529f\u80fd", "\u76f8\u673a");
        map.put("\u7c7b\u578b", "\u56fe\u7247");

        Logger2.log(TAG, "btn_meipai clicked!!!");
        map.put("\u5404\u5206\u4eab\u5e73\u53f0icon\u70b9\u51fb", "\u7f8e\u62cd");

        EventReporter.onEvent("shareclic", map);
        // This channel goes through the same save step, and its separate helper path is chosen
        // later in ShareHandler.
        shareToChannel(R.drawable.save_and_share__meipai_released, imagePath);
    }

    /**
     * Unlike the panel callbacks, this sends no analytics event; onMoreShare delegates here.
     */
    public void shareMore() {
        shareToChannel(R.drawable.save_and_share__more_released, imagePath);
    }

    @Override
    public void onMoreShare() {
        shareMore();
    }


    /**
     * Dispatches each save result by msg.what: a drawable id selects a channel and msg.obj carries
     * the saved file path, while 1 signals a failed save.
     */
    private static class ShareHandler extends WeakFragmentHandler<FragmentPhotoShare> {
        /**
         * One ShareHelper per handler, and so one per fragment instance.
         */
        private ShareHelper shareApi = new ShareHelper();

        public ShareHandler(FragmentPhotoShare activity) {
            super(activity);
        }

        @Override
        protected void handleFragmentMessage(FragmentPhotoShare activity, Message msg) {
            // A detached fragment drops the message and also skips onCancel.
            Activity safe = activity.getActivitySafe();
            if (safe == null) {
                return;
            }

            // Most branches pass the channel key, the path, null, optional text, 3 and true to
            // shareImageToChannel; only the qzone, weibo and Instagram branches supply text, while
            // meipai resolves its text for shareToMeipai.
            if (msg.what == R.drawable.save_and_share__weixin_released) { //微信好友
                shareApi.shareImageToChannel(
                        safe,
                        "WeChat_Friend",
                        (String) msg.obj,
                        null,
                        null,
                        3,
                        true);
            } else if (msg.what == R.drawable.save_and_share__weixin_circle_released) {
                shareApi.shareImageToChannel(
                        safe,
                        "WeChat_Moments",
                        (String) msg.obj, null,
                        null,
                        3,
                        true);
            } else if (msg.what == R.drawable.save_and_share__qzone_released) {
                // The stored text, possibly null, is passed to resolveShareText with platform
                // value (3, 3) and a default string resource.
                String str = activity.qzoneContent;
                String qzoneContent = ShareConfig.resolveShareText(
                        ShareConfig.getPlatformValue(3, 3),
                        str,
                        activity.getString(R.string.share_from_mtxx_android));

                shareApi.shareImageToChannel(
                        safe,
                        "QQ_Zone",
                        (String) msg.obj,
                        null,
                        qzoneContent,
                        3,
                        true);
            } else if (msg.what == R.drawable.save_and_share__weibo_released) {
                // Weibo uses platform value (3, 0) with the same fallback string as qzone.
                String str = activity.weiboContent;

                String weiboContent = ShareConfig.resolveShareText(
                        ShareConfig.getPlatformValue(3, 0),
                        str,
                        activity.getString(R.string.share_from_mtxx_android)
                );

                shareApi.shareImageToChannel(
                        safe,
                        "WeiBo",
                        (String) msg.obj,
                        null,
                        weiboContent,
                        3,
                        true);
            } else if (msg.what == R.drawable.save_and_share__qq_released) {
                shareApi.shareImageToChannel(
                        safe,
                        "SHARE_ITEM_QQ",
                        (String) msg.obj,
                        null,
                        null,
                        3,
                        true);
            } else if (msg.what == R.drawable.save_and_share__facebook_released) {
                // Initializes the Facebook SDK through PlatformFacebook if it is not yet
                // initialized, before handing off the share.
                if (!FacebookSdk.isInitialized()) {
                    new PlatformFacebook(safe).initSdk();
                }
                shareApi.shareImageToChannel(
                        safe,
                        "Facebook",
                        (String) msg.obj,
                        null,
                        null,
                        3,
                        true);
            } else if (msg.what == R.drawable.save_and_share__more_released) {
                // The more code bypasses ShareHelper and opens the system chooser instead.
                activity.sendImageIntent((String) msg.obj);
            } else if (msg.what == R.drawable.save_and_share__instagram_released) {
                // This branch passes a fixed hashtag caption instead of a stored text.
                shareApi.shareImageToChannel(
                        safe,
                        "Instagram",
                        (String) msg.obj,
                        null,
                        "#Meitu",
                        3,
                        true);
            } else if (msg.what == R.drawable.save_and_share__line_released) {
                shareApi.shareImageToChannel(
                        safe,
                        "Line",
                        (String) msg.obj,
                        null,
                        null,
                        3,
                        true);
            } else if (msg.what == R.drawable.meitu_share_whats) {
                shareApi.shareImageToChannel(safe, "WhatsApp",
                        (String) msg.obj,
                        null,
                        null,
                        3,
                        true);
            } else if (msg.what == R.drawable.meitu_share_messenger) {
                shareApi.shareImageToChannel(
                        safe,
                        "Messenger",
                        (String) msg.obj,
                        null,
                        null,
                        3,
                        true);
            } else if (msg.what == R.drawable.meitu_share_instagram_story) {
                shareApi.shareImageToChannel(
                        safe,
                        "InstagramStory",
                        (String) msg.obj,
                        null,
                        null,
                        3,
                        true);
            } else if (msg.what == R.drawable.save_and_share__meipai_released) {
                // Resolves the text with platform value (3, 4) and the default share string, then
                // goes through shareToMeipai, which checks the file and handles the case where the
                // app is not installed.
                String shareText = activity.meipaiContent;
                shareText = ShareConfig.resolveShareText(
                        ShareConfig.getPlatformValue(3, 4),
                        shareText,
                        safe.getString(R.string.share_default_text)
                );
                activity.shareToMeipai((String) msg.obj, shareText);
            } else if (msg.what == R.drawable.save_and_share__btn_ibon_normal) {
                shareApi.shareImageToChannel(
                        safe,
                        "Ibone",
                        (String) msg.obj,
                        null,
                        null,
                        3,
                        true);
            } else if (msg.what == R.drawable.save_and_share__tiktok_released) {
                shareApi.shareImageToChannel(
                        safe,
                        "TikTok",
                        (String) msg.obj,
                        null,
                        null,
                        3,
                        true);
            } else if (msg.what == 1) {
                ToastUtil.showShortToast(safe.getString(R.string.beauty_data_lost_and_back_home));
            }

            // Runs for every code that reaches here, including unknown ones, so each share attempt
            // closes the panel.
            activity.onCancel();
        }
    }
}
