/*
 * Builds an encrypted POST request for experiment codes and sends it through the shared OkHttp
 * client, either blocking on the caller's thread or by posting to the job scheduler and enqueueing
 * the call. Each outcome reaches the ABTestingCallback as an HTTP status code with raw body bytes,
 * or as an exception. parseResponse then wraps a body in an ABTestingResponse, which decrypts it.
 */
package abtest;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.job.JobEngine;
import com.renvozo.library.analytics.sdk.logging.TeemoLog;
import com.renvozo.library.analytics.sdk.network.NetworkFactory;
import com.renvozo.library.analytics.sdk.network.OkHttpNetworkClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class ABTestingApi {

    private static final String TAG = "ABTestingAPI";

    /**
     * Returns null when the body builder fails or yields no bytes. Both request paths treat null
     * as a silent stop, with no callback.
     */
    private Request buildRequest() {
        final byte[] requestContent = ABTestingRequestBuilder.buildRequestBody();
        if (requestContent == null || requestContent.length == 0) {
            TeemoLog.e(TAG, "ABTesting requestContent=null");
            return null;
        }
        final String url = TeemoContext.instance().getAbSdkUrl();
        TeemoLog.d(TAG, "requestABTestingCode url=" + url);
        // The encrypted frame is posted as an octet stream to the configured experiment SDK URL.
        return new Request.Builder()
                .url(url)
                .post(RequestBody.create(OkHttpNetworkClient.OCTET_STREAM, requestContent))
                .build();
    }

    /**
     * 向服务器请求实验编码数据
     * @param callback 请求结果回调
     * @param sync true 时在当前线程同步请求；false 时交给任务调度器异步请求
     */
    void requestCodes(final ABTestingCallback callback, boolean sync) {
        // When requests are not allowed, neither callback method runs.
        if(!ABTestingManager.isRequestAllowed()) {
            return;
        }
        // 同步拉取，直接阻塞当前线程
        if (sync) {
            Request request =  this.buildRequest();
            if (request == null) {
                return;
            }
            final OkHttpClient okHttpClient = NetworkFactory.getOkHttpClient();

            try {
                Response httpResponse = okHttpClient.newCall(request).execute();
                // Any exception here, including a failure while reading the body, goes to onError
                // on this same thread, so a retry started from the callback also runs
                // synchronously.
                callback.onSuccess(new ABTestingCallback.Result(httpResponse.code(), httpResponse.body().bytes()));
            } catch (Exception e) {
                e.printStackTrace();
                callback.onError(e);
            }
        } else { // 异步，交给 JobEngine 调度执行
            // Request building, which gathers device data and encrypts, runs on the scheduler
            // thread; OkHttp then runs the call on its own dispatcher.
            JobEngine.scheduler().post(new Runnable() {
                @Override
                public void run() {
                    Request request =  ABTestingApi.this.buildRequest();
                    if (request == null) {
                        return;
                    }
                    final OkHttpClient okHttpClient = NetworkFactory.getOkHttpClient();
                    okHttpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            callback.onError(e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                callback.onSuccess(new ABTestingCallback.Result(response.code(), response.body().bytes()));
                            } catch (IOException e) {
                                // A body that cannot be read is reported through the same error
                                // path as a network failure.
                                onFailure(call,e);
                            }
                        }
                    });
                }
            });
        }
    }

    ABTestingResponse parseResponse(byte[] content) {
        return new ABTestingResponse(content);
    }

}
