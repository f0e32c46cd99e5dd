/*
 * Forwards calls to static methods on ZaldeMexApi and ZaldeMexUtils through reflection, returning
 * the target's result where there is one. Methods that return a value give null after printing the
 * stack trace when anything fails; void methods print the trace and return. Calls are independent
 * and share no state.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;

import com.renvozo.meitupic.modularcloudfilter.api.ZaldeMexApi;
import com.renvozo.meitupic.modularcloudfilter.util.ZaldeMexUtils;

import java.lang.reflect.Method;

public class ZaldeMexBridge {

    public static void clearBeautifyCache() {
        try {
            Method method = ZaldeMexApi.class.getMethod("clearBeautifyCache");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null Intent means the lookup or call failed or the target returned null; callers must
     * check before starting it.
     */
    public static Intent getProcessIntent(boolean hideLogin, String s) {
        try {
            Method method = ZaldeMexUtils.class.getMethod("getProcessIntent", boolean.class, String.class);
            method.setAccessible(true);
            return (Intent) method.invoke(null, hideLogin, s);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Both Strings are passed unchanged in dbtoken, s order; the result is the target's String, or
     * null on failure.
     */
    public static String putInJsonPost(String dbtoken, String s) {
        try {
            Method method = ZaldeMexApi.class.getMethod("putInJsonPost", String.class, String.class);
            method.setAccessible(true);
            return (String) method.invoke(null, dbtoken, s);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void requestUserCount() {
        try {
            Method method = ZaldeMexUtils.class.getMethod("requestUserCount");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startCloudByClearTask(Activity activity) {
        try {
            Method method = ZaldeMexApi.class.getMethod("startCloudByClearTask", Activity.class);
            method.setAccessible(true);
            method.invoke(null, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The lookup asks for a parameter declared exactly as Object; a statistiscShare declared with
     * a narrower type would not be found, even though shareBean itself can be any object.
     */
    public static void reportShare(Object shareBean) {
        try {
            Method method = ZaldeMexApi.class.getMethod("statistiscShare", Object.class);
            method.setAccessible(true);
            method.invoke(null, shareBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * uid and snsUid share the String type, so the lookup cannot detect them being swapped; their
     * order must match the target's declaration.
     */
    public static void updateUid(String uid, String snsUid) {
        try {
            Method method = ZaldeMexApi.class.getMethod("updateUid", String.class, String.class);
            method.setAccessible(true);
            method.invoke(null, uid, snsUid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
