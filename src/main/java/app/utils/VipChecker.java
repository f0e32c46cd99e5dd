/*
 * Looks up the static isVip method of SubscriptionManager by reflection and invokes it without an
 * instance, then logs and returns the result. Any exception during the lookup or the call is
 * printed, and the method returns false.
 */
package app.utils;

import android.util.Log;

import com.renvozo.toolcollection.videoeditor.subscription.SubscriptionManager;

import java.lang.reflect.Method;

public class VipChecker {

    public static boolean isVip() {

        try {
            // Reads the static container before the reflective lookup.
            Object appContainer = SubscriptionManager.appContainer;
            Method isVipMethod = SubscriptionManager.class.getMethod("isVip");

            isVipMethod.setAccessible(true);

            Boolean isVip = (Boolean) isVipMethod.invoke(null);

            Log.d("JumpUtil", "isVip: " + isVip);

            return isVip;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
