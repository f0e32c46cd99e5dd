/*
 * Routes a share of an image, video or link to one of many social platforms, then turns each
 * platform's result callback into analytics, EventBus events and a stored success flag. The public
 * entry points first check network connectivity, then move to the activity's UI thread and pick a
 * per-platform method by matching a channel string. On the plain path the local file is validated
 * unless a link is given. On the community/video path a link or the video flag is required
 * instead. Each per-platform method gets its platform from PlatformManager, installs a
 * ShareListener, fills the matching params object and calls share. The listeners follow one flow:
 * report to analytics on code -1001 when toasts are enabled, post through postShareEventIfNeeded,
 * which the instance-wide suppressCallback flag can turn into a ShareCancelEvent, and record
 * success on code 0.
 */
package com.renvozo.meitupic.framework.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.framework.R;
import com.renvozo.gdpr.RegionUtils;
import com.renvozo.ibon.UploadToServerAcitivity;
import com.renvozo.ibon.utils.IbonPullAgent;
import com.renvozo.libmtsns.Facebook.PlatformFacebook;
import com.renvozo.libmtsns.Instagram.PlatformInstagram;
import com.renvozo.libmtsns.Line.PlatformLine;
import com.renvozo.libmtsns.SinaWeibo.PlatformWeiboSSOShare;
import com.renvozo.libmtsns.Tencent.PlatformTencent;
import com.renvozo.libmtsns.TikTok.PlatformTikTok;
import com.renvozo.libmtsns.Weixin.PlatformWeixin;
import com.renvozo.libmtsns.Whatsapp.PlatformWhatsapp;
import com.renvozo.libmtsns.framwork.i.ShareListener;
import com.renvozo.libmtsns.framwork.i.SharePlatform2;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.publish.VideoMetadataHelper;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.mtxx.global.config.LocaleUtils;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.MediaPlayerUtil;
import com.mt.mtxx.mtxx.share.MeipaiShareHelper;
import com.mt.mtxx.mtxx.share.ShareConfig;

import app.bitmap.BitmapUtil;
import app.bridge.CommunityLauncher;
import logging.Logger2;
import app.effect.MediaUtils2;
import utils.NetworkUtils;
import org.greenrobot.eventbus.EventBus;
import share.ShareResult;
import app.share.ShareText;
import sns.PlatformManager;
import toast.ToastUtil;
import ui.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import main.java.com.meitu.libmtsns.Messenger.PlatformMessenger;

/**
 * 处理分享的帮助类
 */
public class ShareHelper {
    /**
     * Log tag passed to PugLog for the share-content trace and for the Weibo bitmap loading
     * failure.
     */
    private static final String TAG = "c";
    public final int retryDelay = 1000;

    /**
     * When true, postShareEventIfNeeded posts no ShareText for any result and instead posts a
     * ShareCancelEvent for codes -1001 and -1008. It stays in force for every later callback of
     * this instance until setSuppressCallback changes it.
     */
    private boolean suppressCallback = false;

    /**
     * Created lazily by the first MeiPai share and reused afterwards, so it stays built with the
     * activity of that first call even when later shares come from another activity.
     */
    private MeipaiShareHelper shareDialog;

    //region 各渠道单独分享方法 需要在UI线程中执行
    private void shareToMeiPai(final Activity activity, final String url, String title, String content, final String imagePath, final int functionid, boolean isShowToast, final boolean isVideo) {
        // MeiPai needs an existing local file. An empty or missing path shows the retry toast
        // inside isShareFileValid and returns before any helper is created.
        if (!isShareFileValid(activity, imagePath)) {
            return;
        }
        if (shareDialog == null) {
            shareDialog = new MeipaiShareHelper(activity);
        }

        // isVideo alone selects the video or the image call on the reused helper; title is the
        // only text handed over, with null in the third position.
        if (isVideo) {
            shareDialog.shareVideoToMeipai(imagePath, title, null, functionid, isShowToast);
        } else {
            shareDialog.shareImageToMeipai(imagePath, title, null, functionid, isShowToast);
        }
    }

    /**
     * 分享到Facebook
     */
    private void shareToFacebook(final Activity activity, final String url, String title, String
            content, final String imagePath, final int functionid, final boolean isShowToast, final boolean isVideo) {
        // A null platform from PlatformManager ends the share silently, with no toast, no
        // analytics and no event.
        final SharePlatform2 platform = PlatformManager.getPlatform(activity, PlatformFacebook.class);
        if (platform == null) {
            return;
        }
        // The listener is set before share is called, and it captures this call's activity,
        // functionid, isShowToast and isVideo for use when the result arrives.
        platform.setShareListener(new ShareListener() {

            @Override
            public void onStatus(SharePlatform2 platform, int platformId, ShareResult
                    shareResult, Object... objects) {
                // The analytics report is checked before the null return and guards against null
                // itself. Code -1001 with toasts on reports the "Facebook" label together with the
                // isVideo type.
                if (isShowToast && shareResult != null && shareResult.getCode() == -1001) {
                    reportShareResult(functionid, "Facebook", isVideo);
                }
                if (shareResult == null) {
                    return;
                }
                // Passing true lets a -1001 result post ShareText("facebook") in addition to code
                // 0, unless suppressCallback redirects it to a ShareCancelEvent.
                postShareEventIfNeeded("facebook", shareResult, true);
                markShareSuccess(activity, shareResult.getCode());
            }
        });

        // Both branches join the non-empty url, title and content with no separator. For example,
        // url "u", an empty title and content "C" give "uC". The raw content is also stored
        // separately in params.content.
        if (isVideo) {
            final PlatformFacebook.VideoShareParams params = new PlatformFacebook.VideoShareParams();
            params.videoPath = imagePath;
            params.showErrorTips = true;
            String shareText = "";
            if (!TextUtils.isEmpty(url)) {
                shareText += url;
            }
            if (!TextUtils.isEmpty(title)) {
                shareText += title;
            }
            if (!TextUtils.isEmpty(content)) {
                shareText += content;
            }
            params.text = shareText;
            params.content = content;
            // Only the video branch sets the uninstalled-Facebook tip; the image branch leaves
            // uninstalledTips unset.
            params.uninstalledTips = activity.getString(R.string.share_uninstalled_facebook);
            platform.share(params);
        } else {
            final PlatformFacebook.ImageShareParams params = new PlatformFacebook.ImageShareParams();
            params.imagePath = imagePath;
            params.showErrorTips = true;
            String shareText = "";
            if (!TextUtils.isEmpty(url)) {
                shareText += url;
            }
            if (!TextUtils.isEmpty(title)) {
                shareText += title;
            }
            if (!TextUtils.isEmpty(content)) {
                shareText += content;
            }
            params.text = shareText;
            params.content = content;
            platform.share(params);
        }
    }

