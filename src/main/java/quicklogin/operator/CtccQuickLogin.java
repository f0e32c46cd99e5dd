/*
 * Provider that caches an access token with an expiry time and hands out CtccParams built from its
 * stored external token and gwAuth. isTokenValid gates both getToken2 and fetchToken. clear drops
 * only the access token, so both report nothing until it is set again.
 */
package quicklogin.operator;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.TraceLogger;

import com.renvozo.library.account.open.MobileOperator;
import com.renvozo.library.account.util.AccountSdkLog;

import account.PlatformSupportCache;

class CtccQuickLogin implements QuickLoginProvider<CtccParams> {

    private static final CtSetting ctSetting = new CtSetting(5000, 5000, 10000);

    private String externalToken;
    private String gwAuth;

    /**
     * With the default 0, isTokenValid is false whatever the access token holds.
     */
    private long expireTime = 0;
    // 缓存 Token
    private @Nullable
    String accessToken;

    /**
     * Forwards log lines only when the AccountSdkLog.c() check passes; warn also prints the
     * throwable's stack trace.
     */
    private final TraceLogger traceLogger = new TraceLogger() {
        @Override
        public void debug(String tag, String info) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.a("debug:" + tag + " ," + info);
            }
        }

        @Override
        public void info(String tag, String info) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.d("info:" + tag + " ," + info);
            }
        }

        @Override
        public void warn(String tag, String info, Throwable throwable) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.f("info:" + tag + " ," + info);
                throwable.printStackTrace();
            }
        }
    };

    CtccQuickLogin() {
    }

    private boolean isTokenValid() {
        return !TextUtils.isEmpty(accessToken) && System.currentTimeMillis() < expireTime;
    }


    @Override
    public void prepare(Context context) {
        // A cached access token skips the support query; otherwise isCtccSupported is called and
        // its result is not used here.
        if (!TextUtils.isEmpty(accessToken)) {
            return;
        }

        PlatformSupportCache.isCtccSupported();
    }

    @Override
    @NonNull
    public String getToken2() {
        synchronized (this) {
            // An expired token reads as an empty string even though it stays cached until clear.
            if (!isTokenValid()) {
                return "";
            }
            return (accessToken == null ? "" : accessToken);
        }
    }

    @Override
    public void clear() {
        synchronized (this) {
            accessToken = null;
        }
    }

    /**
     * 获取处理过后的token
     */
    @Override
    public void fetchToken(Context context, TokenCallback callback) {
        // Without a valid token the callback is never called, so callers get no failure signal
        // from here.
        if (!isTokenValid()) {
            return;
        }
        callback.onTokenFetched(MobileOperator.CTCC, new CtccParams(externalToken, gwAuth));
    }
}
