/*
 * Provider that keeps a cached securityPhone, which getToken2 and clear touch under the instance
 * lock. prepare stops early when PlatformSupportCache reports no support or a phone is already
 * cached, and otherwise only logs a failure; fetchToken only logs.
 */
package quicklogin.operator;

import android.content.Context;
import android.text.TextUtils;

import com.renvozo.library.account.util.AccountSdkLog;

import account.PlatformSupportCache;

class CmccQuickLogin implements QuickLoginProvider {

    private String securityPhone;

    /* package */
    CmccQuickLogin() {
    }

    @Override
    public void prepare(Context context) {
        // Log lines here are guarded by comparing AccountSdkLog.c() with DebugLevel.NONE, except
        // the last message of prepare.
        if (!PlatformSupportCache.isCmccSupported()) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.f("CMCCQuickLogin#prepareToGetSecurityPhone() refused! " +
                        "<Not supported>");
            }
            return;
        }
        // 已有 securityPhone 时不再重复获取
        if (!TextUtils.isEmpty(securityPhone)) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.a("CMCCQuickLogin#prepareToGetSecurityPhone() refused! " +
                        "<securityPhone is not null>");
            }
            return;
        }
        AccountSdkLog.a(
                "CMCCQuickLogin#prepareToGetSecurityPhone() failed! config is null !");
    }

    @Override
    public String getToken2() {
        synchronized (this) {
            // A null cache is reported as an empty string, never as null.
            return (securityPhone == null ? "" : securityPhone);
        }
    }

    @Override
    public void clear() {
        synchronized (this) {
            securityPhone = null;
        }
    }

    /**
     * 获取处理过后的token
     */
    @Override
    public void fetchToken(Context context, TokenCallback callback) {

        if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
            StringBuilder info = new StringBuilder();
            info.append("CMCC getToken ");
            info.append((Object) null);
            AccountSdkLog.d(info.toString());
        }

        // Returns without invoking the callback.
        if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.a("CMCCQuickLogin#getToken() failed! config is null !");
        }
    }
}