    /**
     * 分享到Instagram
     */
    private void shareToInstagram(final Activity activity, final String url, String title, String
            content, final String imagePath, final int functionid, final boolean isShowToast) {
        // The concrete PlatformInstagram type is requested because InstagramParams is its nested
        // class; a null result stops the share.
        final PlatformInstagram platform = PlatformManager.getPlatform(activity,
                PlatformInstagram.class);
        if (platform == null) {
            return;
        }
        PlatformInstagram.InstagramParams params = new PlatformInstagram.InstagramParams();
        platform.setShareListener(new ShareListener() {

            @Override
            public void onStatus(SharePlatform2 sharePlatform2, int platformId, ShareResult
                    shareResult, Object... objects) {
                // Plain Instagram shares always report the picture type, because this method takes
                // no video flag.
                if (isShowToast && shareResult != null && shareResult.getCode() == -1001) {
                    reportShareResult(functionid, "Instagram", false);
                }
                if (shareResult == null) {
                    return;
                }
                postShareEventIfNeeded("instagram", shareResult, true);
                markShareSuccess(activity, shareResult.getCode());
            }
        });
        // The path is passed through without an existence check. dispatchShareByChannel has
        // already run isShareFileValid when no url was given.
        params.imagePath = imagePath;
        params.showErrorTips = true;
        String shareText = "";
        if (!TextUtils.isEmpty(url)) {
            shareText += url;
        }
        if (!TextUtils.isEmpty(title)) {
            shareText += title;
        }
        if (!TextUtils.isEmpty(content)) {
            shareText += content;
        }
        params.text = shareText;
        // The uninstalled-Instagram tip goes into the params so the platform can show it; the
        // three text pieces are joined as in the other methods.
        params.uninstalledTips = activity.getString(R.string.share_uninstalled_instagram);
        platform.share(params);
    }

    /**
     * 分享到 Instagram Story
     */
    private void shareToInstagramStory(Activity activity, final String url, String title, String
            content, final String imagePath, final int functionid, boolean isShowToast, final boolean isVideo) {
        // Story sharing also goes through PlatformInstagram but uses Story-specific params
        // classes, and its listener posts under the "instagramstory" event name.
        final SharePlatform2 platform = PlatformManager.getPlatform(activity, PlatformInstagram.class);
        if (platform == null) {
            return;
        }
        platform.setShareListener(new ShareListener() {

            @Override
            public void onStatus(SharePlatform2 platform, int platformId, ShareResult
                    shareResult, Object... objects) {
                // Code -1001 with toasts on reports the "Instagram Story" label with the caller's
                // video flag; the report is guarded against a null result on its own.
                if (isShowToast && shareResult != null && shareResult.getCode() == -1001) {
                    reportShareResult(functionid, "Instagram Story", isVideo);
                }
                if (shareResult == null) {
                    return;
                }
                postShareEventIfNeeded("instagramstory", shareResult, true);
                markShareSuccess(activity, shareResult.getCode());
            }
        });

        // The video and image branches differ only in the params class and in whether the path
        // goes to videoPath or imagePath. Both carry the same joined text and the Story
        // uninstalled tip.
        if (isVideo) {
            final PlatformInstagram.StoryVideoShareParams params = new PlatformInstagram.StoryVideoShareParams();
            params.videoPath = imagePath;
            params.showErrorTips = true;
            String shareText = "";
            if (!TextUtils.isEmpty(url)) {
                shareText += url;
            }
            if (!TextUtils.isEmpty(title)) {
                shareText += title;
            }
            if (!TextUtils.isEmpty(content)) {
                shareText += content;
            }
            params.text = shareText;
            params.uninstalledTips = activity.getString(R.string.share_uninstalled_instagram_story);
            platform.share(params);
        } else {
            final PlatformInstagram.StoryImageShareParams params = new PlatformInstagram.StoryImageShareParams();
            params.imagePath = imagePath;
            params.showErrorTips = true;
            String shareText = "";
            if (!TextUtils.isEmpty(url)) {
                shareText += url;
            }
            if (!TextUtils.isEmpty(title)) {
                shareText += title;
            }
            if (!TextUtils.isEmpty(content)) {
                shareText += content;
            }
            params.text = shareText;
            params.uninstalledTips = activity.getString(R.string.share_uninstalled_instagram_story);
            platform.share(params);
        }
    }

    /**
     * 分享到Line
     */
    private void shareToLine(final Activity activity, final String url, String title, String
            content, final String imagePath, final int functionid, final boolean isShowToast, final boolean isVideo) {
        // Line params set no error-tip flag, only the install tip string, unlike the Facebook and
        // WhatsApp paths.
        final SharePlatform2 platform = PlatformManager.getPlatform(activity, PlatformLine.class);
        if (platform == null) {
            return;
        }
        platform.setShareListener(new ShareListener() {

            @Override
            public void onStatus(SharePlatform2 platform, int platformId, ShareResult
                    shareResult, Object... objects) {
                if (isShowToast && shareResult != null && shareResult.getCode() == -1001) {
                    reportShareResult(functionid, "Line", isVideo);
                }
                if (shareResult == null) {
                    return;
                }
                // Line uses the lenient event form, so -1001 as well as code 0 posts
                // ShareText("line") when not suppressed.
                postShareEventIfNeeded("line", shareResult, true);
                markShareSuccess(activity, shareResult.getCode());
            }
        });

        // The text is url + title + content with empty pieces skipped. For example, no url, title
        // "T" and content "C" give "TC".
        if (isVideo) {
            final PlatformLine.VideoShareParams params = new PlatformLine.VideoShareParams();
            params.videoPath = imagePath;
            String shareText = "";
            if (!TextUtils.isEmpty(url)) {
                shareText += url;
            }
            if (!TextUtils.isEmpty(title)) {
                shareText += title;
            }
            if (!TextUtils.isEmpty(content)) {
                shareText += content;
            }
            params.text = shareText;
            params.uninstalledTips = activity.getString(R.string.install_line_tips);
            platform.share(params);
        } else {
            final PlatformLine.ImageShareParams params = new PlatformLine.ImageShareParams();
            params.imagePath = imagePath;
            String shareText = "";
            if (!TextUtils.isEmpty(url)) {
                shareText += url;
            }
            if (!TextUtils.isEmpty(title)) {
                shareText += title;
            }
            if (!TextUtils.isEmpty(content)) {
                shareText += content;
            }
            params.text = shareText;
            params.uninstalledTips = activity.getString(R.string.install_line_tips);
            platform.share(params);
        }
    }

    /**
     * 分享到Messenger
     */
    private void shareToMessenger(final Activity activity, final String url, String title, String
            content, final String imagePath, final int functionid, final boolean isShowToast, final boolean isVideo) {
        // Messenger params use toastOnFailure and message instead of showErrorTips and
        // uninstalledTips; message holds the uninstalled-Messenger string.
        final SharePlatform2 platform = PlatformManager.getPlatform(activity, PlatformMessenger.class);
        if (platform == null) {
            return;
        }
        platform.setShareListener(new ShareListener() {

            @Override
            public void onStatus(SharePlatform2 platform, int platformId, ShareResult
                    shareResult, Object... objects) {
                if (isShowToast && shareResult != null && shareResult.getCode() == -1001) {
                    reportShareResult(functionid, "Messenger", isVideo);
                }
                if (shareResult == null) {
                    return;
                }
                // Code -1001 and code 0 both post ShareText("messenger") unless suppressCallback
                // is set; markShareSuccess reacts only to 0.
                postShareEventIfNeeded("messenger", shareResult, true);
                markShareSuccess(activity, shareResult.getCode());
            }
        });

        if (isVideo) {
            final PlatformMessenger.VideoShareParams params = new PlatformMessenger.VideoShareParams();
            params.videoPath = imagePath;
            params.toastOnFailure = true;
            String shareText = "";
            if (!TextUtils.isEmpty(url)) {
                shareText += url;
            }
            if (!TextUtils.isEmpty(title)) {
                shareText += title;
            }
            if (!TextUtils.isEmpty(content)) {
                shareText += content;
            }
            params.text = shareText;
            params.message = activity.getString(R.string.share_uninstalled_messenger);
            platform.share(params);
        } else {
            // The image branch writes the path to filePath, whereas the video branch uses
            // videoPath.
            final PlatformMessenger.ImageShareParams params = new PlatformMessenger.ImageShareParams();
            params.filePath = imagePath;
            params.toastOnFailure = true;
            String shareText = "";
            if (!TextUtils.isEmpty(url)) {
                shareText += url;
            }
            if (!TextUtils.isEmpty(title)) {
                shareText += title;
            }
            if (!TextUtils.isEmpty(content)) {
                shareText += content;
            }
            params.text = shareText;
            params.message = activity.getString(R.string.share_uninstalled_messenger);
            platform.share(params);
        }
    }

