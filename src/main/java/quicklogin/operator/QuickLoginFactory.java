/*
 * Keeps one lazily created QuickLoginProvider per MobileOperator in a static map. getProvider
 * creates and caches a provider on first request under the class lock. clearAll clears every
 * cached provider's credential without removing the provider, and release does the same and then
 * calls QuickLogin.preGetPhone2 with the application.
 */
package quicklogin.operator;

import androidx.annotation.NonNull;

import com.renvozo.library.account.open.MobileOperator;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.application.BaseApplication;

import app.login.QuickLogin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>单例工具类
 */
public class QuickLoginFactory {

    private final static Map<MobileOperator, QuickLoginProvider> instances = new ConcurrentHashMap<>();

    /**
     * 清空本地运营商登录接口凭证缓存
     */
    public static void clearAll() {
        synchronized (QuickLoginFactory.class) {
            for (Map.Entry<MobileOperator, QuickLoginProvider> entry : instances.entrySet()) {
                entry.getValue().clear();
            }
        }
    }

    /**
     * CUCC maps to the no-op provider, CTCC to CtccQuickLogin, and every other operator to
     * CmccQuickLogin.
     */
    private static QuickLoginProvider createProvider(MobileOperator operator) {
        if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.e();
            StringBuilder info = new StringBuilder();
            info.append("QuickLoginFactory create ");
            info.append(operator);
            AccountSdkLog.f(info.toString());
        }
        switch (operator) {
            case CUCC:
                return new NoOpQuickLogin();
            case CTCC:
                return new CtccQuickLogin();
            default:
                return new CmccQuickLogin();
        }
    }

    @NonNull
    public static QuickLoginProvider getProvider(MobileOperator operator) {
        // Rejecting null here keeps it from reaching the switch in createProvider.
        if (operator == null) {
            throw new IllegalArgumentException("MobileOperator can't be null!");
        }
        // Lookup and insert share one lock, so concurrent first requests for an operator end with
        // a single cached instance.
        synchronized (QuickLoginFactory.class) {
            QuickLoginProvider instance = instances.get(operator);
            if (instance == null) {
                instance = createProvider(operator);
                instances.put(operator, instance);
            }
            return instance;
        }
    }

    public static void release() {
        // clearAll takes the class lock itself and releases it before this method takes the lock
        // again.
        QuickLoginFactory.clearAll();
        synchronized (QuickLoginFactory.class) {
            QuickLogin.preGetPhone2(BaseApplication.getApplication());
        }
    }
}
