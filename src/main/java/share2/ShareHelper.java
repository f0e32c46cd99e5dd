/*
 * Shares a ShareBean to QQ, QZone, WeChat friends, WeChat Moments, Facebook or Weibo through the
 * platform objects that PlatformManager supplies. A call to share checks the network, then
 * shareOnUiThread checks that the activity is still alive and posts dispatchShare to the UI
 * thread. dispatchShare validates the bean, appends statistics parameters and picks a per-platform
 * method by matching the platform name string. Each per-platform method fetches its platform,
 * installs a listener and builds link parameters when a URL is present, or image parameters
 * otherwise. The only instance state is the enabled flag, which selects how Weibo posts are built.
 */
package share2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import toast.ToastUtil;

import com.renvozo.framework.R;
import com.renvozo.libmtsns.Facebook.PlatformFacebookSSOShare;
import com.renvozo.libmtsns.SinaWeibo.PlatformWeiboSSOShare;
import com.renvozo.libmtsns.Tencent.PlatformTencent;
import com.renvozo.libmtsns.Weixin.PlatformWeixin;
import com.renvozo.libmtsns.framwork.i.ShareListener;
import com.renvozo.libmtsns.framwork.i.SharePlatform2;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.common.bean.ShareBean;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.a_2;

import java.io.File;
import java.util.ArrayList;

import app.network.ApiUrls;

import sns.PlatformManager;

import share.ShareResult;

import ui.BitmapUtils;

import utils.NetworkUtils;

public class ShareHelper {
    private static final String TAG = "r";
    public final int imageSize = 90;
    /**
     * Read only when routing to Weibo, where it becomes imageMode: true builds an image post with
     * title, content and URL joined into its text, and false builds a web card. Starts as true.
     */
    private boolean enabled = true;