    /**
     * 在UI线程执行分享
     *
     * @param whichSns  分享的类型
     * @param shareText 分享时填写的文字
     * @param imagePath 分享图片的路径
     * @param url       分享的链接
     */
    final void dispatchShareOnUiThread(final Activity activity, final String whichSns,
                                       String shareText, final String imagePath, final String url,
                                       String contentTitle, final int functionId,
                                       final boolean bShowToast) {
        // A null, finishing or destroyed activity drops the request without feedback; the
        // per-platform methods need the activity for strings and platform lookup.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }

        // 异步在UI线程执行分享操作
        PugLog.recordLevel4(TAG, "shareContent:" + contentTitle);
        // Activity.runOnUiThread runs the lambda at once when already on the UI thread and posts
        // it otherwise, so dispatchShareByChannel may finish before this method returns.
        activity.runOnUiThread(() -> dispatchShareByChannel(url, activity, imagePath, whichSns, shareText, contentTitle, functionId, bShowToast));
    }

    /**
     * 分享到QQ空间
     */
    private void shareToQqZone(final Activity activity, final String shareLink, final String shareText, final String shareContent, final String imagePath, final int functionId, final boolean isShowToast,
                               final boolean isVideo) {
        // QQ Zone and QQ friend shares both use PlatformTencent; the params class chosen below,
        // and its shareTarget or shareType, selects the destination.
        final SharePlatform2 sharePlatform = PlatformManager.getPlatform(activity, PlatformTencent.class);
        if (sharePlatform == null)
            return;
        sharePlatform.setShareListener(new ShareListener() {

            @Override
            public void onStatus(SharePlatform2 sharePlatform, int platformId, ShareResult shareResult, Object... objects) {
                // The null check comes first here, so the report condition only has to test
                // isShowToast and the code.
                if (shareResult == null) {
                    return;
                }
                if (isShowToast && shareResult.getCode() == -1001) {
                    reportShareResult(functionId, "QQ空间", isVideo);
                    // For a video with code -1001 and toasts on, the path is also passed to
                    // VideoMetadataHelper.recordMusicFromFile after the analytics report.
                    if (isVideo) {
                        VideoMetadataHelper.recordMusicFromFile(imagePath);
                    }
                }
                // postShareEvent passes false, so only code 0 posts ShareText("qqzone"). A -1001
                // result posts nothing unless suppressCallback turns it into a ShareCancelEvent.
                postShareEvent("qqzone", shareResult);
                markShareSuccess(activity, shareResult.getCode());
            }
        });

        // Branch order: a video with a non-empty path wins. Otherwise a non-empty link gives a
        // link card, and otherwise an image share with shareTarget 2 is sent. A video request with
        // an empty path falls through to the later branches.
        if (isVideo && !TextUtils.isEmpty(imagePath)) {
            final PlatformTencent.QzoneVideoShareParams params = new PlatformTencent.QzoneVideoShareParams();
            params.videoPath = imagePath;
            if (shareText != null) {
                params.text = shareText;
            }
            params.videoPath = imagePath;
            params.showDefaultTips = true;
            params.shareType = 2;
            if (shareContent != null) {
                params.summary = shareContent;
            }
            sharePlatform.share(params);
        } else if (!TextUtils.isEmpty(shareLink)) {
            final PlatformTencent.QzoneLinkShareParams params = new PlatformTencent.QzoneLinkShareParams();
            params.targetUrl = shareLink;
            if (shareText != null) {
                params.title = shareText;
            }
            params.showDefaultTips = true;
            if (shareContent != null) {
                params.summary = shareContent;
            }
            // The link card's picture list is a one-element list holding the local imagePath.
            ArrayList<String> pics = new ArrayList<String>();
            pics.add(imagePath);
            params.imageUrls = pics;
            sharePlatform.share(params);
        } else {
            final PlatformTencent.TencentImageParams params = new PlatformTencent.TencentImageParams();
            params.imagePath = imagePath;
            params.showDefaultTips = true;
            params.shareTarget = 2;
            if (shareContent != null) {
                params.summary = shareContent;
            }
            if (shareText != null) {
                params.title = shareText;
            }
            sharePlatform.share(params);
        }
    }

    /**
     * 分享到微信
     */
    private void shareToWeixinFriend(final Activity activity, final String url, String title, String
            content, final String imagePath, final int functionid, final boolean isShowToast) {
        // Friend sharing is shareToWeixin with bTimeLine false. The argument order changes there
        // to url, imagePath, title, content.
        this.shareToWeixin(activity, false, url, imagePath, title, content, functionid, isShowToast);
    }

    /**
     * 分享到微信朋友圈
     */
    private void shareToWeixinMoments(final Activity activity, final String url, String title,
                                      String content, final String imagePath, final int functionid,
                                      final boolean isShowToast) {

        // Moments sharing is the same call with bTimeLine true, which sets the timeline flag on
        // web page and image params and selects the "weixinCycle" event name.
        this.shareToWeixin(activity, true, url, imagePath, title, content, functionid, isShowToast);
    }

