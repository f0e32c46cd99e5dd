/*
 * Uploads a prepared image for a beautify task and turns the reply into a BeautifyResult.
 * uploadPicture builds the request JSON with RequestJsonBuilder and passes it with the file to
 * PicHandleTask.uploadPic. It then parses the body's "response" into a StatusResponse and "meta"
 * into an ErrorResponse. doInBackground picks the Wi-Fi or non-Wi-Fi image config; with caching on
 * and a returned status of 4, it calls cancelTask for the path and uploads once more. One
 * picHandleTask instance serves both uploads and onCancel.
 */
package app.beautify.task;

import android.text.TextUtils;

import app.metadata.BeautifyConfig;
import app.metadata.BeautifyResult;
import app.metadata.BeautifyTask;
import app.metadata.ExifInfo;
import app.metadata.RequestJsonBuilder;

import com.renvozo.library.cloudbeautify.bean.EffectInfo;
import com.renvozo.library.cloudbeautify.bean.ErrorResponse;
import com.renvozo.library.cloudbeautify.bean.ImageConfig;
import com.renvozo.library.cloudbeautify.bean.StatusResponse;

import logging.Logger2;

import apm.ApmResponse;

import util.BindStore;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片上传美化任务
 */
public class ImageUploadTask extends BaseTask<BeautifyResult> {

    /**
     * Supplies the app secret for every request body and the debug flag checked before saving a
     * binding.
     */
    private BeautifyConfig config;

    private PicHandleTask picHandleTask = new PicHandleTask();

    public ImageUploadTask(BeautifyConfig config) {
        this.config = config;
    }

    private JSONObject getFirstResult(ApmResponse response) {
        if (response != null && response.getData() != null && response.getData().size() > 0) {
            // A first element that is not a JSONObject makes this cast throw ClassCastException.
            return (JSONObject) response.getData().get(0);
        }
        return null;
    }

    @Override
    protected void onCancel() {
        // Cancellation is forwarded to the shared picHandleTask.
        picHandleTask.cancelPending();
    }

    public BeautifyResult uploadPicture(BeautifyConfig config, String srcPath, BeautifyTask task, ImageConfig imageConfig) {
        File uploadFile = new File(srcPath);
        // A missing file gives code 10002 without any network call.
        if (!uploadFile.exists()) {
            return new BeautifyResult(10002, "picture not exists !");
        }
        EffectInfo effect = task.getConfig();
        ExifInfo exifInfo = task.getExifInfo();

        // The app secret comes from this.config and the biz type from the parameter;
        // doInBackground passes this.config as that parameter, so both come from one object.
        JSONObject requestBodyJson = RequestJsonBuilder.buildRequestJson(this.config.getAppSecret(),
                config.getBizType(), uploadFile, effect.getEffectId(), effect.getGroupId(), task.getPoints(),
                exifInfo, imageConfig, task.getPictureSource());
        //日志
        if (Logger2.isDebug()) {
            Logger2.log(requestBodyJson.toString());
        }

        // Checked after the body is built and before uploading; -4 is returned only for a
        // cancelled task.
        if (isCancelled()) {
            return new BeautifyResult(-4);
        }
        // Set before each upload, so the retry in doInBackground uses the same callback.
        picHandleTask.setCallback(callback);
        ApmResponse response = picHandleTask.uploadPic(config, requestBodyJson, uploadFile,
                task.isCacheEnabled());
        StatusResponse statusResponse = null;
        ErrorResponse errorResponse = null;
        // A null response, a null body or malformed JSON leaves both parsed values null; a JSON
        // error is logged only in debug and not rethrown.
        if (response != null && response.getBody() != null) {
            try {
                JSONObject json = new JSONObject(response.getBody());
                statusResponse = StatusResponse.parse(json.optString("response"));
                errorResponse = ErrorResponse.fromJson(json.optJSONObject("meta"));
            } catch (JSONException e) {
                if (Logger2.isDebug()) {
                    e.printStackTrace();
                }
            }
        }

        if (Logger2.isDebug() && response != null) {
            Logger2.log("ApmResponse(statusBean): " + response.getBody());
        }
        // No StatusResponse gives code -2, but any parsed meta and the first data item are still
        // attached.
        if (statusResponse == null) {
            BeautifyResult result = new BeautifyResult(-2, "upload network is failed !");
            result.setEffect(errorResponse);
            result.setExtra(getFirstResult(response));
            return result;
        }
        // A binding is saved only when a hash came back, the passed config has an empty app id,
        // and this.config is in debug mode.
        if (!TextUtils.isEmpty(statusResponse.getHash()) && TextUtils.isEmpty(config.getAppId()) && this.config.isDebug()) {
            BindStore.saveBinding(statusResponse.getPicId(), statusResponse.getHash(), System.currentTimeMillis());
        }
        BeautifyResult beautifyResult = new BeautifyResult(0);
        beautifyResult.setExtra(getFirstResult(response));
        beautifyResult.setData(statusResponse);
        beautifyResult.setEffect(errorResponse);
        return beautifyResult;
    }

    @Override
    protected BeautifyResult doInBackground(Object... params) {
        String srcPath = (String) params[0];
        BeautifyTask task = (BeautifyTask) params[1];
        boolean isWifi = (boolean) params[2];
        ImageConfig imageConfig = isWifi ? task.getConfig().getWifiConfig() : task.getConfig().getNonWifiConfig();
        BeautifyResult result = uploadPicture(config, srcPath, task, imageConfig);
        //状态是4的时候，说明服务器端图片不存在，删除缓存后重新上传

        if (task.isCacheEnabled() && result.getData() instanceof StatusResponse) {
            StatusResponse statusBean = (StatusResponse) result.getData();
            // Status 4 triggers one retry only; the second result is returned even if it is status
            // 4 again.
            if (statusBean != null && statusBean.getStatus() == 4) {
                picHandleTask.cancelTask(srcPath);
                Logger2.log("status PIC_STATUS_IMAGE_NOT_EXISTS, delete cache " + srcPath);
                result = uploadPicture(config, srcPath, task, imageConfig);
            }
        }
        return result;
    }
}
