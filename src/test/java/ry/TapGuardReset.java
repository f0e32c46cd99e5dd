package ry;

import clickutil.RapidActionGuard;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Before each test: the app's double-tap guard forgets the previous test's last tap. Tests follow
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
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