    /**
     * 分享到微信
     *
     * @param bTimeLine 是否分享到朋友圈
     */
    private void shareToWeixin(final Activity activity, final boolean bTimeLine, final String url, String path, String title, String desc, final int functionid, final boolean isShowToast) {
        // Both WeChat targets use this platform. The listener calls release on it once a non-null
        // result has been posted and recorded.
        final SharePlatform2 platform = PlatformManager.getPlatform(activity, PlatformWeixin.class);
        if (platform == null) {
            return;
        }
        platform.setShareListener(new ShareListener() {

            @Override
            public void onStatus(SharePlatform2 platform, int platformId, ShareResult
                    shareResult, Object... objects) {
                if (shareResult == null) {
                    return;
                }
                if (isShowToast && shareResult.getCode() == -1001) {
                    // The analytics label depends on bTimeLine (Moments or friends), and the type
                    // is always picture.
                    String funName = bTimeLine ? "朋友圈" : "微信好友";
                    reportShareResult(functionid, funName, false);
                }
                // Both names go through the strict postShareEvent, so only code 0 posts a
                // ShareText.
                final String event = bTimeLine ? "weixinCycle" : "weixin";
                postShareEvent(event, shareResult);
                markShareSuccess(activity, shareResult.getCode());
                platform.release();
            }
        });

        // 没有图片时使用应用图标生成的缓存文件
        String imgPath = path;
        // With no path, the app logo resource is decoded and cached as a PNG in the external cache
        // directory, named after the resource id's decimal value. An existing file is reused
        // without rewriting, but the decode still happens first.
        if (TextUtils.isEmpty(path)) {
            Bitmap tempBitmap = BitmapFactory.decodeResource(BaseApplication.getApplication().getResources(), R.drawable.mtxx_logo);
            // If decoding fails, or writing the cache file fails below, the method returns without
            // sharing even though the listener is already installed.
            if (tempBitmap == null || tempBitmap.isRecycled()) { //图片无效
                return;
            }
            File tempFile = new File(BaseApplication.getApplication().getExternalCacheDir(), String.valueOf(R.drawable.mtxx_logo));
            imgPath = tempFile.getAbsolutePath();
            if (!tempFile.exists()) {
                // saveBitmap is attempted only when the cache file is missing, and its false
                // result aborts the share.
                if (!BitmapUtils.saveBitmap(tempBitmap, imgPath, Bitmap.CompressFormat.PNG)) {
                    return;
                }
            }
        }

        // Priority: a non-empty url gives a web page share; otherwise a path ending in ".gif"
        // gives a GIF share; otherwise a still image is sent. The suffix test is case-sensitive,
        // so ".GIF" goes to the image branch.
        if (!TextUtils.isEmpty(url)) {
            // In the web page params title goes to text and desc to description, whereas the GIF
            // and image params map title to title and desc to text.
            final PlatformWeixin.WebPageParams params = new PlatformWeixin.WebPageParams();
            params.imagePath = imgPath;
            params.showDefaultTips = true;
            if (!TextUtils.isEmpty(title)) {
                params.text = title;
            }
            if (!TextUtils.isEmpty(imgPath)) {
                params.imagePath = imgPath;
            }
            if (!TextUtils.isEmpty(desc)) {
                params.description = desc;
            }
            if (bTimeLine) {
                params.toTimeline = true;
            }
            params.webUrl = url;
            platform.share(params);
        } else if (imgPath.endsWith(".gif")) {
            // GIF params get no timeline flag, so bTimeLine changes only the analytics label and
            // event name for GIF shares.
            final PlatformWeixin.GifShareParams params = new PlatformWeixin.GifShareParams();
            params.imagePath = imgPath;
            if (!TextUtils.isEmpty(title)) {
                params.title = title;
            }
            if (!TextUtils.isEmpty(desc)) {
                params.text = desc;
            }

            params.showDefaultTips = true;

            platform.share(params);
        } else {
            final PlatformWeixin.ImageParams params = new PlatformWeixin.ImageParams();
            params.imagePath = imgPath;
            if (!TextUtils.isEmpty(title)) {
                params.title = title;
            }
            if (!TextUtils.isEmpty(desc)) {
                params.text = desc;
            }

            params.showDefaultTips = true;

            if (bTimeLine) {
                params.toTimeline = true;
            }

            platform.share(params);
        }
    }

    /**
     * WhatsApp follows the Facebook pattern: the same text joining, showErrorTips on, and the
     * uninstalled-WhatsApp tip for both video and image.
     */
    private void shareToWhatsApp(final Activity activity, final String url, String title, String
            content, final String imagePath, final int functionid, final boolean isShowToast, final boolean isVideo) {
        final SharePlatform2 platform = PlatformManager.getPlatform(activity, PlatformWhatsapp.class);
        if (platform == null) {
            return;
        }
        platform.setShareListener(new ShareListener() {

            @Override
            public void onStatus(SharePlatform2 platform, int platformId, ShareResult
                    shareResult, Object... objects) {
                // The report is checked before the null return and is guarded against a null
                // result on its own; the label is "WhatsApp" with the caller's video flag.
                if (isShowToast && shareResult != null && shareResult.getCode() == -1001) {
                    reportShareResult(functionid, "WhatsApp", isVideo);
                }
                if (shareResult == null) {
                    return;
                }
                postShareEventIfNeeded("whatsapp", shareResult, true);
                markShareSuccess(activity, shareResult.getCode());
            }
        });

        if (isVideo) {
            final PlatformWhatsapp.VideoShareParams params = new PlatformWhatsapp.VideoShareParams();
            params.videoPath = imagePath;
            params.showErrorTips = true;
            String shareText = "";
            if (!TextUtils.isEmpty(url)) {
                shareText += url;
            }
            if (!TextUtils.isEmpty(title)) {
                shareText += title;
            }
            if (!TextUtils.isEmpty(content)) {
                shareText += content;
            }
            params.text = shareText;
            params.uninstalledTips = activity.getString(R.string.share_uninstalled_whatsapp);
            platform.share(params);
        } else {
            final PlatformWhatsapp.ImageShareParams params = new PlatformWhatsapp.ImageShareParams();
            params.imagePath = imagePath;
            params.showErrorTips = true;
            String shareText = "";
            if (!TextUtils.isEmpty(url)) {
                shareText += url;
            }
            if (!TextUtils.isEmpty(title)) {
                shareText += title;
            }
            if (!TextUtils.isEmpty(content)) {
                shareText += content;
            }
            params.text = shareText;
            params.uninstalledTips = activity.getString(R.string.share_uninstalled_whatsapp);
            platform.share(params);
        }
    }

    /**
     * 分享到新浪微博
     */
    private void shareToWeibo(final Activity activity, final String shareLink, final String shareText, final String shareContent, final String imagePath, final int functionId, final boolean isShowToast,
                              final boolean isVideo) {
        // Weibo needs the concrete PlatformWeiboSSOShare type for isAuthorized and authorize.
        final PlatformWeiboSSOShare platform = PlatformManager.getPlatform(activity, PlatformWeiboSSOShare.class);
        if (platform == null) {
            return;
        }
        // 未授权时先授权，授权成功后再分享
        if (!platform.isAuthorized()) {
            // shareToWeiboSso calls back into this method after an authorization callback with
            // code 0, and the authorization check runs again at that point.
            shareToWeiboSso(activity, shareLink, shareText, shareContent, imagePath, functionId, isShowToast, isVideo);
            return;
        }

        // This share listener is installed only after the authorization check passes. It releases
        // the platform after each non-null result.
        platform.setShareListener(new ShareListener() {

            @Override
            public void onStatus(SharePlatform2 platform, int platformId, ShareResult
                    shareResult, Object... objects) {
                if (shareResult == null) {
                    return;
                }
                if (isShowToast && shareResult.getCode() == -1001) {
                    reportShareResult(functionId, "新浪微博", isVideo);
                }
                final String event = "weibo";
                // The strict event form applies: only code 0 posts ShareText("weibo").
                postShareEvent(event, shareResult);
                markShareSuccess(activity, shareResult.getCode());
                platform.release();
            }
        });
        // Video text is shareText followed by shareContent. The image branch appends the link too,
        // so "T", "C" and "L" give "TCL", while a video drops the link.
        if (isVideo) {
            final PlatformWeiboSSOShare.VideoShareParams params = new PlatformWeiboSSOShare.VideoShareParams();
            params.videoPath = imagePath;
            String shareText1 = "";
            if (!TextUtils.isEmpty(shareText)) {
                shareText1 += shareText;
            }
            if (!TextUtils.isEmpty(shareContent)) {
                shareText1 += shareContent;
            }
            params.text = shareText1;
            platform.share(params);
        } else {
            final PlatformWeiboSSOShare.WeiboShareParams params = new PlatformWeiboSSOShare.WeiboShareParams();
            String shareText1 = "";
            if (!TextUtils.isEmpty(shareText)) {
                shareText1 += shareText;
            }
            if (!TextUtils.isEmpty(shareContent)) {
                shareText1 += shareContent;
            }
            if (!TextUtils.isEmpty(shareLink)) {
                shareText1 += shareLink;
            }
            params.text = shareText1;
            try {
                // The bitmap is loaded with the 1000, 1000 arguments. If loading throws, the
                // exception is logged, neither bitmap nor imagePath is set, and the share still
                // goes out with text only.
                params.bitmap = BitmapUtils.loadBitmap(imagePath, 1000, 1000);
                params.imagePath = imagePath;
            } catch (Exception e) {
                PugLog.recordThrowable(TAG, e);
            }
            params.showDefaultTips = true;
            platform.share(params);
        }
    }

