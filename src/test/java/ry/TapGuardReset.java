package ry;

import account.web.BaseAccountFragment;
import clickutil.RapidActionGuard;
import com.renvozo.album2.util.ClickThrottle;
import com.renvozo.app.meitucamera.BaseActivity;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Before each test: the app's double-tap guards (RapidActionGuard, the video editor's
 * ClickThrottle, the tool and camera screens' isWithinClickInterval, the account screens'
 * isFastClick) forget the previous test's last tap. Tests follow
 * each other within milliseconds, so a tap the previous test made last would make the first tap
 * of the next one count as a rapid second tap, which the app ignores.
 */
public class TapGuardReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            for (String name : new String[] {"lastTapTime", "lastActionTime"}) {
                Field field = RapidActionGuard.class.getDeclaredField(name);
                field.setAccessible(true);
                field.setLong(null, 0L);
            }
            for (Class<?> guard : new Class<?>[] {ClickThrottle.class, AbsRedirectModuleActivity.class, BaseActivity.class,
                    BaseAccountSdkActivity.class, BaseAccountFragment.class}) {
                Field throttle = guard.getDeclaredField(guard == BaseActivity.class ? "lastCallTimeMillis" : "lastClickTime");
                throttle.setAccessible(true);
                throttle.setLong(null, 0L);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
