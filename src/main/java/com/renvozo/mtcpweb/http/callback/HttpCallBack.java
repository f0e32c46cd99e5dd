/*
 * Adapts OkHttp's Callback so subclasses get only the response body as text through result. A
 * transport failure, a null response or any exception while reading the body all arrive as
 * result(null).
 */
package com.renvozo.mtcpweb.http.callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * okhttpclient 回调基类
 */
public abstract class HttpCallBack implements Callback {

    @Override
    public void onFailure(Call call, IOException e) {
        result(null);
    }

    @Override
    public void onResponse(Call call, Response response) {

        try {
            if (response != null) {
                // A null body throws here and is caught below, so it also ends as result(null).
                String bodyStr = response.body().string();
                result(bodyStr);
            } else {
                result(null);
            }
        } catch (Exception e) {
            result(null);
        }
    }

    /**
     * 子类 实现 处理请求返回的结果
     */
    public abstract void result(String resultStr);

}