    /**
     * TikTok shares go out only when the media passes isTikTokVideoValid or isTikTokImageValid.
     * Those checks show their own toasts, and on failure the share is skipped.
     */
    private void shareToTikTok(final Activity activity, final String url, String title, String
            content, final String imagePath, final int functionid, final boolean isShowToast, final boolean isVideo) {
        final SharePlatform2 platform = PlatformManager.getPlatform(activity, PlatformTikTok.class);
        if (platform == null) {
            return;
        }
        platform.setShareListener(new ShareListener() {

            @Override
            public void onStatus(SharePlatform2 platform, int platformId, ShareResult
                    shareResult, Object... objects) {
                // With toasts on, -1001 reports under getTikTokName(), and -1008 and -1011 each
                // show their own toast. These checks run before the null return and are guarded
                // against null.
                if (isShowToast && shareResult != null) {
                    if (shareResult.getCode() == -1001) {
                        reportShareResult(functionid, getTikTokName(), isVideo);
                    } else if (shareResult.getCode() == -1008) {
                        ToastUtil.showResToast(R.string.meitu_share_user_cancle);
                    } else if (shareResult.getCode() == -1011) {
                        ToastUtil.showResToast(R.string.share_fail);
                    }
                }
                if (shareResult == null) {
                    return;
                }
                postShareEventIfNeeded("tiktok", shareResult, true);
                markShareSuccess(activity, shareResult.getCode());
            }
        });

        if (isVideo) {
            final PlatformTikTok.VideoShareRequest params = new PlatformTikTok.VideoShareRequest();
            params.videoPath = imagePath;
            String shareText = "";
            if (!TextUtils.isEmpty(url)) {
                shareText += url;
            }
            if (!TextUtils.isEmpty(title)) {
                shareText += title;
            }
            if (!TextUtils.isEmpty(content)) {
                shareText += content;
            }
            params.text = shareText;
            params.content = content;
            // isGlobal is computed from isGlobalRegion each time a share request is built.
            params.isGlobal = isGlobalRegion();
            // Validation runs after the params are filled but before share. An empty or invalid
            // video returns with the listener installed and no share request sent.
            if (TextUtils.isEmpty(params.videoPath) || !isTikTokVideoValid(params.videoPath)) {
                return;
            }
            params.errorMessage = activity.getString(R.string.install_tiktop_tips);
            platform.share(params);
        } else {
            final PlatformTikTok.ImageShareRequest params = new PlatformTikTok.ImageShareRequest();
            params.imagePath = imagePath;
            String shareText = "";
            if (!TextUtils.isEmpty(url)) {
                shareText += url;
            }
            if (!TextUtils.isEmpty(title)) {
                shareText += title;
            }
            if (!TextUtils.isEmpty(content)) {
                shareText += content;
            }
            params.text = shareText;
            params.isGlobal = isGlobalRegion();
            params.content = content;
            params.errorMessage = activity.getString(R.string.install_tiktop_tips);
            // The image share is sent only when the size and ratio check passes. A failure leaves
            // the size or ratio toast from isTikTokImageValid as the only feedback.
            if (isTikTokImageValid(params.imagePath)) {
                platform.share(params);
            }
        }
    }

    /**
     * 分享到Instagram
     */
    private void shareToInstagramFeed(final Activity activity, final String url, String title, String
            content, final String imagePath, final int functionid, final boolean isShowToast) {
        // Feed sharing on the community/video path always sends VideoShareParams with imagePath as
        // the video path, and always reports the video type.
        final PlatformInstagram platform = PlatformManager.getPlatform(activity,
                PlatformInstagram.class);
        if (platform == null) {
            return;
        }
        PlatformInstagram.VideoShareParams params = new PlatformInstagram.VideoShareParams();
        platform.setShareListener(new ShareListener() {

            @Override
            public void onStatus(SharePlatform2 sharePlatform2, int platformId, ShareResult
                    shareResult, Object... objects) {
                // Null results return before the report here, so the report condition tests only
                // isShowToast and the code.
                if (shareResult == null) {
                    return;
                }
                if (isShowToast && shareResult.getCode() == -1001) {
                    reportShareResult(functionid, "Instagram", true);
                }
                postShareEventIfNeeded("instagram", shareResult, true);
                markShareSuccess(activity, shareResult.getCode());
            }
        });
        params.videoPath = imagePath;
        params.showErrorTips = true;
        String shareText = "";
        if (!TextUtils.isEmpty(url)) {
            shareText += url;
        }
        if (!TextUtils.isEmpty(title)) {
            shareText += title;
        }
        if (!TextUtils.isEmpty(content)) {
            shareText += content;
        }
        params.text = shareText;
        params.uninstalledTips = activity.getString(R.string.share_uninstalled_instagram);
        platform.share(params);
    }
    //endregion

    private void runMtShareOnUiThread(final Activity activity, final String whichSns,
                                      String shareText, String contentTitle, final String imagePath,
                                      String source, String url, int functionId,
                                      final boolean bShowToast, final boolean toMTCmtyOrIsVideo, Bitmap coverBmp, final int videoWidth, final int videoHeight) {
        // Same activity guard as dispatchShareOnUiThread. The work is wrapped in a
        // DetailLayoutListener built from this helper and every share argument, then handed to
        // runOnUiThread.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }

        // 异步在UI线程执行分享操作
        activity.runOnUiThread(new DetailLayoutListener(this, url, toMTCmtyOrIsVideo, whichSns, activity, shareText, contentTitle, imagePath, functionId, bShowToast, source, coverBmp, videoWidth, videoHeight));
    }

    /**
     * 分享事件统计
     *
     * @param functionid     功能id，为 -1 时不统计
     * @param whichSns       各渠道分享平台
     * @param videoOrPicture 视频或者图片
     */
    public static void reportShareResult(int functionid, String whichSns, boolean videoOrPicture) {
        // A functionid of -1 disables the report. Otherwise the map holds the function name added
        // by ShareConfig, the platform label, and the video or picture label chosen by
        // videoOrPicture, and is sent as the "sharecallup" event.
        if (functionid != -1) {
            HashMap<String, String> map = new HashMap<>(4);
            ShareConfig.putFunctionName(map, functionid);
            map.put("各分享平台成功调起", whichSns);//用于各个平台调起成功数量的统计
            map.put("类型", videoOrPicture ? "视频" : "图片");
            EventReporter.onEvent("sharecallup", map);
        }
    }

    /**
     * @param context    - 上下文
     * @param shareImage - 分享需要的图片路径
     */
    private boolean isShareFileValid(Context context, String shareImage) {
        // An empty path and a path whose file does not exist show the same retry toast and return
        // false. Only existence is checked.
        if (TextUtils.isEmpty(shareImage)) {
            ToastUtil.showShortToast(context.getString(R.string.share_request_failed_and_try));
            return false;
        }

        File file = new File(shareImage);
        if (!file.exists()) {
            ToastUtil.showShortToast(context.getString(R.string.share_request_failed_and_try));
            return false;
        }

        return true;
    }

    /**
     * 抖音分享图片校验：
     * 最小分辨率：宽/高≥360px 像素；
     * 高宽比在 [0.45, 2.2) 之间。
     */
    public static boolean isTikTokImageValid(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return false;
        }

