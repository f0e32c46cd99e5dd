/*
 * Bridges a web page's publish request to an image upload and then to post creation. execute asks
 * the page for parameters through UploadParamsCallback, which starts the upload. The upload's
 * start handler stores the local path in the static sourcePath. When the upload ends, publishFeed
 * sends the returned token to create_apply.json along with the image size and EXIF data. The
 * result goes back to the page as a JavaScript postMessage with result 1 or 0, and a failure also
 * shows a toast. sourcePath is cleared after reporting or cancelling, so a cancelled upload
 * produces no page callback.
 */
package com.renvozo.mtcommunity.publish;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.google.gson.JsonObject;
import com.renvozo.framework.R;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.image_process.ExifHelper2;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.bean.UserBean;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

import app.script2.ScriptBase;
import app.bitmap.BitmapUtil;
import app.config2.PrivacyHelper;
import app.database.CommunityDatabase;
import exif.ExifTags;
import app.net.params.CommonParams;
import app.network.ApiUrls;
import json.JsonUtils;
import toast.ToastUtil;

import java.io.IOException;
import java.util.HashMap;

public class MeituPublishScript extends ScriptBase {
    /**
     * Shared by every instance and written by the upload's onStart. When it is null or empty,
     * publishFeed returns silently, the same as a user cancel.
     */
    static String sourcePath; //上传的目标文件路径

    public MeituPublishScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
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
     * Called by the upload callback with the upload response string as the token, or with null
     * when the upload failed.
     */
    final void publishFeed(String token) {
        if (TextUtils.isEmpty(sourcePath)) {
            return; //用户主动取消上传，不回调
        }

        // A missing token reports result 0 and shows the default failure text.
        if (TextUtils.isEmpty(token)) { //上传结果为空，直接提示失败
            callbackToWeb(null);
            showToast(null);
        } else {
            // Element 0 is passed to createFeed as width and element 1 as height.
            int sizes[] = BitmapUtil.getImageSizeWithExif(sourcePath);
            HashMap<String, String> exif = null;
            try {
                // If the EXIF data cannot be read, exif stays null and createFeed leaves out the
                // exif field instead of failing the post.
                exif = ExifHelper2.readExifAttributes(new ExifInterface(sourcePath), ExifTags.TAGS);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The upload token is sent as the image url. lat and lng are null here, so no location
            // is sent even when permission is granted.
            createFeed(token, null, null, sizes[0], sizes[1], exif, new BaseResponseCallback() {
                @Override
                public void handleResponseFailure(ResponseBean result) {
                    super.handleResponseFailure(result);
                    callbackToWeb(null);
                    // The server message is shown if there is one; an empty message falls back to
                    // the default failure text.
                    showToast(result.getMsg());
                }

                @Override
                public void handleResponseSuccess(ResponseBean responseBean, Object data, boolean fromCache) {
                    super.handleResponseSuccess(responseBean, data, fromCache);
                    callbackToWeb("Ok");

                    //更新邀请状态
                    UserBean userBean = AccountLoginHelper.getCurrentUserBean();
                    if (userBean != null) {
                        // Both the in-memory user and the database copy get invite status 2.
                        userBean.setInvite_status(2);
                        CommunityDatabase.getInstance().updateUser(userBean);
                    }
                }
            });
        }
    }

    /**
     * 取消正在上传的任务
     */
    public static void cancelUpload() {
        // The task is cancelled by the same path the upload was keyed with. Clearing sourcePath
        // makes any later publishFeed call return without reporting.
        if (!TextUtils.isEmpty(sourcePath)) {
            PuffUploader.cancelTask(sourcePath);
            sourcePath = null;
        }
    }

    private void callbackToWeb(String astro) {
        JsonObject jsonObject = new JsonObject();
        // An empty or null value reports result 0, and any other value, such as "Ok", reports
        // result 1.
        if (TextUtils.isEmpty(astro)) {
            jsonObject.addProperty("result", 0);
            jsonObject.addProperty("url", "");
        } else {
            jsonObject.addProperty("result", 1);
            jsonObject.addProperty("url", "");
        }
        // The script calls MTJs.postMessage with this script's handler code and the JSON. It is
        // loaded on the main thread because WebView calls must run there.
        final String script = "javascript:MTJs.postMessage({handler: " + getHandlerCode() + ", data: " + jsonObject.toString() + "});";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getWebView().loadUrl(script);
            }
        });
        // Clearing here ends the upload session, so both the success and failure paths leave
        // sourcePath null.
        sourcePath = null;
    }

    /**
     * Posted to the main looper so it can be called from network callback threads.
     */
    private void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(message)) {
                    ToastUtil.showResToast(R.string.meitu_community_publish_fail_toast);
                } else {
                    ToastUtil.showShortToast(message);
                }
            }
        });
    }

    @Override
    public boolean execute() {
        // Returns true at once; the rest of the work happens later in UploadParamsCallback and the
        // upload callbacks.
        requestParams(new UploadParamsCallback(this, Model.class)); //获取参数
        return true;
    }

    public static class Model implements UnProguard {
        /**
         * Local file path of the image, filled from the page's parameters.
         */
        public String pic; //需要上传的图片
    }

    /**
     * 创建审核帖子
     *
     * @param pic      上传至服务端的图片URL
     * @param lat      经纬度
     * @param lng      经纬度
     * @param width    图片宽
     * @param height   图片高
     * @param exif     图片exif信息
     * @param callback 接口请求回调
     */
    public void createFeed(String pic, String lat, String lng, int width, int height, HashMap<String, String> exif, BaseResponseCallback callback) {
        HttpRequest2 request = new HttpRequest2();
        request.addForm("url", pic);
        // Location is sent only with privacy consent and when both coordinates are non-empty.
        if (PrivacyHelper.isLocationPermissionAgreed()) {
            if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
                request.addForm("lat", lat);
                request.addForm("lng", lng);
            }
        }
        request.addForm("height", String.valueOf(height));
        request.addForm("width", String.valueOf(width));
        if (exif != null && !exif.isEmpty()) {
            // The EXIF map is sent as one JSON object string.
            request.addForm("exif", JsonUtils.getGson().toJson(exif));
        }
        request.url(ApiUrls.getApiUrl() + "feed/create_apply.json");
        // Common parameters are added before the request is sent asynchronously to the given
        // callback.
        CommonParams.prepareRequest(request);
        HttpClient.getInstance().requestAsync(request, callback);
    }
}
