/*
 * Stand-in for the outside share SDK's platform factory (share and sign-in services are not
 * rebuilt): hands out the platform of the asked class for the activity, from the SDK's registry
 * stand-in (sns.PlatformManager).
 */
package snsplatform;

import android.app.Activity;

import com.renvozo.libmtsns.framwork.i.SharePlatform2;

import sns.PlatformManager;

public final class SNSPlatformFactory {

    private SNSPlatformFactory() {
    }

    @SuppressWarnings("unchecked")
    public static SharePlatform2 create(Activity activity, Class<?> platformClass) {
        return PlatformManager.getPlatform(activity, (Class<? extends SharePlatform2>) platformClass);
    }
}