    /**
     * Returns true only when the path is non-empty and a file exists there. An empty path and a
     * missing file both show the same failure toast and return false.
     */
    private boolean checkImage(Context context, String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            ToastUtil.showShortToast(context.getString(R.string.share_request_failed_and_try));
            return false;
        } else if (new File(imagePath).exists()) {
            return true;
        } else {
            ToastUtil.showShortToast(context.getString(R.string.share_request_failed_and_try));
            return false;
        }
    }

    /**
     * Goes on when the URL is non-empty or the image file exists. Because of the short-circuit,
     * checkImage (and its toast) runs only when the URL is empty. This method writes into the
     * caller's bean, so sharing the same bean twice appends the statistics parameters twice.
     */
    private void dispatchShare(final ShareBean shareBean, final Activity activity, String platformName, final ShareListener shareListener) {
        if (!TextUtils.isEmpty(shareBean.getUrl()) || checkImage(activity, shareBean.getImage())) {
            if (!TextUtils.isEmpty(shareBean.getUrl())) {
                // The extended URL is stored back into the bean, so every getUrl call below passes
                // the URL with the statistics parameters.
                shareBean.setUrl(shareBean.getUrl() + ApiUrls.buildStatParams(shareBean.getShare_type(), shareBean.getFeedId()));
            }
            if (TextUtils.equals(platformName, "QQ_Zone")) {
                shareToQZone(activity, shareBean.getUrl(), shareBean.getTitle(), shareBean.getContent(), shareBean.getImage(), shareListener);
            } else if (TextUtils.equals(platformName, "WeChat_Friend")) {
                // Only friend shares extend the mini program path. shareToWeixin ignores the path
                // for Moments, since a mini program card is built only when toMoments is false.
                shareBean.setMinProgramPath(shareBean.getMinProgramPath() + ApiUrls.buildStatParams(shareBean.getShare_type(), shareBean.getFeedId()));
                shareToWeixin(activity, false, shareBean.isSupportMiniPro(), shareBean.getMinProgramPath(), shareBean.getUrl(), shareBean.getImage(), shareBean.getTitle(), shareBean.getContent(), shareBean.getContainerRatio(), shareListener);
            } else if (TextUtils.equals(platformName, "WeChat_Moments")) {
                shareToWeixin(activity, true, shareBean.isSupportMiniPro(), shareBean.getMinProgramPath(), shareBean.getUrl(), shareBean.getImage(), shareBean.getTitle(), shareBean.getContent(), shareBean.getContainerRatio(), shareListener);
            } else if (TextUtils.equals(platformName, "Facebook")) {
                shareToFacebook(activity, shareBean.getUrl(), shareBean.getTitle(), shareBean.getContent(), shareBean.getImage(), shareListener);
            } else if (TextUtils.equals(platformName, "WeiBo")) {
                shareToWeibo(activity, shareBean.getUrl(), shareBean.getTitle(), shareBean.getContent(), shareBean.getImage(), enabled, shareListener);
            } else if (!TextUtils.equals(platformName, "SHARE_ITEM_QQ")) {
            } else {
                shareToQQ(activity, shareBean.getUrl(), shareBean.getTitle(), shareBean.getContent(), shareBean.getImage(), shareListener);
            }
        }
    }

    /**
     * Shares a link when the URL is non-empty and a photo otherwise. Returns silently when
     * PlatformManager yields no Facebook platform.
     */
    private void shareToFacebook(Activity activity, String url, String title, String content, String imagePath, ShareListener shareListener) {
        PlatformFacebookSSOShare platformFacebookSSOShare = (PlatformFacebookSSOShare) PlatformManager.getPlatform(activity, PlatformFacebookSSOShare.class);
        if (platformFacebookSSOShare == null) {
            a_2.d(TAG, "platform == NULL, return");
            return;
        }
        // Without a caller listener, a listener that does nothing is installed, so status
        // callbacks are dropped instead of shown as toasts as on QQ and WeChat.
        if (shareListener != null) {
            platformFacebookSSOShare.setShareListener(shareListener);
        } else {
            platformFacebookSSOShare.setShareListener(new ShareListener() {
                @Override
                public void onStatus(SharePlatform2 sharePlatform, int code, ShareResult shareResult, Object... args) {
                }
            });
        }
        if (!TextUtils.isEmpty(url)) {
            String text = "";
            if (!TextUtils.isEmpty(title)) {
                text = "" + title;
            }
            // Title and content are joined with no separator. For example, title "Hi" and content
            // "there" give the quote "Hithere", and a missing content leaves just "Hi".
            String quote = !TextUtils.isEmpty(content) ? text + content : text;
            PlatformFacebookSSOShare.FacebookLinkParams linkParams = new PlatformFacebookSSOShare.FacebookLinkParams();
            linkParams.linkUrl = url;
            linkParams.enabled = true;
            linkParams.text = quote;
            // In link mode the image path is passed through unchanged as imageUrl.
            linkParams.imageUrl = imagePath;
            platformFacebookSSOShare.share(linkParams);
            return;
        }
        PlatformFacebookSSOShare.FacebookPhotoParams photoParams = new PlatformFacebookSSOShare.FacebookPhotoParams();
        // In photo mode a bitmap is loaded through BitmapUtils.loadScaledBitmap with 90 and 90 as
        // the size arguments, instead of passing the path.
        photoParams.bitmap = BitmapUtils.loadScaledBitmap(imagePath, 90, 90);
        photoParams.enabled = true;
        String text = "";
        if (!TextUtils.isEmpty(title)) {
            text = "" + title;
        }
        if (!TextUtils.isEmpty(content)) {
            text = text + content;
        }
        // text is set only when title or content exists, so an empty caption leaves the field at
        // its default.
        if (!TextUtils.isEmpty(text)) {
            photoParams.text = text;
        }
        platformFacebookSSOShare.share(photoParams);
    }

    /**
     * Drops the request silently, with no toast and no listener call, when the activity is null,
     * finishing or destroyed, or the bean is null. The activity is checked before posting, not
     * when the posted work runs.
     */
    private void shareOnUiThread(final Activity activity, final String platformName, final ShareBean shareBean, final ShareListener shareListener) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || shareBean == null) {
            return;
        }
        // Activity.runOnUiThread runs the work at once when called on the UI thread and queues it
        // otherwise.
        activity.runOnUiThread(() -> dispatchShare(shareBean, activity, platformName, shareListener));
    }

    /**
     * A QQ share with no URL sends the image file itself. A QQ share with a URL sends a web card
     * whose title and text are set only when non-empty.
     */
    private void shareToQQ(Activity activity, String url, String title, String content, String imagePath, ShareListener shareListener) {
        PlatformTencent platformTencent = (PlatformTencent) PlatformManager.getPlatform(activity, PlatformTencent.class);
        if (platformTencent == null) {
            a_2.d(TAG, "platform == NULL, return");
            return;
        }
        // The default listener shows the platform's result message as a toast, but only when a
        // result with a non-empty message arrives.
        if (shareListener == null) {
            platformTencent.setShareListener(new ShareListener() {
                @Override
                public void onStatus(SharePlatform2 sharePlatform, int code, ShareResult shareResult, Object... args) {
                    if (shareResult != null && !TextUtils.isEmpty(shareResult.getMessage())) {
                        ToastUtil.showShortToast(shareResult.getMessage());
                    }
                }
            });
        } else {
            platformTencent.setShareListener(shareListener);
        }
        if (TextUtils.isEmpty(url)) {
            PlatformTencent.TencentImageParams imageParams = new PlatformTencent.TencentImageParams();
            imageParams.imagePath = imagePath;
            // The not-installed tip is given only for image shares; the web parameters below set
            // no such tip.
            imageParams.uninstalledTips = activity.getString(R.string.share_uninstalled_qq);
            // shareTarget 1 marks QQ sends. The QZone image share sets 2 on the same parameter
            // type.
            imageParams.shareTarget = 1;
            imageParams.enabled = true;
            platformTencent.share(imageParams);
            return;
        }
        PlatformTencent.TencentWebParams webParams = new PlatformTencent.TencentWebParams();
        webParams.targetUrl = url;
        if (!TextUtils.isEmpty(title)) {
            webParams.title = title;
        }
        if (!TextUtils.isEmpty(content)) {
            webParams.text = content;
        }
        // The local image path is passed as the web card's imageUrl.
        webParams.imageUrl = imagePath;
        webParams.shareTarget = 1;
        webParams.enabled = true;
        platformTencent.share(webParams);
    }

    /**
     * Uses the same PlatformTencent object as QQ, but with QZone parameter types. Title and
     * content are checked for null, not emptiness, so empty strings are passed on here, unlike in
     * shareToQQ.
     */
    private void shareToQZone(Activity activity, String url, String title, String content, String imagePath, ShareListener shareListener) {
        PlatformTencent platformTencent = (PlatformTencent) PlatformManager.getPlatform(activity, PlatformTencent.class);
        if (platformTencent == null) {
            a_2.d(TAG, "platform == NULL, return");
            return;
        }
        if (shareListener != null) {
            platformTencent.setShareListener(shareListener);
        } else {
            platformTencent.setShareListener(new ShareListener() {
                @Override
                public void onStatus(SharePlatform2 sharePlatform, int code, ShareResult shareResult, Object... args) {
                    if (shareResult != null && !TextUtils.isEmpty(shareResult.getMessage())) {
                        ToastUtil.showShortToast(shareResult.getMessage());
                    }
                }
            });
        }
        if (!TextUtils.isEmpty(url)) {
            PlatformTencent.QzoneLinkShareParams webParams = new PlatformTencent.QzoneLinkShareParams();
            webParams.targetUrl = url;
            if (title != null) {
                webParams.title = title;
            }
            webParams.enabled = true;
            if (content != null) {
                webParams.summary = content;
            }
            // QZone link parameters take a list of images; this one holds only the bean's image
            // path.
            ArrayList<String> images = new ArrayList<>();
            images.add(imagePath);
            webParams.imageUrls = images;
            platformTencent.share(webParams);
            return;
        }
        PlatformTencent.TencentImageParams imageParams = new PlatformTencent.TencentImageParams();
        imageParams.imagePath = imagePath;
        imageParams.enabled = true;
        // shareTarget 2, against 1 in shareToQQ, directs the shared image to QZone.
        imageParams.shareTarget = 2;
        if (content != null) {
            imageParams.summary = content;
        }
        if (title != null) {
            imageParams.title = title;
        }
        platformTencent.share(imageParams);
    }

    /**
     * The caller's listener is installed as given, even when null; no toast-showing default is
     * substituted here.
     */
    private void shareToWeibo(Activity activity, String url, String title, String content, String imagePath, boolean imageMode, ShareListener shareListener) {
        PlatformWeiboSSOShare platformWeiboSSOShare = (PlatformWeiboSSOShare) PlatformManager.getPlatform(activity, PlatformWeiboSSOShare.class);
        if (platformWeiboSSOShare == null) {
            a_2.d(TAG, "platform == NULL, return");
            return;
        }
        platformWeiboSSOShare.setShareListener(shareListener);
        if (imageMode) {
            PlatformWeiboSSOShare.WeiboShareParams imageTextParams = new PlatformWeiboSSOShare.WeiboShareParams();
            String text = "";
            if (!TextUtils.isEmpty(title)) {
                text = "" + title;
            }
            if (!TextUtils.isEmpty(content)) {
                text = text + content;
            }
            if (!TextUtils.isEmpty(url)) {
                text = text + url;
            }
            imageTextParams.imagePath = imagePath;
            imageTextParams.text = text;
            imageTextParams.enabled = true;
            imageTextParams.showDefaultTips = true;
            platformWeiboSSOShare.share(imageTextParams);
            return;
        }
        // Web mode puts content into both text and subTitle, and attaches the image as a decoded
        // bitmap instead of a path.
        PlatformWeiboSSOShare.WeiboShareParams webParams = new PlatformWeiboSSOShare.WeiboShareParams();
        webParams.text = content;
        webParams.title = title;
        webParams.subTitle = content;
        webParams.webUrl = url;
        webParams.enabled = true;
        webParams.showDefaultTips = true;
        // A failure to read the image is logged and the card is still shared, with no bitmap.
        try {
            webParams.bitmap = BitmapUtils.readImage(imagePath);
        } catch (Exception e) {
            a_2.g(TAG, e);
        }
        platformWeiboSSOShare.share(webParams);
    }

    /**
     * Builds one of three WeChat payloads: a mini program card, a web page or a plain image. The
     * Moments target is carried by toTimeline on the last two.
     */
    private void shareToWeixin(Activity activity, boolean toMoments, boolean supportMiniProgram, String miniProgramPath, String url, String imagePath, String title, String content, float containerRatio, ShareListener shareListener) {
        PlatformWeixin platformWeixin = (PlatformWeixin) PlatformManager.getPlatform(activity, PlatformWeixin.class);
        if (platformWeixin == null) {
            a_2.d(TAG, "platform == NULL, return");
            return;
        }
        // Content longer than 1024 characters is cut to its first 1024. For example, a
        // 1500-character text keeps indices 0 to 1023.
        if (content != null && content.length() > 1024) {
            content = content.substring(0, 1024);
        }
        if (shareListener == null) {
            platformWeixin.setShareListener(new ShareListener() {
                @Override
                public void onStatus(SharePlatform2 sharePlatform, int code, ShareResult shareResult, Object... args) {
                    if (shareResult != null && !TextUtils.isEmpty(shareResult.getMessage())) {
                        ToastUtil.showShortToast(shareResult.getMessage());
                    }
                }
            });
        } else {
            platformWeixin.setShareListener(shareListener);
        }
        // Without an image, fall back to the app logo cached as a PNG file
        if (TextUtils.isEmpty(imagePath)) {
            Resources resources = BaseApplication.getApplication().getResources();
            int logoId = R.drawable.mtxx_logo;
            Bitmap logo = BitmapFactory.decodeResource(resources, logoId);
            // If the logo cannot be decoded, the method returns with nothing shared and no
            // listener call.
            if (logo == null || logo.isRecycled()) {
                return;
            }
            // The cache file is named after the numeric resource id. Once written, it is reused on
            // later calls without being encoded again. A failed save aborts the share.
            File file = new File(BaseApplication.getApplication().getExternalCacheDir(), String.valueOf(logoId));
            String absolutePath = file.getAbsolutePath();
            if (!file.exists() && !BitmapUtils.saveBitmap(logo, absolutePath, Bitmap.CompressFormat.PNG)) {
                return;
            }
            imagePath = absolutePath;
        }
        // The mini program card is used only for friend shares that support it and have a
        // non-empty path. Otherwise a non-empty URL gives a web page, and a missing URL gives a
        // plain image share.
        if (supportMiniProgram && !toMoments && !TextUtils.isEmpty(miniProgramPath)) {
            PlatformWeixin.MiniProgramParams miniProgramParams = new PlatformWeixin.MiniProgramParams();
            miniProgramParams.webUrl = url;
            miniProgramParams.userName = "YOUR_MINI_PROGRAM_ID";
            miniProgramParams.path = miniProgramPath;
            // A positive ratio is appended as a query parameter. For example, 0.75 adds
            // "&container_ratio=0.75"; zero or negative ratios add nothing.
            if (containerRatio > 0.0f) {
                miniProgramParams.path += "&container_ratio=" + containerRatio;
            }
            miniProgramParams.imagePath = imagePath;
            // type is set to 2 only when AppConfig reports testing enabled; otherwise it keeps its
            // default.
            if (AppConfig.isTestingEnabled()) {
                miniProgramParams.type = 2;
            }
            if (!TextUtils.isEmpty(title)) {
                miniProgramParams.title = title;
            }
            if (!TextUtils.isEmpty(content)) {
                miniProgramParams.description = content;
            }
            if (!TextUtils.isEmpty(imagePath)) {
                // Besides imagePath, a bitmap is loaded through loadScaledBitmap with 500 and 400
                // as the size arguments.
                miniProgramParams.bitmap = BitmapUtils.loadScaledBitmap(imagePath, 500, 400);
            }
            platformWeixin.share(miniProgramParams);
        } else if (!TextUtils.isEmpty(url)) {
            PlatformWeixin.WebPageParams webParams = new PlatformWeixin.WebPageParams();
            webParams.imagePath = imagePath;
            webParams.enabled = true;
            if (!TextUtils.isEmpty(title)) {
                // In web page shares the title fills text and the content fills description.
                webParams.text = title;
            }
            if (toMoments) {
                webParams.toTimeline = true;
            }
            if (!TextUtils.isEmpty(content)) {
                webParams.description = content;
            }
            webParams.webUrl = url;
            platformWeixin.share(webParams);
        } else {
            PlatformWeixin.ImageParams imageParams = new PlatformWeixin.ImageParams();
            imageParams.imagePath = imagePath;
            if (!TextUtils.isEmpty(title)) {
                imageParams.title = title;
            }
            if (!TextUtils.isEmpty(content)) {
                imageParams.text = content;
            }
            imageParams.enabled = true;
            if (toMoments) {
                imageParams.toTimeline = true;
            }
            platformWeixin.share(imageParams);
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Affects only later Weibo shares, which read the flag when dispatchShare runs.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Public entry point. When the network is unavailable it shows the network error toast and
     * returns without calling the listener. Otherwise the share continues on the UI thread.
     */
    public void share(Activity activity, String platformName, ShareBean shareBean, ShareListener shareListener) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtil.showResToast(R.string.feedback_error_network);
        } else {
            shareOnUiThread(activity, platformName, shareBean, shareListener);
        }
    }
}
