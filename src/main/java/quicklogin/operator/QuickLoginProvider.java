/*
 * Per-operator quick-login contract: prepare early, read a cached credential, clear it, and fetch
 * a typed token delivered through TokenCallback.
 */
package quicklogin.operator;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * <p>所有快速登录相关代码的集合
 */
public interface QuickLoginProvider<T extends AbstractToken> {

    /**
     * 提前切入拉取运营商 AccessCode/gwAuth/etc
     */
    void prepare(Context context);

    /**
     * 获取快速登录接口调用凭证。
     */
    @NonNull
    String getToken2();

    /**
     * After this, each implementation in this package returns an empty string from getToken2.
     */
    void clear();

    /**
     * 获取处理过后的token
     */
    void fetchToken(Context context, TokenCallback<T> callback);
}
