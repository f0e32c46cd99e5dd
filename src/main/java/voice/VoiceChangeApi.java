/*
 * Wraps two HTTP calls to the app's API: a multipart upload of an audio file for voice changing,
 * and a GET for the list of voice options. Both build the URL from ApiUrls.getApiUrl() and report
 * through the given BaseResponseCallback.
 */
package voice;

import android.text.TextUtils;

import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpListener;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;

import app.net.params.CommonParams;
import app.network.ApiUrls;

import java.io.File;

/**
 * 变声接口
 */

public class VoiceChangeApi extends BaseApi {
    /**
     * @param filePath 音频文件路径
     * @param vcn      变声参数，没有可不填
     * @param cb       回调
     */
    public void changeVoice(String filePath, String vcn, BaseResponseCallback cb) {
        HttpRequest2 request = new HttpRequest2();
        request.url(ApiUrls.getApiUrl() + "audio/change_voice.json");
        // The file at filePath is sent as the "file" part of the multipart body.
        request.addFile("file", new File(filePath));
        // vcn is sent only when non-empty; otherwise the field is left out.
        if (!TextUtils.isEmpty(vcn)) {
            request.addText("vcn", vcn);
        }
        CommonParams.addAllParams(request);
        HttpListener httpListener = new HttpListener();
        // The upload gets 30-second connect, read and write timeouts, set on the listener passed
        // with the request.
        final long TIMEOUT_MS = 30 * 1000L;
        httpListener.setConnectTimeout(TIMEOUT_MS);
        httpListener.setReadTimeout(TIMEOUT_MS);
        httpListener.setWriteTimeout(TIMEOUT_MS);
        HttpClient.getInstance().execute(request, cb, httpListener);
    }

    /**
     * 获取变声列表
     */
    public void fetchVoiceChangeList(BaseResponseCallback callback) {
        HttpRequest2 request = new HttpRequest2();
        request.url(ApiUrls.getApiUrl() + "feed/vcns.json");
        // Sent through BaseApi's GET helper, without the extra timeouts used for the upload.
        GET(request, callback);
    }
}
