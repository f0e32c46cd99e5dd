package sns;

import android.app.Activity;
import android.content.Intent;

import com.renvozo.libmtsns.framwork.i.SharePlatform2;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside share SDK's platform registry (share and sign-in services are not
 * rebuilt): one platform object per platform class, made for the asking activity through the
 * platform's (Activity) constructor and kept while the same activity asks again. No SDK is
 * configured, so results and intents from other apps are ignored.
 */
public final class PlatformManager {

    private static final Map<Class<?>, SharePlatform2> platforms = new HashMap<>();

    private PlatformManager() {
    }

    public static synchronized <T extends SharePlatform2> T getPlatform(Activity activity, Class<T> type) {
        SharePlatform2 platform = platforms.get(type);
        if (platform == null || platform.getContext() != activity) {
            try {
                platform = type.getConstructor(Activity.class).newInstance(activity);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no platform " + type.getName(), e);
            }
            platforms.put(type, platform);
        }
        return type.cast(platform);
    }

    public static void configure(boolean debug, boolean cacheEnabled) {
    }

    public static void init(Activity activity) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void handleIntent(Activity activity, Class<? extends SharePlatform2> type, Intent intent) {
    }
}
