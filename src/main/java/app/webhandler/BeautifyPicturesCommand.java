/*
 * Handles a web page's request that carries an image URL and post details. It asks the page for
 * its request parameters, downloads the image, stores the image and details in the shared publish
 * store, then starts the image activity through ImgFeatureLauncher. Work moves from the script
 * callback to a background thread for the blocking download, then back to the UI thread for
 * publishing. A progress dialog is shown before the download and dismissed once the result, a file
 * or null, reaches the UI thread. The return URL saved in the store points back at the current
 * page.
 */
package app.webhandler;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renvozo.framework.R;
import com.renvozo.library.uxkit.dialog.CommonProgressDialog;
import com.renvozo.mtcommunity.common.bean.BeautyTeamPublishBean;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.webview.core.CommonWebView;

import java.io.File;
import java.util.concurrent.ExecutionException;

import app.async.BackgroundExecutor;
import app.bridge.ImgFeatureLauncher;
import app.script2.ScriptBase;
import frame.GlideRequestsFactory;
import json.JsonUtils;
import toast.ToastUtil;

public class BeautifyPicturesCommand extends ScriptBase {
    public BeautifyPicturesCommand(Activity activity, CommonWebView mCommonWebView, Uri uri) {
        super(activity, mCommonWebView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean canHandle() {
        return false;
    }

    @Override
    public boolean execute() {
        // Without a handler code or a web view nothing is requested from the page, yet true is
        // still returned, so the URI counts as handled.
        if (hasHandlerCode() && getWebView() != null) {
            getWebView().executeJavascript(getRequestParamJS(), json -> {
                handleRequestJson(json);
            });
        }
        return true;
    }

    private void handleRequestJson(String json) {
        try {
            // image, feed_id, screen_name, text and media_id must all be present; a missing one
            // makes get() return null, the call on it throws, the catch logs it and no dialog
            // appears. Only sub_topic may be absent.
            JsonObject jsonObject = JsonUtils.getGson().fromJson(json, JsonObject.class);
            if (jsonObject != null) {
                String image = jsonObject.get("image").getAsString();
                String feedId = jsonObject.get("feed_id").getAsString();
                String screenName = jsonObject.get("screen_name").getAsString();
                String text = jsonObject.get("text").getAsString();
                long mediaId = jsonObject.get("media_id").getAsLong();
                String subTopic = null;
                JsonElement subTopicJson = jsonObject.get("sub_topic");
                if (subTopicJson != null) {
                    subTopic = subTopicJson.getAsString();
                }
                CommonProgressDialog progressDialog = new CommonProgressDialog(getActivity());
                progressDialog.show();
                final String subTopicFinal = subTopic;
                // The download blocks, so it runs on a background thread; subTopic is copied into
                // a final local because the lambda can only capture effectively final values.
                BackgroundExecutor.execute(() -> downloadAndPublish(image, progressDialog, feedId, screenName, text, mediaId, subTopicFinal));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadAndPublish(String image, CommonProgressDialog progressDialog, String feedId, String screenName, String text, long mediaId, String subTopic) {
        File imageFile = null;
        try {
            imageFile = GlideRequestsFactory.with(getActivity())
                    .load(image).downloadOnly(0, 0).get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        File finalImageFile = imageFile;
        getActivity().runOnUiThread(() -> publishBeautifyResult(progressDialog, finalImageFile, feedId, screenName, text, mediaId, subTopic));
    }

    private void publishBeautifyResult(CommonProgressDialog progressDialog, File imageFile, String feedId, String screenName, String text, long mediaId, String subTopic) {
        progressDialog.dismiss();
        if (imageFile != null) {
            // Clearing the store first keeps values from an earlier publish from mixing with this
            // one, so the setters below must come after the reset.
            PublishStore.INSTANCE.reset();
            BeautyTeamPublishBean beautyTeamPublishBean = new BeautyTeamPublishBean(2, feedId, screenName, text, imageFile.getAbsolutePath(), mediaId);
            if (!TextUtils.isEmpty(subTopic)) {
                beautyTeamPublishBean.setSubTopic(subTopic);
            }
            PublishStore.INSTANCE.setBeautyTeam(beautyTeamPublishBean);
            PublishStore.INSTANCE.setSelfOnly(true);
            // The return URL is the current page with super=1 appended; for example page?a=b
            // becomes page?a=b&super=1.
            Uri.Builder uriBuilder = Uri.parse(getWebView().getUrl()).buildUpon();
            uriBuilder.appendQueryParameter("super", "1");
            PublishStore.INSTANCE.setReturnUrl(uriBuilder.build().toString());
            ImgFeatureLauncher.startImgMainActivity(getActivity(), imageFile.getAbsolutePath(), false, true);
        } else {
            ToastUtil.showResToast(R.string.meitu_netlib_download_failed);
        }
    }
}
