package registry;

import androidx.annotation.Nullable;

/**
 * The registry while no analytics service is there: no breadcrumbs come, so a listener is not
 * kept.
 */
public class DefaultListenerRegistry implements ListenerRegistry {
    @Override
    public void register(@Nullable CrashListener listener) {
    }
}