        // Bounds come from BitmapUtil.getImageBounds. A null or non-two-element result returns
        // false without any toast.
        int[] size = BitmapUtil.getImageBounds(imagePath);
        if (size != null && size.length == 2) {
            // 最小分辨率：宽/高≥360px 像素。
            if (Math.min(size[0], size[1]) < 360) {
                ToastUtil.showResToast(R.string.share_tiktop_image_min_size_tips);
                return false;
            }
            // 高宽比需在 [0.45, 2.2) 之间
            if ((float) size[1] / (float) size[0] < 0.45454544F) {
                ToastUtil.showResToast(R.string.share_tiktop_image_scale_size_tips);
                return false;
            }
            if ((float) size[1] / (float) size[0] < 2.2F) {
                return true;
            } else {
                ToastUtil.showResToast(R.string.share_tiktop_image_scale_size_tips);
                return false;
            }
        }
        return false;
    }

    /**
     * 抖音视频分享校验：
     * 格式为mp4格式;
     * 时长在3秒~1小时。
     */
    public static boolean isTikTokVideoValid(String videoPath) {
        if (TextUtils.isEmpty(videoPath)) {
            return false;
        }

        // Only a lowercase ".mp4" suffix is accepted; other names show the format toast. The
        // duration in whole seconds must satisfy 3 <= d < 3600, so 2 is too short, 3599 passes and
        // 3600 is too long.
        if (videoPath.endsWith(".mp4")) {
            long duration = MediaPlayerUtil.getVideoDurationSeconds(videoPath);
            if (duration < 3) {
                ToastUtil.showResToast(R.string.share_tiktop_video_min_time_tips);
                return false;
            } else if (duration < 3600) {
                return true;
            } else {
                ToastUtil.showResToast(R.string.share_tiktop_video_max_time_tips);
                return false;
            }
        } else {
            ToastUtil.showResToast(R.string.share_tiktop_video_form_tips);
            return false;
        }
    }

    /**
     * 先进行微博授权，授权成功后再分享
     *
     * @param shareLink    分享的链接
     * @param shareText    分享时填写的文字
     * @param shareContent 分享内容
     * @param imagePath    分享图片的路径
     * @param functionId   分享菜单id
     */
    private void shareToWeiboSso(final Activity activity, final String shareLink, final String shareText, final String shareContent, final String imagePath, final int functionId, final boolean isShowToast,
                                 final boolean isVideo) {
        // Authorization flow: the listener is installed, then authorize runs with error tips off;
        // the listener decides whether the real share follows.
        final PlatformWeiboSSOShare sharePlatform = PlatformManager.getPlatform(activity, PlatformWeiboSSOShare.class);
        if (sharePlatform == null) {
            return;
        }
        sharePlatform.setShareListener(new ShareListener() {

            @Override
            public void onStatus(SharePlatform2 sharePlatform, int platformId, ShareResult shareResult, Object... objects) {
                // Callbacks whose platformId is not 65537 are ignored. For a matching callback,
                // code 0 re-enters shareToWeibo with the original arguments, and any other code
                // toasts the result message when it is non-empty.
                if (platformId != 65537) {
                    return;
                }
                if (shareResult.getCode() == 0) {
                    shareToWeibo(activity, shareLink, shareText, shareContent, imagePath, functionId, isShowToast, isVideo);
                } else if (!TextUtils.isEmpty(shareResult.getMessage())) {
                    ToastUtil.showShortToast(shareResult.getMessage());
                }
            }
        });
        final PlatformWeiboSSOShare.WeiboAuthParams ssoParams = new PlatformWeiboSSOShare.WeiboAuthParams();
        ssoParams.showErrorTips = false;
        sharePlatform.authorize(ssoParams);
    }

    /**
     * 获取抖音的名称
     */
    public static String getTikTokName() {
        // Returns the global label when isGlobalRegion is true, else the Chinese name; the TikTok
        // listener uses it as the analytics platform label.
        return isGlobalRegion() ? "tik tok" : "抖音";
    }

    /**
     * 使用默认的微信用户名打开
     */
    public static void openWeixinOfficialAccount(Activity activity) {
        // Opens with a fixed user name and a null path through openWeixinMiniProgram.
        openWeixinMiniProgram(activity, "WEIXIN_USER_NAME_PLACEHOLDER", null);
    }

    /**
     * Sends a MiniProgramParams request through the WeChat platform with only userName and path
     * set, and returns quietly when the platform is unavailable.
     */
    public static void openWeixinMiniProgram(Activity activity, String userName, String path) {
        // The platform fetched here is used directly, with no listener.
        final PlatformWeixin weixin = PlatformManager.getPlatform(activity, PlatformWeixin.class);
        if (weixin == null) {
            return;
        }
        final PlatformWeixin.MiniProgramParams req = new PlatformWeixin.MiniProgramParams();
        req.userName = userName;
        req.path = path;
        weixin.share(req);
    }

    /**
     * Variant that also fills title and type and sets withType to true before sending; it returns
     * quietly when the platform is null.
     */
    public static void openWeixinMiniProgramWithType(Activity activity, String title, String userName, String path, int type) {
        final PlatformWeixin weixin = PlatformManager.getPlatform(activity, PlatformWeixin.class);
        if (weixin == null) {
            return;
        }
        final PlatformWeixin.MiniProgramParams req = new PlatformWeixin.MiniProgramParams();
        req.userName = userName;
        req.path = path;
        req.type = type;
        req.title = title;
        req.withType = true;
        weixin.share(req);
    }

    /**
     * 是否是国际版本
     */
    public static boolean isGlobalRegion() {
        // Outside China the result is true. Inside China it is true for the Taiwan, Macao or Hong
        // Kong country codes, or when the locale is not Chinese. So a mainland country with a
        // Chinese locale gives false, while the same country with an English locale gives true.
        boolean isGlobal = false;
        if (RegionUtils.INSTANCE.isChina()) {
            RegionUtils.COUNTRY country = RegionUtils.INSTANCE.countryCode();
            final boolean isGat = country == RegionUtils.COUNTRY.TaiWan
                    || country == RegionUtils.COUNTRY.Macao
                    || country == RegionUtils.COUNTRY.HongKong;
            isGlobal = isGat || !LocaleUtils.isChinese();
        } else {
            //非中国区域发布国际版本
            isGlobal = true;
        }
        return isGlobal;
    }

    /**
     * 是否安装微信
     */
    public static boolean isWeixinInstalled(Activity activity) {
        // Delegates the install check to PlatformWeixin with the given activity.
        return PlatformWeixin.isWeixinInstalled(activity);
    }

    /**
     * 分别执行各个渠道分享的操作
     *
     * @param whichSns  分享的类型
     * @param shareText 分享时填写的文字
     * @param imagePath 分享图片的路径
     * @param url       分享的链接
     */
    private void dispatchShareByChannel(final String url, Activity activity,
                                        final String imagePath, final String whichSns,
                                        String shareText, String contentTitle, int functionId,
                                        boolean bShowToast) {
        // Because of ||, the file check runs only when url is empty, so link shares skip it and
        // its toast. When both tests fail, nothing is dispatched, and an unmatched whichSns string
        // also does nothing.
        if (!TextUtils.isEmpty(url) || isShareFileValid(activity, imagePath)) {
            // Every branch on this path passes false wherever a video flag exists. MT receives a
            // null source, a null cover and 0 dimensions, which sends it to the image publish
            // page.
            if (TextUtils.equals(whichSns, "QQ_Zone")) {
                // QQ空间
                shareToQqZone(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, false);
            } else if (TextUtils.equals(whichSns, "WeChat_Friend")) {
                // 微信好友
                shareToWeixinFriend(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast);
            } else if (TextUtils.equals(whichSns, "WeChat_Moments")) {
                // 微信朋友圈
                shareToWeixinMoments(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast);
            } else if (TextUtils.equals(whichSns, "Facebook")) {
                // Facebook
                shareToFacebook(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, false);
            } else if (TextUtils.equals(whichSns, "WeiBo")) {
                shareToWeibo(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, false);
            } else if (TextUtils.equals(whichSns, "SHARE_ITEM_QQ")) {
                // QQ
                shareToQq(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, false);
            } else if (TextUtils.equals(whichSns, "Instagram")) {
                // Instagram
                shareToInstagram(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast);
            } else if (TextUtils.equals(whichSns, "InstagramStory")) {
                // Instagram Story
                shareToInstagramStory(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, false);
            } else if (TextUtils.equals(whichSns, "WhatsApp")) {
                // WhatsApp
                shareToWhatsApp(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, false);
            } else if (TextUtils.equals(whichSns, "Messenger")) {
                // Facebook Messenger
                shareToMessenger(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, false);
            } else if (TextUtils.equals(whichSns, "Line")) {
                //  Line
                shareToLine(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, false);
            } else if (TextUtils.equals(whichSns, "MT")) {
                // 美图圈
                shareToMtChannel(activity, url, shareText, contentTitle, imagePath, null, functionId, bShowToast, false, null, 0, 0);
            } else if (TextUtils.equals(whichSns, "MeiPai")) {
                // 美拍
                shareToMeiPai(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, false);
            } else if (TextUtils.equals(whichSns, "Ibone")) { // 分享到Ibone
                // Ibone is handled inline: IbonPullAgent.pullIbonData runs first, then
                // UploadToServerAcitivity starts with the path under the "imagePath" extra. No
                // listener, analytics or EventBus event is involved.
                IbonPullAgent.pullIbonData();
                Bundle bundle = new Bundle();
                bundle.putString("imagePath", imagePath);
                Intent intent = new Intent(activity, UploadToServerAcitivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            } else if (TextUtils.equals(whichSns, "TikTok")) {
                shareToTikTok(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, false);
            }
        }
    }

    /**
     * 分别执行各个渠道分享的操作
     *
     * @param whichSns          分享的类型
     * @param shareText         分享时填写的文字
     * @param imagePath         分享图片的路径
     * @param url               分享的链接
     * @param source            分享来源
     * @param toMTCmtyOrIsVideo 是否为视频分享
     */
    private void dispatchMtShareByChannel(final String url, final boolean toMTCmtyOrIsVideo,
                                          final String whichSns,
                                          Activity activity,
                                          String shareText, String contentTitle,
                                          final String imagePath, int functionId,
                                          boolean bShowToast, String source, Bitmap coverBmp, int videoWidth, int videoHeight) {
        // This path does no file check. It proceeds when url is non-empty or the video/community
        // flag is true, and otherwise does nothing.
        if (!TextUtils.isEmpty(url) || toMTCmtyOrIsVideo) {
            // The flag is passed through to QQ_Zone, WeiBo, SHARE_ITEM_QQ, MT and MeiPai.
            // Facebook, InstagramStory, Line, WhatsApp, Messenger and TikTok always receive true,
            // and Instagram always goes to the video-only feed method.
            if (TextUtils.equals(whichSns, "QQ_Zone")) {
                // QQ空间
                shareToQqZone(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, toMTCmtyOrIsVideo);
            } else if (TextUtils.equals(whichSns, "WeChat_Friend")) {
                // 微信好友
                shareToWeixinFriend(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast);
            } else if (TextUtils.equals(whichSns, "WeChat_Moments")) {
                // 微信朋友圈
                shareToWeixinMoments(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast);
            } else if (TextUtils.equals(whichSns, "Facebook")) {
                // Facebook
                shareToFacebook(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, true);
            } else if (TextUtils.equals(whichSns, "WeiBo")) {
                shareToWeibo(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, toMTCmtyOrIsVideo);
            } else if (TextUtils.equals(whichSns, "SHARE_ITEM_QQ")) {
                // QQ
                shareToQq(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, toMTCmtyOrIsVideo);
            } else if (TextUtils.equals(whichSns, "Instagram")) {
                // Instagram
                shareToInstagramFeed(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast);
            } else if (TextUtils.equals(whichSns, "InstagramStory")) {
                // Instagram Story
                shareToInstagramStory(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, true);
            } else if (TextUtils.equals(whichSns, "Line")) {
                // Line
                shareToLine(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, true);
            } else if (TextUtils.equals(whichSns, "MT")) {
                // 美图圈
                shareToMtChannel(activity, url, shareText, contentTitle, imagePath, source, functionId, bShowToast, toMTCmtyOrIsVideo, coverBmp, videoWidth, videoHeight);
            } else if (TextUtils.equals(whichSns, "MeiPai")) {
                // 美拍
                shareToMeiPai(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, toMTCmtyOrIsVideo);
            } else if (TextUtils.equals(whichSns, "WhatsApp")) {
                // WhatsApp
                shareToWhatsApp(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, true);
            } else if (TextUtils.equals(whichSns, "Messenger")) {
                // Facebook Messenger
                shareToMessenger(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, true);
            } else if (TextUtils.equals(whichSns, "TikTok")) {
                shareToTikTok(activity, url, shareText, contentTitle, imagePath, functionId, bShowToast, true);
            }
        }

    }

    /**
     * 分享到QQ
     */
    private void shareToQq(final Activity activity, final String shareLink,
                           final String shareText, final String shareContent,
                           final String imagePath, final int functionId, final boolean isShowToast,
                           final boolean isVideo) {
        // A non-empty link gives a link card with shareType 1. Otherwise an image share with
        // shareTarget 1 and the uninstalled-QQ tip is sent. isVideo only affects the analytics
        // type.
        final SharePlatform2 sharePlatform = PlatformManager.getPlatform(activity, PlatformTencent.class);
        if (sharePlatform == null) {
            return;
        }
        sharePlatform.setShareListener(new ShareListener() {

            @Override
            public void onStatus(SharePlatform2 platform, int platformId, ShareResult shareResult,
                                 Object... objects) {
                if (shareResult == null) {
                    return;
                }
                if (isShowToast && shareResult.getCode() == -1001) {
                    reportShareResult(functionId, "QQ好友", isVideo);
                }
                // postShareEvent uses requireCancelCallback false, so only code 0 posts
                // ShareText("qq").
                postShareEvent("qq", shareResult);
                markShareSuccess(activity, shareResult.getCode());
            }
        });

        if (!TextUtils.isEmpty(shareLink)) {
            final PlatformTencent.QqLinkShareParams params = new PlatformTencent.QqLinkShareParams();
            params.targetUrl = shareLink;
            if (!TextUtils.isEmpty(shareText)) {
                params.title = shareText;
            }
            if (!TextUtils.isEmpty(imagePath)) {
                params.imagePath = imagePath;
            }
            if (!TextUtils.isEmpty(shareContent)) {
                params.summary = shareContent;
            }
            params.shareType = 1;
            params.showDefaultTips = true;
            sharePlatform.share(params);
        } else {
            final PlatformTencent.TencentImageParams params = new PlatformTencent.TencentImageParams();
            params.imagePath = imagePath;
            params.uninstalledTips = activity.getString(R.string.share_uninstalled_qq);
            params.shareTarget = 1;
            params.showDefaultTips = true;
            sharePlatform.share(params);
        }
    }

    /**
     * Forwards activity results to PlatformManager. A NullPointerException thrown by that call is
     * caught and logged instead of propagating to the calling activity.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try {
            PlatformManager.onActivityResult(requestCode, resultCode, data);
        } catch (NullPointerException e) {
            Logger2.d("SSO,Error.....");
        }
    }

    public static void initSsoSdk(Activity context)
    {
        // Only activities whose class name starts with "com.renvozo" configure and initialize the
        // SDK. For others this is a no-op.
        final String className = context.getClass().getName();
        if (!className.startsWith("com.renvozo")) {
            return;
        }
        PlatformManager.configure(false, true);
        PlatformManager.init(context);
    }

    public static void onWeiboSsoResult(Activity context, Intent intent) {
        // Hands the new intent to the Weibo SSO platform handler for the given activity.
        PlatformManager.handleIntent(context, PlatformWeiboSSOShare.class, intent);
    }

    /**
     * 分享到美图社区，视频进入视频发布页，否则进入图片发布页
     */
    public void shareToMtChannel(Activity activity, String url, String shareText, String contentTitle, String cutPicturePath, String source, int functionId, boolean isShowToast, boolean toMTCmtyOrIsVideo, Bitmap coverBmp, int videoWidth, int videoHeight) {
        // Video publishing gets videoWidth, videoHeight and the MediaUtils2 duration multiplied by
        // 1000 and truncated to long, so 12.3456 becomes 12345. Images go to the image publish
        // page with only the path and shareText.
        if (toMTCmtyOrIsVideo) {
            CommunityLauncher.openPublishForVideo(activity, cutPicturePath, source, videoWidth, videoHeight, (long) (MediaUtils2.getVideoDuration(cutPicturePath) * 1000.0)
                    , null, null, 0, null, null, null, shareText, false);
        } else {
            CommunityLauncher.openPublishForImage(activity, cutPicturePath, shareText);
        }
    }

    /**
     * 检查网络后分享图片
     *
     * @param shareId      分享平台的ID
     * @param activity     用于执行分享的Activity对象
     * @param imagePath    分享需要的图片路径
     * @param shareText    分享时填写的文字
     * @param contentTitle 分享的内容
     */
    public void shareImageToChannel(final Activity activity,
                                    final String shareId,
                                    final String imagePath,
                                    String shareText,
                                    String contentTitle,
                                    int functionId,
                                    boolean isShowToast) {
        // Offline requests show the network error toast and stop before any UI-thread dispatch.
        if (!NetworkUtils.isConnected(activity)) {
            ToastUtil.showResToast(R.string.feedback_error_network);
            return;
        }

        // url is null here, so dispatchShareByChannel requires imagePath to name an existing file.
        dispatchShareOnUiThread(activity, shareId, shareText, imagePath, null, contentTitle, functionId, isShowToast);
    }

    /**
     * 检查网络后分享链接
     */
    public void shareLinkToChannel(final Activity activity,
                                   final String shareId,
                                   final String imagePath,
                                   String shareText,
                                   String contentTitle,
                                   String url) {
        if (!NetworkUtils.isConnected(activity)) {
            ToastUtil.showResToast(R.string.feedback_error_network);
            return;
        }
        // With functionId 0 and toasts off, the listeners never call reportShareResult for link
        // shares started here.
        dispatchShareOnUiThread(activity, shareId, shareText, imagePath, url, contentTitle, 0, false);
    }

    /**
     * 分享图片到各种平台
     *
     * @param activity 当前活动的activity对象
     * @param shareId  分享的平台具体id
     * @param img      分享图片的路径
     * @param url      分享的链接
     * @param text     分享的首行文字内容
     * @param content  分享的文字内容
     */
    public void shareContentToChannel(final Activity activity, final String shareId,
                                      String img, String url,
                                      String text, String content,
                                      int functionId, boolean isShowToast) {
        if (!NetworkUtils.isConnected(activity)) {
            ToastUtil.showResToast(R.string.feedback_error_network);
            return;
        }
        // text becomes the share text and content becomes contentTitle, which the per-platform
        // methods use as content or summary.
        dispatchShareOnUiThread(activity, shareId, text, img, url, content, functionId, isShowToast);
    }

    /**
     * 检查网络后在UI线程分发分享
     *
     * @param activity          当前活动的activity对象
     * @param shareId           分享的平台具体id
     * @param shareText         分享时填写的文字
     * @param contentTitle      分享的文字内容
     * @param imagePath         分享图片或视频的路径
     * @param source            分享来源
     * @param url               分享的链接
     * @param functionId        功能id
     * @param toMTCmtyOrIsVideo 是否为视频分享
     */
    public void shareMtWithNetworkCheck(final Activity activity, final String shareId,
                                        String shareText, String contentTitle,
                                        final String imagePath, String source, String url,
                                        int functionId, boolean isShowToast, boolean toMTCmtyOrIsVideo, Bitmap coverBmp, int videoWidth, int videoHeight) {
        if (!NetworkUtils.isConnected(activity)) {
            ToastUtil.showResToast(R.string.feedback_error_network);
            return;
        }
        // Continues on the community/video path through runMtShareOnUiThread rather than
        // dispatchShareOnUiThread.
        runMtShareOnUiThread(activity, shareId, shareText, contentTitle, imagePath, source, url, functionId, isShowToast, toMTCmtyOrIsVideo, coverBmp, videoWidth, videoHeight);
    }

    public void setSuppressCallback(boolean suppress) {
        // Applies to every later result this instance handles through postShareEventIfNeeded,
        // including callbacks for shares already sent.
        suppressCallback = suppress;
    }

    /**
     * 供 DetailLayoutListener 在UI线程中分发分享
     */
    public static void dispatchMtShare(ShareHelper helper, String url, boolean toMTCmtyOrIsVideo, String whichSns,
                                       Activity activity, String shareText, String contentTitle, String imagePath,
                                       int functionId, boolean bShowToast, String source, Bitmap coverBmp,
                                       int videoWidth, int videoHeight) {
        // Static entry into the private dispatchMtShareByChannel on the given helper, passing
        // every argument through unchanged.
        helper.dispatchMtShareByChannel(url, toMTCmtyOrIsVideo, whichSns, activity, shareText, contentTitle, imagePath, functionId, bShowToast, source, coverBmp, videoWidth, videoHeight);
    }

    /**
     * Empty marker posted on the default EventBus when suppressCallback is set and a result code
     * is -1001 or -1008.
     */
    public static class ShareCancelEvent {
    }

    private void postShareEvent(String platform, ShareResult result) {
        // Strict form used by the QQ, QQ Zone, WeChat and Weibo listeners: only code 0 posts
        // ShareText.
        postShareEventIfNeeded(platform, result, false);
    }

    private void postShareEventIfNeeded(String platform, ShareResult result, boolean requireCancelCallback) {
        // Trace with suppressCallback off: requireCancelCallback true and code -1001 post
        // ShareText(platform); the same code with false posts nothing. Code 0 posts in both cases,
        // and any other code posts nothing. A null result does nothing.
        if (result != null) {
            if (suppressCallback) {
                if (result.getCode() == -1001 || result.getCode() == -1008) {
                    EventBus.getDefault().post(new ShareCancelEvent());
                }
                return;
            }
            if (requireCancelCallback && result.getCode() == -1001) {
                EventBus.getDefault().post(new ShareText(platform));
            } else if (result.getCode() == 0) {
                EventBus.getDefault().post(new ShareText(platform));
            }
        }
    }

    private void markShareSuccess(Activity activity, int code) {
        // Only code 0 sets the stored share-success flag, and nothing here ever clears it.
        if (code == 0) {
            AppConfig.getInstance().setShareSnsSuccess(activity, true);
        }
    }
}
