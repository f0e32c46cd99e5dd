package registry;

import androidx.annotation.Nullable;

/**
 * Where the crash reporter registers its breadcrumb listener.
 */
public interface ListenerRegistry {
    void register(@Nullable CrashListener listener);
}
